/*
 * Supplies the chat-server hooks for ConnectTaskManager, with all state kept on the LiveChatViewer
 * host. attemptConnect hands the connect and login work to host.connectToLogin. onStarted and
 * onConnected post short toasts through the activity's UI thread, and onConnected also resets the
 * manager and starts the host's chat listen thread. onFailed passes an error message to
 * host.showErrorAndReconnect.
 */
package app.vod.viewer;

import android.widget.Toast;

import kr.co.zalnevik.libanchorlive.utility.SB_DLog;

public class ChatConnectionCallback implements ConnectTaskManager.ConnectCallback
{
    public final LiveChatViewer host;

    public ChatConnectionCallback(LiveChatViewer viewer)
    {
        this.host = viewer;
    }

    @Override
    public void onConnected()
    {
        SB_DLog.debugD("ConnectionCommand_chat", "createNewProcess call start");
        // The static ConnectTaskManager.reset is called before the new listen thread starts.
        ConnectTaskManager.reset();
        Thread chatThread = host.new ChatListenThread();
        // A daemon thread does not keep the process alive, so a blocked listener cannot hold up
        // shutdown.
        chatThread.setDaemon(true);
        chatThread.start();
        // Toasts must be shown from the UI thread, so the callback posts through the activity
        // instead of relying on whichever thread calls it.
        host.activity.runOnUiThread(
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Toast.makeText(host.activity, "채팅서버 재접속 성공", Toast.LENGTH_SHORT).show();
                    }
                }
        );

        SB_DLog.debugD("ConnectionCommand_chat", "createNewProcess call end");
    }

    @Override
    public void onStarted()
    {
        SB_DLog.debugD("ConnectionCommand_chat", "preReleaseOldProcess call start");
        host.activity.runOnUiThread(
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Toast.makeText(host.activity, "채팅서버에 재접속 중입니다...", Toast.LENGTH_SHORT).show();
                    }
                }
        );

        SB_DLog.debugD("ConnectionCommand_chat", "preReleaseOldProcess call end");
    }

    @Override
    public void onFailed()
    {
        SB_DLog.debugD("ConnectionCommand_chat", "tryFailedProcess call start");
        host.showErrorAndReconnect("채팅 서버와 연결이 끊어졌습니다.");
        SB_DLog.debugD("ConnectionCommand_chat", "tryFailedProcess call end");
    }

    @Override
    public boolean attemptConnect()
    {
        // The whole connect and login step runs on the host; this callback only logs the boolean
        // and passes it on.
        boolean success = host.connectToLogin();
        SB_DLog.secretD("ConnectionCommand_chat", "tryConnectSocket result :" + success);

        return success;
    }
}
