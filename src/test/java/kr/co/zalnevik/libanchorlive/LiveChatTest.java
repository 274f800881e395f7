/*
 * Tests the chat side of LiveChatViewer against the test broadcast server. Each test opens the
 * live viewer activity through AppTestSupport and waits until the loading dialog has closed and
 * the chat list has rows. Extra viewers are built by hand on bare activities, so messages can be
 * checked on two connections at once. Sending, the input checks, the end of a broadcast, a chat
 * log that never completes and a refused chat login are all covered. The viewer service and
 * permissions are set up before each test, and the viewer is closed after it.
 */
package kr.co.zalnevik.libanchorlive;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static kr.co.zalnevik.bigmoney.main.AppTestSupport.clickDialog;
import static kr.co.zalnevik.bigmoney.main.AppTestSupport.openLiveViewer;
import static kr.co.zalnevik.bigmoney.main.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.ProgressDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import app.live.crypto.ServerInfoManager;
import app.live.model.ViewerRow;
import app.vod.viewer.LiveChatViewer;
import kr.co.zalnevik.bigmoney.main.AppTestSupport;
import kr.co.zalnevik.libanchorlive.viewer.ViewerActivity;
import kr.co.zalnevik.libanchorlive.viewer.ViewerCustomData;
import kr.co.zalnevik.libanchorlive.viewer.ViewerInfo;
import standin.BroadcastServer;

/** J23: a live viewer against the stand-in broadcast server. */
@RunWith(RobolectricTestRunner.class)
public class LiveChatTest {
    BroadcastServer server;

    @Before
    public void service() throws Exception {
        AppTestSupport.startViewerService();
        AppTestSupport.grantViewerPermissions();
        // BroadcastServer.get() returns the server that the tests talk to; lines said here go to
        // the room's chat.
        server = BroadcastServer.get();
    }

    @After
    public void close() {
        AppTestSupport.closeViewer();
    }

    @Test
    public void viewerEntersShowsRoomAndHistoryChatsWithASecondViewerAndSeesTheEnd() throws Exception {
        // Said before the viewer opens, so the line can only reach it through the chat history
        // loaded at connect.
        server.say("club1001", "오늘 시황 시작합니다");
        ViewerActivity act = openLiveViewer("club1001", "아침 시황", "tester01", "개미투자", "-1");
        waitFor(() -> ready(ALiveBroadManager.call().liveViewer) && rows(act).contains("김대표: 오늘 시황 시작합니다"));
        assertEquals("아침 시황", ((TextView) act.findViewById(R.id.tvRoomName)).getText().toString());
        // A second connection to the same room, which has to receive the same history line.
        LiveChatViewer second = connect("club1001", "viewer02", "구경꾼");
        waitFor(() -> rows(second.rootLayout).contains("김대표: 오늘 시황 시작합니다"));

        EditText edit = act.findViewById(R.id.edtMessage);
        edit.setText("안녕하세요");
        act.findViewById(R.id.btnSendMessage).performClick();
        // A message sent from the activity must reach both its own list and the second viewer's
        // list.
        waitFor(() -> rows(act).contains("개미투자: 안녕하세요") && rows(second.rootLayout).contains("개미투자: 안녕하세요"));
        edit.setText("엔터로 보냄");
        // An Enter key down in the edit box sends the message, just as the send button does.
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        waitFor(() -> rows(second.rootLayout).contains("개미투자: 엔터로 보냄"));

        edit.setText("");
        // An empty message is refused with a toast before anything is sent.
        act.findViewById(R.id.btnSendMessage).performClick();
        assertEquals("채팅창에 내용을 입력해 주세요", ShadowToast.getTextOfLatestToast());
        edit.setText("가".repeat(101));                              // 202 EUC-KR bytes
        act.findViewById(R.id.btnSendMessage).performClick();
        assertEquals("영문 200글자 한글 100글자까지만 입력해주세요", ShadowToast.getTextOfLatestToast());

        // The second viewer is stopped before the room ends.
        second.onStop();
        server.end("club1001");
        // Ending the room raises an end dialog. Its positive button finishes the viewer activity.
        clickDialog("방송이 종료되었습니다.", BUTTON_POSITIVE);
        waitFor(act::isFinishing);
    }

