package kr.co.zalnevik.libanchorlive;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for the audio output under Robolectric (installed by robolectric.properties): 16-bit
 * samples written to an AudioTrack are kept and played in real time at the playback rate set (a
 * write blocks while more than BUFFER_MILLIS are queued, as a full track buffer does), and the
 * periodic position notifications come as the written frames pass each period, through AudioTrack's
 * own native event path (its listener's handler).
 */
@Implements(AudioTrack.class)
public class PlayedAudioTrack extends ShadowAudioTrack {
    /** Every block of samples written to any track, in order. */
    public static final List<short[]> written = new CopyOnWriteArrayList<>();
    @RealObject private AudioTrack track;
    static final long BUFFER_MILLIS = 200;
    private int period, rate;
    private long played, startNanos;
    private double queuedMillis;

    @Implementation
    protected int native_set_pos_update_period(int updatePeriod) {
        period = updatePeriod;
        return AudioTrack.SUCCESS;
    }

    @Implementation
    protected int native_get_pos_update_period() {
        return period;
    }

    @Implementation
    protected int native_set_playback_rate(int sampleRateInHz) {
        rate = sampleRateInHz;
        return AudioTrack.SUCCESS;
    }

    @Implementation
    protected int native_get_playback_rate() {
        return rate;
    }

    @Implementation
    protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format, boolean isBlocking) {
        written.add(Arrays.copyOfRange(audioData, offsetInShorts, offsetInShorts + sizeInShorts));
        if (startNanos == 0) startNanos = System.nanoTime();
        queuedMillis += sizeInShorts / track.getChannelCount() * 1000.0 / (rate > 0 ? rate : track.getSampleRate());
        long ahead = (long) queuedMillis - (System.nanoTime() - startNanos) / 1_000_000 - BUFFER_MILLIS;
        if (ahead > 0) {
            try {
                Thread.sleep(ahead);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        long before = played;
        played += sizeInShorts / track.getChannelCount();
        for (long p = period <= 0 ? Long.MAX_VALUE : (before / period + 1) * period; p <= played; p += period) {
            ReflectionHelpers.callStaticMethod(AudioTrack.class, "postEventFromNative",
                    ClassParameter.from(Object.class, new WeakReference<>(track)), ClassParameter.from(int.class, 4 /* NEW_POS */),
                    ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0), ClassParameter.from(Object.class, null));
        }
        return sizeInShorts;
    }
}
