/*
 * Tests the media side of the live viewer: sound through SoundPlayer, the screen image and its
 * touch handling in the viewer activity, and VodViewer's index of a recorded broadcast. Sound is
 * checked sample by sample against JLayer's own decode of the same MP3 file. The played samples
 * come from PlayedAudioTrack.written. Screen frames are compared with the bitmap shown in the
 * ImageView. Scaling is read from the image matrix, and gestures are fed as MotionEvents built by
 * touch. The record the server's MediaStream wrote is then indexed again by VodViewer and checked
 * against what was sent. The viewer is closed after each test.
 */
package kr.co.zalnevik.libanchorlive;

import static kr.co.zalnevik.bigmoney.main.AppTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static screen.decode.ScreenDecoderTest.picture;
import static screen.decode.ScreenDecoderTest.shows;

import android.app.Activity;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowViewRootImpl;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.audio.player.SoundPlayer;
import app.vod.viewer.LiveChatViewer;
import app.vod.viewer.VodViewer;
import kr.co.zalnevik.bigmoney.main.AppTestSupport;
import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;
import kr.co.zalnevik.libanchorlive.viewer.ViewerInfo;
import kr.co.zalnevik.libanchorlive.viewer.ViewerActivity;
import screen.decode.ScreenDecoder;
import standin.BroadcastServer;
import standin.MediaStream;

/** J24: the live viewer's screen and sound. */
@RunWith(RobolectricTestRunner.class)
public class LiveMediaTest {
    @After
    public void close() {
        AppTestSupport.closeViewer();
    }

    static byte[] mp3() throws Exception {
        // The path is relative to the working directory the tests run in.
        return Files.readAllBytes(Paths.get("stubs/server/standin/broadcast.mp3"));
    }

    /** The samples the MP3's first frames decode to, by JLayer read straight from the file. */
    static short[] decoded(byte[] mp3, int samples) throws Exception {
        Bitstream in = new Bitstream(new ByteArrayInputStream(mp3));
        Decoder decoder = new Decoder();
        short[] out = new short[0];
        // Reads frames until enough samples are collected or the stream ends. closeFrame runs
        // after each frame, so the next readFrame moves on.
        for (Header h; out.length < samples && (h = in.readFrame()) != null; in.closeFrame()) {
            SampleBuffer s = (SampleBuffer) decoder.decodeFrame(h, in);
            // Grows the output by the frame's sample count and copies that frame's samples onto
            // the end.
            out = Arrays.copyOf(out, out.length + s.getBufferLength());
            System.arraycopy(s.getBuffer(), 0, out, out.length - s.getBufferLength(), s.getBufferLength());
        }
        // Cuts the result to exactly the requested count. It is padded with zeros if the file gave
        // fewer samples.
        return Arrays.copyOf(out, samples);
    }

    static short[] played(int from) {
        short[] out = new short[0];
        // Joins every chunk written to the tracks from index from onward, so samples written
        // before the caller's mark are left out.
        for (short[] s : PlayedAudioTrack.written.subList(from, PlayedAudioTrack.written.size())) {
            out = Arrays.copyOf(out, out.length + s.length);
            System.arraycopy(s, 0, out, out.length - s.length, s.length);
        }
        return out;
    }

    @Test
    public void voiceFramesPlayInOrderAndTwentyQueuedTicksSpeedUpTheSound() throws Exception {
        List<byte[]> voice = new CopyOnWriteArrayList<>();
        List<Integer> ticks = new CopyOnWriteArrayList<>();
        // The callback collects each voice payload with its tick. The frame format and screen size
        // are not used here.
        MediaStream stream = new MediaStream(mp3(), (format, tick, w, h, payload) -> {
            voice.add(payload);
            ticks.add(tick);
        }, null);
        stream.start();
        // 26 frames: one to create the track, 24 to queue, and one more after the queue has
        // drained.
        waitFor(() -> voice.size() >= 26);
        stream.stop();
        assertEquals(List.of(1, 2, 3), ticks.subList(0, 3));

        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        // The viewer is built only to get its soundListener and screen decoder; no layout or room
        // is needed.
        LiveChatViewer viewer = new LiveChatViewer(act, null, null, new ViewerInfo(), null, null);
        viewer.screenDecoder = new ScreenDecoder();
        SoundPlayer player = new SoundPlayer();
        player.listener = viewer.soundListener;
        int from = PlayedAudioTrack.written.size();
        // The first write creates the AudioTrack on the decode thread, so the test waits for the
        // track before queueing more.
        player.writeSamples(voice.get(0), ticks.get(0), false);
        waitFor(() -> player.decodeThread.audioTrack != null);
        // the ticks wait for the track's notifications, which the main looper has not run yet
        for (int i = 1; i < 25; i++) player.writeSamples(voice.get(i), ticks.get(i), false);
        // 24 queued writes raise the rate from 24000 to 24240, that is by 1%, so the backlog plays
        // off faster.
        assertEquals(24240, player.decodeThread.audioTrack.getPlaybackRate());
        // Each period notification counts as one tick played. Once 24 have run, the queue is
        // drained.
        waitFor(() -> player.periodCount >= 24);      // a tick per 2400 frames played
        // the file's 86 frames, then it loops: its first 80 frames as JLayer decodes the file itself
        assertArrayEquals(decoded(mp3(), 80 * 1152), Arrays.copyOf(played(from), 80 * 1152));
        player.writeSamples(voice.get(25), ticks.get(25), false);
        // With the backlog gone, the next write sets the rate back to the normal 24000.
        assertEquals(24000, player.decodeThread.audioTrack.getPlaybackRate());
        player.stop();

        SoundPlayer early = new SoundPlayer();                  // stopped before its decode thread has a track
        early.writeSamples(voice.get(0), ticks.get(0), false);
        early.stop();
        // isFinished shows that stopping a player before its track exists still ends its decode
        // thread.
        waitFor(early::isFinished);                             // its decode thread has ended
    }

