/*
 * Receives the AudioTrack's periodic position callbacks and turns each one into a sync tick and a
 * handler message. Each callback removes the oldest timestamp from the owning SoundPlayer's tick
 * queue and counts the period. While the viewer's media connection is up, it forwards that tick to
 * videoSync, and on some callbacks also the viewer's reference tick.
 */
package app.audio.player;

import android.media.AudioTrack;
import android.os.Message;

import app.vod.viewer.LiveChatViewer;
import app.vod.viewer.LiveChatViewer.ViewerSoundListener;

import kr.co.zalnevik.libanchorlive.utility.SB_DLog;

public class PlaybackListener implements AudioTrack.OnPlaybackPositionUpdateListener {

    public final SoundPlayer.DecodeThread owner;

    public PlaybackListener(SoundPlayer.DecodeThread decodeThread) {
        this.owner = decodeThread;
    }

    @Override
    public void onPeriodicNotification(AudioTrack audioTrack) {
        int tick = 0;
        // After SoundPlayer.stop the queue is null, so tick stays 0 and is still forwarded.
        if(owner.soundPlayer.tickQueue != null) {
            synchronized (owner.soundPlayer.tickQueue){
                // An empty queue means playback has caught up with the written data; returning
                // here skips both the viewer and the handler for this period.
                if(owner.soundPlayer.tickQueue.isEmpty()){
                    SB_DLog.secretW("SoundPlayer", "sound queTickBuffer is empty");
                    return;
                } else {
                    tick = owner.soundPlayer.tickQueue.poll();
                    owner.soundPlayer.periodCount++;
                }
            }
        }

        if (owner.soundPlayer.listener != null) {
            // The listener must be a ViewerSoundListener, or this cast throws.
            ViewerSoundListener soundListener = (ViewerSoundListener) owner.soundPlayer.listener;
            LiveChatViewer viewer = soundListener.viewer;
            if (viewer.mediaConnected.get()) {
                viewer.videoSync.onSoundTick(tick);
                // The counter climbs from 0 to 4 over four callbacks, and the fifth sees 4, sends
                // referenceTick and resets it, so the reference goes out once every five periods.
                if (viewer.soundPeriodCount > 3) {
                    viewer.videoSync.onSoundTick(viewer.referenceTick);
                    viewer.soundPeriodCount = 0;
                } else {
                    viewer.soundPeriodCount++;
                }
            } else {
                SB_DLog.secretD("LiveViewer", "viewer is stop. skip to the sound period callback");
            }
        }
        if(owner.soundPlayer.handler!= null) {

            // arg1 carries the running period count and arg2 carries the tick just polled.
            Message msg = Message.obtain(owner.soundPlayer.handler);
            msg.what = 101;
            msg.obj = String.valueOf(owner.soundPlayer.periodCount);
            msg.arg1 = owner.soundPlayer.periodCount;
            msg.arg2 = tick;
            msg.sendToTarget();

        }
    }

    @Override
    public void onMarkerReached(AudioTrack audioTrack) {
    }
}
