/*
 * Runs the VOD viewer end to end against two recordings made during setup and served by
 * VodFtpServer. The first recording is written directly with a MediaStream at known ticks; the
 * second is made by broadcasting to the room and then stopping. Both paths are kept in made,
 * shared by every test, and deleted after the class. Most tests open the viewer, pause it at the
 * start with pausedAtStart, then check the file list, download dialog, frame and sound index,
 * seeking, speed, list dialog and panels. step runs main-looper tasks one by one where a check
 * must see the state between tasks, while waitFor just polls.
 */
package kr.co.zalnevik.libanchorlive;

import static kr.co.zalnevik.bigmoney.main.AppTestSupport.openViewer;
import static kr.co.zalnevik.bigmoney.main.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import app.audio.player.SoundPlayer;
import app.live.model.ViewerRow;
import app.vod.viewer.PrioritizedItem;
import app.vod.viewer.SeekBarListener;
import app.vod.viewer.VodViewer;
import kr.co.zalnevik.bigmoney.main.AppTestSupport;
import kr.co.zalnevik.bigmoney.main.broad.AnchorliveHelper;
import kr.co.zalnevik.libanchorlive.utility.ScreenMatrixContoller.ALIGN;
import kr.co.zalnevik.libanchorlive.viewer.ViewerActivity;
import standin.BroadcastServer;
import standin.MediaStream;
import standin.VodFtpServer;

/** J25: the VOD viewer against the stand-in's recordings, VOD info and FTP server. */
@RunWith(RobolectricTestRunner.class)
public class VodViewerTest {
    /**
     * Room of both recordings and of every viewer opened by openVod.
     */
    static final String ROOM = "club1002";
    /**
     * Filled in setup, first the directly written recording and then the broadcast one; the tests
     * index it as 0 and 1 and expect the viewer's file list in that order.
     */
    static final List<Path> made = new ArrayList<>();
    /** The ticks of the chat lines of the first recording. */
    static final List<Integer> chatTicks = new ArrayList<>();

    @Before
    public void service() throws Exception {
        AppTestSupport.startViewerService();
        AppTestSupport.grantViewerPermissions();
        // Once made is non-empty, later setups skip building the recordings.
        if (made.isEmpty()) {
            Date now = new Date();
            // Deletes files in the recordings directory whose names start with the room and an
            // underscore, so the viewer lists only the two made here.
            try (java.util.stream.Stream<Path> old = Files.list(VodFtpServer.recordingFile(ROOM, now).getParent())) {
                for (Path p : (Iterable<Path>) old::iterator) if (p.getFileName().toString().startsWith(ROOM + "_")) Files.delete(p);
            }
            made.add(record(now));
            // Broadcasts a yellow picture, waits for 8 recorded entries, sends a host line, then
            // switches to cyan and waits for 20 before stopping; the stream's record file is the
            // second recording.
            MediaStream live = BroadcastServer.get().broadcast(ROOM, picture(Color.YELLOW), mp3());   // on the air, recorded
            while (live.recorded.size() < 8) Thread.sleep(5);
            BroadcastServer.get().say(ROOM, "끝");
            live.show(picture(Color.CYAN));
            while (live.recorded.size() < 20) Thread.sleep(5);
            BroadcastServer.get().stopBroadcast(ROOM);
            made.add(live.record);
        }
    }

    @After
    public void close() {
        AppTestSupport.closeViewer();
    }

    @AfterClass
    public static void removeRecordings() throws Exception {
        for (Path p : made) Files.deleteIfExists(p);
    }

    /**
     * Read from a path relative to the working directory, so tests must run from the project root.
     */
    static byte[] mp3() throws Exception {
        return Files.readAllBytes(Paths.get("stubs/server/standin/broadcast.mp3"));
    }

