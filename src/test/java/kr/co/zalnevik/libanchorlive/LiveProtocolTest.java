/*
 * Drives the live viewer against the broadcast server object through its refusals and notices.
 * Each test opens a room through AppTestSupport, waits until the live chat viewer is ready, then
 * triggers an event on the server and checks for the matching dialog, chat row or view visibility.
 * The helpers entered, send and closedWith carry that sequence. Call entered only for a room the
 * server admits; closedWith confirms a dialog and waits for the activity to finish. Before each
 * test the viewer service is started and permissions are granted; after each test the viewer is
 * closed.
 */
package kr.co.zalnevik.libanchorlive;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static kr.co.zalnevik.bigmoney.main.AppTestSupport.clickDialog;
import static kr.co.zalnevik.bigmoney.main.AppTestSupport.openLiveViewer;
import static kr.co.zalnevik.bigmoney.main.AppTestSupport.waitFor;
import static kr.co.zalnevik.libanchorlive.LiveChatTest.rows;

import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.vod.viewer.LiveChatViewer;
import kr.co.zalnevik.bigmoney.main.AppTestSupport;
import kr.co.zalnevik.libanchorlive.viewer.ViewerActivity;
import standin.BroadcastServer;

/** J23: the broadcast server's refusals and notices as the live viewer shows them. */
@RunWith(RobolectricTestRunner.class)
public class LiveProtocolTest {
    /**
     * Server singleton fetched in setup; the tests call it to push on-air, chat-permission and
     * force-out events to the connected viewer.
     */
    BroadcastServer server;

    @Before
    public void service() throws Exception {
        AppTestSupport.startViewerService();
        AppTestSupport.grantViewerPermissions();
        server = BroadcastServer.get();
    }

    @After
    public void close() {
        AppTestSupport.closeViewer();
    }

    @Test
    public void refusalsShowTheServersMessageAndARoomWithoutChatRefusesToSend() throws Exception {
        // A refused opening is passed straight to closedWith without entered, since the room is
        // never joined and the live viewer never becomes ready.
        closedWith(openLiveViewer("club9999", "없는 방", "tester01", "개미투자", "-1"), "방송 정보가 없습니다.");
        // The same room is refused here with one fifth argument and admitted below with another,
        // so that argument decides admission.
        closedWith(openLiveViewer("club1002", "종목 상담", "tester01", "개미투자", "1234"), "방 비밀번호가 맞지 않습니다.");
        ViewerActivity act = entered(openLiveViewer("club1002", "종목 상담", "tester01", "개미투자", "7777"));
        // In this admitted room the send is answered with the no-permission dialog rather than a
        // chat row.
        send(act, "질문 있습니다");
        clickDialog("채팅 권한이 없습니다.", BUTTON_POSITIVE);
        // Leaves the room before the next opening reuses the shared viewer.
        ViewerOpenTest.exit(act);

        act = entered(openLiveViewer("club1001", "아침 시황", "kicked05", "쫓겨남", "-1"));
        // The viewer is forced out while inside, so the dialog and finish come without any user
        // action.
        server.forceOut("club1001", "kicked05");
        closedWith(act, "강제퇴장 당하였습니다.");
        // Reopening with the same id gets a different refusal, so the server keeps the forced-out
        // id for that room.
        closedWith(openLiveViewer("club1001", "아침 시황", "kicked05", "쫓겨남", "-1"), "강제퇴장 당한 방송입니다.");
    }

    @Test
    public void noticesTurnTheWaitingImageChatPermissionAndHeartbeatAndASecondLoginEndsTheFirst() throws Exception {
        ViewerActivity act = entered(openLiveViewer("club1001", "아침 시황", "notice06", "알림이", "-1"));
        View waiting = act.findViewById(R.id.ivReadyToOnAir);
        // The waiting image shows while the room is off the air; the on-air toggles below hide it
        // and show it again.
        waitFor(() -> waiting.getVisibility() == View.VISIBLE);
        server.setOnAir("club1001", true);
        waitFor(() -> waiting.getVisibility() == View.GONE);
        server.setOnAir("club1001", false);
        waitFor(() -> waiting.getVisibility() == View.VISIBLE);

        // A chat change with a user id targets that viewer only; the empty id below addresses the
        // whole room, and only the switch back on produces the room-wide notice awaited next.
        server.setChat("club1001", "notice06", false);
        waitFor(() -> rows(act).contains("[ 알림 ]: 채팅이 금지 되었습니다"));
        send(act, "되나요");
        clickDialog("채팅 권한이 없습니다.", BUTTON_POSITIVE);
        server.setChat("club1001", "", false);
        server.setChat("club1001", "", true);
        waitFor(() -> rows(act).contains("[ 알림 ]: 방 전체에 채팅이 허용 되었습니다"));
        send(act, "이제 됩니다");
        waitFor(() -> rows(act).contains("알림이: 이제 됩니다"));

        int answered = server.heartbeatsAnswered.get();           // the server's next heartbeat (every 10 s) is answered:
        waitFor(() -> server.heartbeatsAnswered.get() > answered);  // one sent here could meet a reply still on its way

        // A second connection with the same id ends the first, whose activity shows the dialog and
        // finishes; onStop then closes the second connection opened here.
        LiveChatViewer again = LiveChatTest.connect("club1001", "notice06", "알림이");
        closedWith(act, "다른 곳에서 같은 아이디로 로그인 하였습니다.");
        again.onStop();
    }

    /**
     * Waits on the manager's live viewer rather than on the activity, and returns the same
     * activity so calls can be nested around openLiveViewer.
     */
    static ViewerActivity entered(ViewerActivity act) throws InterruptedException {
        waitFor(() -> LiveChatTest.ready(ALiveBroadManager.call().liveViewer));
        return act;
    }

    /**
     * Fills the message field and presses send; the caller checks the outcome, which is either a
     * dialog or a chat row.
     */
    static void send(ViewerActivity act, String text) {
        ((EditText) act.findViewById(R.id.edtMessage)).setText(text);
        act.findViewById(R.id.btnSendMessage).performClick();
    }

    /** The viewer shows message; confirming it stops the viewer and finishes the activity. */
    static void closedWith(ViewerActivity act, String message) throws InterruptedException {
        clickDialog(message, BUTTON_POSITIVE);
        waitFor(act::isFinishing);
    }
}