    static boolean showing(ImageView view, BufferedImage img) {
        return view.getVisibility() == View.VISIBLE && view.getDrawable() instanceof BitmapDrawable
                && shows(img, ((BitmapDrawable) view.getDrawable()).getBitmap());
    }

    /** One touch event on view, pointers at x0, y0 (x1, y1 ...). */
    static void touch(View view, int action, float... xy) {
        // Coordinates come in x,y pairs; pointer i gets id i. An odd last value is ignored.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, with no meta state, button state, device, edge
        // flags, source or flags, and a precision of 1.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void liveViewerShowsAndPlaysTheBroadcastAndItsRecordIndexesBack() throws Exception {
        AppTestSupport.startViewerService();
        AppTestSupport.grantViewerPermissions();
        BroadcastServer server = BroadcastServer.get();
        // Off air at the start, so the viewer shows the preparing image before any screen frame
        // arrives.
        server.setOnAir("club1001", false);
        ViewerActivity act = AppTestSupport.openLiveViewer("club1001", "아침 시황", "tester01", "개미투자", "-1");
        ImageView screen = act.findViewById(R.id.ivBroadScreen), onAir = act.findViewById(R.id.ivReadyToOnAir);
        waitFor(() -> ALiveBroadManager.call().liveViewer != null);
        LiveChatViewer viewer = ALiveBroadManager.call().liveViewer;
        waitFor(() -> viewer.mediaSocket != null && viewer.mediaSocket.isConnected() && !viewer.loadingDialog.isShowing()
                && onAir.getVisibility() == View.VISIBLE && onAir.getDrawable() != null);   // the preparing image
        // Before the first frame, the screen view is not shown.
        assertNotEquals(View.VISIBLE, screen.getVisibility());

        BufferedImage a = picture(200, 150, 0), b = picture(200, 150, 0);
        // b differs from a only by a red line on row 10, x 20 to 59, so showing(b) cannot match a.
        for (int x = 20; x < 60; x++) b.setRGB(x, 10, 0xFF0000);
        int from = PlayedAudioTrack.written.size();
        MediaStream stream = server.broadcast("club1001", a, mp3());
        waitFor(() -> showing(screen, a) && onAir.getVisibility() == View.GONE);
        float[] m = new float[9];
        screen.getImageMatrix().getValues(m);
        // The image is scaled by the smaller ratio, so a 200×150 frame fits the view on both
        // sides.
        float fit = Math.min(screen.getWidth() / 200f, screen.getHeight() / 150f);
        assertEquals(-fit, m[Matrix.MSCALE_Y], 1e-4f);                          // drawn flipped: upright
        stream.show(b);
        server.say("club1001", "방송 시작합니다");
        waitFor(() -> showing(screen, b));
        // The server's record holds screen frames as well as voice.
        assertTrue(stream.recorded.stream().anyMatch(f -> f[0] == MediaStream.SCREEN));
        BufferedImage narrow = picture(100, 150, 0);                             // only the width changes: fitted anew
        stream.show(narrow);
        waitFor(() -> showing(screen, narrow));
        screen.getImageMatrix().getValues(m);
        // A frame of a new width is fitted again. For a 100×150 frame the fit uses 100 in place of
        // 200.
        assertEquals(-Math.min(screen.getWidth() / 100f, screen.getHeight() / 150f), m[Matrix.MSCALE_Y], 1e-4f);
        stream.show(b);
        waitFor(() -> showing(screen, b));
        waitFor(() -> played(from).length >= 80 * 1152);
        // The broadcast's sound must play exactly as JLayer decodes the file, for the first 80
        // frames of 1152 samples.
        assertArrayEquals(decoded(mp3(), 80 * 1152), Arrays.copyOf(played(from), 80 * 1152));

        View touch = act.findViewById(R.id.flLiveRootView), top = act.findViewById(R.id.llTopPanel);
        touch(touch, MotionEvent.ACTION_DOWN, 100, 150);                         // pinch to twice the fit
        // The second pointer goes down at 200,150, 100 px from the first. It then moves to
        // 300,150, 200 px away. That ratio of 2 doubles the scale.
        touch(touch, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 100, 150, 200, 150);
        touch(touch, MotionEvent.ACTION_MOVE, 100, 150, 300, 150);
        touch(touch, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 100, 150, 300, 150);
        touch(touch, MotionEvent.ACTION_UP, 100, 150);
        screen.getImageMatrix().getValues(m);
        assertEquals(2 * fit, m[Matrix.MSCALE_X], 1e-3f);
        touch(touch, MotionEvent.ACTION_DOWN, 100, 150);                         // drag: half the scale per px
        touch(touch, MotionEvent.ACTION_MOVE, 90, 150);
        // x is the translation saved before the move. With the scale at 2·fit, a drag of 10 px to
        // the left moves the image by 10·fit.
        float x = m[Matrix.MTRANS_X];
        screen.getImageMatrix().getValues(m);
        assertEquals(x - 10 * fit, m[Matrix.MTRANS_X], 1e-3f);
        touch(touch, MotionEvent.ACTION_UP, 90, 150);
        int panel = top.getVisibility();
        // Down and up at the same point, with no move between them, counts as a tap.
        touch(touch, MotionEvent.ACTION_DOWN, 160, 150);                         // a tap toggles the top panel
        touch(touch, MotionEvent.ACTION_UP, 160, 150);
        assertNotEquals(panel, top.getVisibility());
        View chat = act.findViewById(R.id.llChatPanel);
        act.findViewById(R.id.btnChatMode).performClick();                      // chat mode: the chat fills below the panel
        assertTrue(viewer.chatPanelOpen.get());
        // In chat mode the chat panel's height is set to the root height minus the top panel, so
        // it fills the space below the panel.
        assertEquals(viewer.rootLayout.getHeight() - top.getHeight(), chat.getLayoutParams().height);
        act.findViewById(R.id.btnChatMode).performClick();
        assertFalse(viewer.chatPanelOpen.get());
        act.findViewById(R.id.btnChatPanelVisibility).performClick();
        assertEquals(View.INVISIBLE, chat.getVisibility());
        RuntimeEnvironment.setQualifiers("+land");                              // turned: fitted again to the wider view
        act.onConfigurationChanged(act.getResources().getConfiguration());
        ((ShadowViewRootImpl) Shadow.extract(screen.getViewRootImpl())).callDispatchResized();
        waitFor(() -> {
            screen.getImageMatrix().getValues(m);
            // In the wider landscape view, the fit comes from the height: height / 150.
            return screen.getWidth() > screen.getHeight() && Math.abs(m[Matrix.MSCALE_X] - screen.getHeight() / 150f) < 1e-3;
        });

        server.stopBroadcast("club1001");
        // After the broadcast stops, the preparing image returns and the screen becomes INVISIBLE.
        waitFor(() -> onAir.getVisibility() == View.VISIBLE && screen.getVisibility() == View.INVISIBLE);
        VodViewer vod = new VodViewer(act, null, null, new ViewerInfo(), null, null);
        // VodViewer is given the record file the MediaStream wrote, with its lists and views set
        // by hand in place of its layout.
        vod.localFile = stream.record.toFile();
        vod.playing.set(true);
        vod.frames = new ArrayList<>();
        vod.indexEntries = new ArrayList<>();
        vod.totalTimeView = new TextView(act);
        vod.seekBar = new SeekBar(act);
        // run() is called directly, not started, so indexing has finished before the checks below.
        vod.new IndexThread().run();
        vod.mp3Thread.stopDecoding();
        List<String> sent = new ArrayList<>(), indexed = new ArrayList<>();
        int voices = 0;
        for (int[] f : stream.recorded) {
            if (f[0] == MediaStream.VOICE) voices++;
            else sent.add(List.of(0, 3, 5, 9, 0, 0, 0).get(f[0]) + "@" + f[1]);
        }
        for (VodViewer.FrameEntry e : vod.frames) indexed.add(e.type + "@" + e.tick);
        assertEquals(sent, indexed);
        assertTrue(sent.stream().anyMatch(e -> e.startsWith("0@")));          // the host's chat line
        // One index entry per 10 voice frames, rounded up: 25 voices give (25 + 9) / 10 = 3
        // entries. The total seconds round down: 25 / 10 = 2.
        assertEquals((voices + 9) / 10, vod.indexEntries.size());
        assertEquals(voices / 10, vod.totalSeconds);
        // Deletes the record file so it does not carry over to later runs.
        Files.delete(stream.record);
    }
}