    /**
     * A solid 64 by 48 image, so any pixel, such as the one pixel reads at (10, 10), has the given
     * colour.
     */
    static BufferedImage picture(Color c) {
        BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 48; y++) for (int x = 0; x < 64; x++) img.setRGB(x, y, c.getRGB());
        return img;
    }

    /**
     * The first recording, made by the stand-in's MediaStream with its keyframes cut into split parts:
     * 35 voice frames; red, a viewer's chat line after tick 4, green after 13, the host's line after 17.
     */
    static Path record(Date start) throws Exception {
        // The file name comes from the room and the start date, the same rule the FTP server uses
        // to find it.
        Path file = VodFtpServer.recordingFile(ROOM, start);
        int[] last = {0};
        try (OutputStream out = Files.newOutputStream(file)) {
            // The listener sets last[0] to each voice frame's tick and leaves it unchanged for
            // other formats; a one-element array lets the lambda write it.
            MediaStream stream = new MediaStream(mp3(),
                    (format, tick, w, h, payload) -> last[0] = format == MediaStream.VOICE ? tick : last[0], out, 4096, 1024);
            stream.show(picture(Color.RED));
            stream.start();
            chat(stream, last, 4, "개미투자", "첫 질문", false);
            waitTick(last, 13);
            stream.show(picture(Color.GREEN));
            chat(stream, last, 17, "김대표", "답변입니다", true);
            waitTick(last, 35);                  // the last frame decodes once another follows
            stream.stop();
        }
        return file;
    }

    /**
     * Polls every 5 ms with no time limit until the recording thread reports a voice frame at or
     * past tick.
     */
    static void waitTick(int[] last, int tick) throws InterruptedException {
        while (last[0] < tick) Thread.sleep(5);
    }

    /** Records a chat line after voice frame tick, at the next one's tick. */
    static void chat(MediaStream stream, int[] last, int tick, String nick, String text, boolean host) throws Exception {
        waitTick(last, tick);
        // The lock on stream is held while the tick is read and the chat line is queued.
        synchronized (stream) {
            // Chat lines are stored at the next voice tick: the lines after ticks 4 and 17 are
            // recorded at 5 and 18, which the index test sees as type-0 records.
            chatTicks.add(last[0] + 1);
            stream.chat(VodFtpServer.chatRecord(nick, text, host, new Date()));
        }
    }

    static ViewerActivity openVod() {
        // A blank host activity is built so the helper has something to launch from; openViewer
        // returns the viewer activity it started.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        AnchorliveHelper.callVodViewerActivity(host, ROOM, "종목 상담", true, ALIGN.TOP, 1, "bigmoney", true);
        return openViewer(host);
    }

    /** Runs the main looper's tasks one at a time until done holds. */
    static void step(BooleanSupplier done) throws InterruptedException {
        // Fails after 20 seconds; while the looper is idle it sleeps 2 ms so background threads
        // can post, otherwise it runs exactly one task so done is checked after each.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            if (shadowOf(Looper.getMainLooper()).isIdle()) Thread.sleep(2);
            else shadowOf(Looper.getMainLooper()).runOneTask();
        }
    }

    static List<String> rows(VodViewer v) {
        List<String> rows = new ArrayList<>();
        // Empty before the chat list or its adapter exists, so callers can poll from the start.
        if (v.chatList == null || v.chatList.getAdapter() == null) return rows;
        for (int i = 0; i < v.chatList.getAdapter().getCount(); i++) {
            ViewerRow row = (ViewerRow) v.chatList.getAdapter().getItem(i);
            // Rows with a blank nickname are left out, so only named chat lines are counted and
            // compared.
            if (!row.nickname.trim().isEmpty()) rows.add(row.nickname + ": " + row.text);
        }
        return rows;
    }

    static int pixel(ViewerActivity act) {
        ImageView iv = act.findViewById(R.id.ivBroadScreen);
        android.graphics.Bitmap b = iv.getDrawable() == null ? null : ((BitmapDrawable) iv.getDrawable()).getBitmap();
        // Returns 0 while the screen has no bitmap, which matches neither expected colour.
        return b == null ? 0 : b.getPixel(10, 10);
    }

    static String text(ViewerActivity act, int id) {
        return ((TextView) act.findViewById(id)).getText().toString();
    }

    /**
     * The opened viewer, its play button pressed as the first recording's sound starts (the host
     * plays sound at once), then the ticks already played handled and the index built.
     */
    static VodViewer pausedAtStart(ViewerActivity act) throws InterruptedException {
        waitFor(() -> ALiveBroadManager.call().vodViewer != null);
        VodViewer v = ALiveBroadManager.call().vodViewer;
        // Runs looper tasks only until the decode thread has its audio track, so the play press
        // lands as the sound starts.
        step(() -> soundOpen(v));
        act.findViewById(R.id.btnPlay).performClick();
        // Pressing play at this point pauses, as the assert shows.
        assertTrue(v.audioPlayer.decodeThread.paused);
        // The seek bar is enabled and no seek or mp3 work is running, so the index is complete
        // before the test goes on.
        waitFor(() -> v.seekBar != null && v.seekBar.isEnabled() && !v.seeking && !v.mp3Running.get());
        return v;
    }

    /** The player's sound output is open: its decode thread has made its audio track. */
    static boolean soundOpen(VodViewer v) {
        SoundPlayer p = v.audioPlayer;
        SoundPlayer.DecodeThread t = p == null ? null : p.decodeThread;
        return t != null && t.audioTrack != null;
    }

    @Test
    public void listsDownloadsPlaysPausesSeeksSpeedsUpAndMovesToTheEnd() throws Exception {
        ViewerActivity act = openVod();
        VodViewer v = pausedAtStart(act);
        assertEquals(List.of(made.get(0).getFileName().toString(), made.get(1).getFileName().toString()), v.fileNames);
        assertEquals("1/2 재생중", text(act, R.id.btnVodList));
        ProgressDialog download = (ProgressDialog) ShadowDialog.getLatestDialog();
        // The dialog counts in thousands: a file of 12,345 bytes gives a maximum of 12, with
        // integer division.
        assertEquals(Files.size(made.get(0)) / 1000, download.getMax());
        assertTrue(download.getProgress() > 0);
        assertEquals(Files.size(made.get(0)), v.localFile.length());
        // The end time matches totalSeconds, 3, checked in the index test.
        assertEquals("00:03", text(act, R.id.tvEndPlayTime));

        // Seeking to second 2 restores both chat lines and the green screen; seeking back to 0
        // clears the chat and shows red again.
        seek(v, 2);
        assertEquals(List.of("개미투자: 첫 질문", "김대표: 답변입니다"), rows(v));
        assertEquals(android.graphics.Color.GREEN, pixel(act));
        seek(v, 0);
        assertEquals(List.of(), rows(v));
        assertEquals(android.graphics.Color.RED, pixel(act));

        act.findViewById(R.id.btnPlaySpeed).performClick();
        androidx.appcompat.app.AlertDialog speeds = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Picks the list item at position 5, which sets the label and the track's playback rate
        // checked below.
        speeds.getListView().performItemClick(null, 5, 5);
        assertEquals("x2.0 배속", text(act, R.id.btnPlaySpeed));
        assertEquals(48000, v.audioPlayer.decodeThread.audioTrack.getPlaybackRate());

        act.findViewById(R.id.btnPlay).performClick();
        assertFalse(v.audioPlayer.decodeThread.paused);
        // Looper tasks are run by hand until both lines and the green screen arrive; playback then
        // reaches the second recording and shows the last-VOD toast.
        step(() -> rows(v).size() == 2 && pixel(act) == android.graphics.Color.GREEN);
        assertEquals(List.of("개미투자: 첫 질문", "김대표: 답변입니다"), rows(v));
        waitFor(() -> v.currentIndex == 1 && v.playing.get() && "2/2 재생중".equals(text(act, R.id.btnVodList)));
        waitFor(() -> "현재 마지막 VOD를 재생 중 입니다.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void indexHoldsScreenAndChatRecordsAndASoundEntryEverySecond() throws Exception {
        VodViewer v = pausedAtStart(openVod());
        List<String> frames = new ArrayList<>();
        try (RandomAccessFile file = new RandomAccessFile(v.localFile, "r")) {
            // Each entry becomes type@tick=format, reading the format field at the entry's offset
            // in the downloaded file.
            for (VodViewer.FrameEntry f : v.frames) frames.add(f.type + "@" + f.tick + "=" + format(file, f.offset));
            // Two entries at tick 1, chat records at ticks 5 and 18, and the green patch at tick
            // 14 after the frame-13 change.
            assertEquals(List.of("3@1=1", "9@1=3", "0@5=6", "5@14=2", "0@18=6"), frames);
            frames.clear();
            for (PrioritizedItem e : v.indexEntries) frames.add(e.priority + "s@" + e.tick + "=" + format(file, e.stamp));
        }
        // One sound entry per second, 10 ticks apart, with priority counting seconds from 0; 35
        // frames give entries at 1, 11, 21 and 31.
        assertEquals(List.of("0s@1=5", "1s@11=5", "2s@21=5", "3s@31=5"), frames);   // 35 voice frames
        assertEquals(3, v.totalSeconds);
        ViewerRow viewer = v.chatStore.messages.get(0), host = v.chatStore.messages.get(1);
        assertEquals("개미투자 첫 질문 false 김대표 답변입니다 true", viewer.nickname + " " + viewer.text + " " + viewer.isHost
                + " " + host.nickname + " " + host.text + " " + host.isHost);
        assertEquals(android.graphics.Color.WHITE, viewer.textColor);       // black text shows white
        assertTrue(viewer.time.matches("\\d\\d:\\d\\d"));
    }

    /** The format field of the record at offset. */
    static int format(RandomAccessFile file, long offset) throws Exception {
        file.seek(offset);
        // The field is stored little-endian while readInt reads big-endian, hence the byte
        // reversal.
        return Integer.reverseBytes(file.readInt());
    }

    @Test
    public void seekRestoresUpToTheTargetThenChatAndScreenFollowAtTheirTicks() throws Exception {
        VodViewer v = pausedAtStart(openVod());
        seek(v, 1);                                   // tick 11: after the first chat, before the patch (14)
        assertEquals(List.of("개미투자: 첫 질문"), rows(v));
        for (int tick = 12; tick <= 20; tick++) {
            // Message 101 with the previous tick and the new tick drives playback by hand; a
            // record shows once the tick passes it, so the patch at 14 appears from 15 and the
            // chat at 18 from 19.
            v.handler.handleMessage(v.handler.obtainMessage(101, tick - 1, tick));
            assertEquals("tick " + tick, tick > 14 ? android.graphics.Color.GREEN : android.graphics.Color.RED,
                    v.streamPlayer.bitmap.getPixel(10, 10));
            assertEquals("tick " + tick, tick > chatTicks.get(1) ? 2 : 1, rows(v).size());
        }
        // The first release starts a seek to 2; the second, made while that seek runs, is undone
        // and the bar stays at 2.
        SeekBarListener drag = new SeekBarListener(v);
        v.seekBar.setProgress(2);
        drag.onStopTrackingTouch(v.seekBar);
        v.seekBar.setProgress(0);                     // a drag while that seek runs snaps back
        drag.onStopTrackingTouch(v.seekBar);
        assertEquals(2, v.seekBar.getProgress());
        waitFor(() -> v.controlsEnabled);
        // Releasing at the bar's maximum moves to the next recording rather than seeking within
        // this one.
        v.seekBar.setProgress(v.seekBar.getMax());    // to the end: the next recording
        drag.onStopTrackingTouch(v.seekBar);
        waitFor(() -> v.currentIndex == 1 && v.playing.get());
    }

    @Test
    public void listDialogGreysTheRowPlayingPreviousPlaysTheKeptFileAndPanelsToggle() throws Exception {
        ViewerActivity act = openVod();
        VodViewer v = pausedAtStart(act);
        View chat = act.findViewById(R.id.llChatPanel), controller = act.findViewById(R.id.llVodController);
        act.findViewById(R.id.btnChatPanelVisibility).performClick();
        assertEquals(View.INVISIBLE, chat.getVisibility());
        act.findViewById(R.id.btnChatPanelVisibility).performClick();
        assertEquals(View.VISIBLE, chat.getVisibility());
        act.findViewById(R.id.btnChatMode).performClick();             // chat mode: the controller goes
        assertEquals(View.INVISIBLE, controller.getVisibility());
        act.findViewById(R.id.btnChatMode).performClick();
        assertEquals(View.VISIBLE, controller.getVisibility());
        act.findViewById(R.id.btnPrev).performClick();
        assertEquals("현재 첫번째 VOD를 재생 중 입니다.", ShadowToast.getTextOfLatestToast());

        act.findViewById(R.id.btnVodList).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
        ListView list = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Non-digits are stripped from the file name and the room's four digits dropped, leaving
        // date digits; a remainder such as 202401021530 gives the expected row text.
        String stamp = made.get(0).getFileName().toString().replaceAll("\\D", "").substring(4);
        TextView row = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tvVodFileItem);
        assertEquals(stamp.substring(0, 4) + "년 " + stamp.substring(4, 6) + "월 " + stamp.substring(6, 8) + "일   "
                + stamp.substring(8, 10) + ":" + stamp.substring(10, 12), row.getText().toString());
        // The row now playing is grey and disabled, while the other row can be picked.
        assertEquals(android.graphics.Color.GRAY, row.getCurrentTextColor());
        assertFalse(list.getAdapter().isEnabled(0));
        assertTrue(list.getAdapter().isEnabled(1));
        list.performItemClick(null, 1, 1);
        waitFor(() -> v.currentIndex == 1 && v.playing.get() && !v.seeking && soundOpen(v));
        // The count is taken after the second file is open, so an extra dialog on going back would
        // show a second download of the first file.
        int downloads = downloadDialogs();
        act.findViewById(R.id.btnPrev).performClick();                 // the first file is kept: no download
        waitFor(() -> v.currentIndex == 0 && v.playing.get());
        assertEquals(downloads, downloadDialogs());
    }

    @Test
    public void aRecordingLeftBeforeItsSoundArrivesStillStops() throws Exception {
        VodViewer v = pausedAtStart(openVod());
        // The player is stopped and replaced by a fresh one with no decode thread yet;
        // stopPlayback must still reach its callback.
        v.audioPlayer.stop();
        v.audioPlayer = new SoundPlayer();            // as when the next recording just began
        AtomicBoolean stopped = new AtomicBoolean();
        v.stopPlayback(true, () -> stopped.set(true));
        waitFor(stopped::get);
    }

    static int downloadDialogs() {
        int n = 0;
        // Counts shown dialogs by title, so download dialogs are told apart from the others.
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) if ("다운로드 중...".equals(shadowOf(d).getTitle())) n++;
        return n;
    }

    @Test
    public void cancellingADownloadAsksThenAbortsItAndDeletesThePartialFile() throws Exception {
        // A low rate keeps the download in progress long enough to cancel it partway.
        VodFtpServer.setDownloadRate(4000);                             // a slow line
        try {
            ViewerActivity act = openVod();
            waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog
                    && ((ProgressDialog) ShadowDialog.getLatestDialog()).getProgress() > 0);
            File partial = ALiveBroadManager.call().vodViewer.localFile;
            assertTrue(partial.length() > 0 && partial.length() < Files.size(made.get(0)));
            // Cancelling the progress dialog brings up a confirmation; confirming it finishes the
            // activity and deletes the partial file.
            ShadowDialog.getLatestDialog().cancel();
            AppTestSupport.clickDialog("다운로드를 취소하고 종료하시겠습니까?", DialogInterface.BUTTON_POSITIVE);
            waitFor(act::isFinishing);
            waitFor(() -> !partial.exists());
        } finally {
            // Reset in finally so later tests download at full speed even if this one fails.
            VodFtpServer.setDownloadRate(0);
        }
    }

    @Test
    public void aRoomWithoutRecordingsTriesEachInfoUrlOnceThenSaysWhyAndCloses() throws Exception {
        // Only requests made after this point are checked, since earlier tests also ask for info.
        int asked = VodFtpServer.infoRequests.size();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        AnchorliveHelper.callVodViewerActivity(host, "club1009", "없는 방송", true, ALIGN.TOP, 1, "bigmoney", true);
        ViewerActivity act = openViewer(host);
        // The unknown room's error dialog is closed with its neutral button.
        AppTestSupport.clickDialog("ERROR 404", DialogInterface.BUTTON_NEUTRAL);
        waitFor(act::isFinishing);
        assertEquals(Set.of("/vod/info/vodviewer/club1009.txt", "/vod/info/bigmoney/club1009.txt"),
                new HashSet<>(VodFtpServer.infoRequests.subList(asked, VodFtpServer.infoRequests.size())));
        // With the set check above, this proves each of the two info paths was asked exactly once.
        assertEquals(asked + 2, VodFtpServer.infoRequests.size());
    }

    /** Drags the seek bar to second and waits for the restored chat and screen. */
    static void seek(VodViewer v, int second) throws InterruptedException {
        // Progress is in seconds; calling the listener's release stands for a drag, and
        // controlsEnabled turning true again marks the seek as done.
        v.seekBar.setProgress(second);
        new SeekBarListener(v).onStopTrackingTouch(v.seekBar);
        waitFor(() -> v.controlsEnabled);
    }
}