    @Test
    public void aStalledHistoryAndAnUnknownChatLoginReplyEachEndTheConnect() throws Exception {
        openLiveViewer("club1001", "아침 시황", "tester01", "개미투자", "-1");
        waitFor(() -> ready(ALiveBroadManager.call().liveViewer));
        LiveChatViewer first = ALiveBroadManager.call().liveViewer;
        // The history URL format is global server info. It is saved here and restored in finally,
        // so later connects use the real history URL.
        String history = ServerInfoManager.getInstance().serverInfo.chatHistoryFormat;
        // Port 0 picks a free port, with a backlog of 1 on loopback only. try-with-resources
        // closes the socket even if the wait times out.
        try (ServerSocket stall = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            ServerInfoManager.getInstance().serverInfo.chatHistoryFormat = "http://127.0.0.1:" + stall.getLocalPort() + "/";
            Thread t = new Thread(() -> halfHistory(stall));
            // A daemon thread cannot keep the JVM alive if the viewer never drops the connection.
            t.setDaemon(true);
            t.start();
            LiveChatViewer stalled = viewer("club1001", "viewer03", "기다림");
            waitFor(() -> !stalled.loadingDialog.isShowing());    // the read gives up; the viewer runs
            stalled.onStop();
        } finally {
            ServerInfoManager.getInstance().serverInfo.chatHistoryFormat = history;
        }

        // A second viewer built on the first one's activity, layout and data. It is given a
        // session the chat server does not know, and is made to log in directly.
        LiveChatViewer stale = new LiveChatViewer(first.activity, first.rootLayout, first.viewerData, first.viewerInfo, () -> { }, () -> { });
        // It reuses the first viewer's chat server and nickname bytes, so the session bytes are
        // the only difference in the login.
        stale.chatServer = first.chatServer;
        stale.userNickBytes = first.userNickBytes;
        stale.loginCodec.sessionBytes = new byte[176];           // a session the login server never gave
        stale.loadingDialog = new ProgressDialog(first.activity);
        // connectToChat blocks on the network, so it runs off the main thread; its failure comes
        // back as a dialog.
        new Thread(stale::connectToChat).start();
        clickDialog("접속 실패 (20054)", BUTTON_POSITIVE);
        // After the failure dialog the chat socket is closed.
        waitFor(() -> stale.chatSocket.isClosed());
    }

    /** Answers one chat log request with half the length it announces, then sends nothing more. */
    static void halfHistory(ServerSocket stall) {
        // Accepts only one connection; that is all the stalled viewer makes.
        try (Socket s = stall.accept()) {
            OutputStream out = s.getOutputStream();
            out.write("HTTP/1.1 200 OK\r\nContent-Length: 1616\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            // 808 bytes is half of the 1616 announced, so a reader waiting for the full body never
            // gets it.
            out.write(new byte[808]);
            out.flush();
            // read() returns -1 once the viewer closes its end, or throws; either way the server
            // socket is released.
            while (s.getInputStream().read() >= 0) {
                // until the viewer gives the connection up
            }
        } catch (Exception e) {
            // closed
        }
    }

    /** A LiveChatViewer of its own (as createLiveViewer embeds one), connected to the room. */
    static LiveChatViewer connect(String code, String userId, String nick) throws InterruptedException {
        // Builds and connects a viewer, then waits until the loading dialog has closed and the
        // chat list has rows.
        LiveChatViewer viewer = viewer(code, userId, nick);
        waitFor(() -> ready(viewer));
        return viewer;
    }

    /** One connecting. */
    static LiveChatViewer viewer(String code, String userId, String nick) {
        // A bare Activity hosts the viewer layout. setContentView attaches the views, so they can
        // be found and laid out.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ViewGroup layout = (ViewGroup) host.getLayoutInflater().inflate(R.layout.libanchor_live_viewer, null);
        host.setContentView(layout);
        // The live info is built as a bundle and read back, giving a ViewerInfo with this room
        // code, user id and nickname.
        ViewerInfo info = ViewerInfo.readBundle(ViewerInfo.createLiveInfo("", 0, code, code, userId, nick, "-1", 1, "bigmoney", true, true, 0));
        LiveChatViewer viewer = new LiveChatViewer(host, layout, ViewerCustomData.createDefaultLiveViewerData(host, "", 0), info, () -> { }, () -> { });
        // connectViewer starts the connect and shows the given dialog until it finishes.
        viewer.connectViewer(new ProgressDialog(host));
        return viewer;
    }

    /** Connected: history in the list and the chat thread started (it closes the loading dialog). */
    static boolean ready(LiveChatViewer viewer) {
        // The null check allows polling before the activity's viewer exists.
        return viewer != null && !viewer.loadingDialog.isShowing() && !rows(viewer.rootLayout).isEmpty();
    }

    static List<String> rows(Activity act) {
        return rows(act.findViewById(R.id.flLiveRootView));
    }

    static List<String> rows(View root) {
        List<String> rows = new ArrayList<>();
        // The adapter is null until the list has been filled; the loop then returns an empty list.
        Adapter a = ((ListView) root.findViewById(R.id.miniChatListView)).getAdapter();
        for (int i = 0; a != null && i < a.getCount(); i++) {
            ViewerRow row = (ViewerRow) a.getItem(i);
            // Each row is rendered as "nickname: text", the form the tests search for.
            rows.add(row.nickname + ": " + row.text);
        }
        return rows;
    }
}
