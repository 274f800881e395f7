/*
 * Supplies the media-server hooks for ConnectTaskManager, with the socket and the running and
 * packet-received flags all kept on the shared LiveChatViewer host. attemptConnect opens a fresh
 * socket to the media server and sends one zero byte. onConnected marks the media side running,
 * starts the listen and heartbeat threads, then resumes playback and decoding. onStarted closes an
 * existing socket, and onFailed reports the error through showErrorAndReconnect.
 */
package app.vod.viewer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;

import kr.co.zalnevik.libanchorlive.utility.SB_DLog;

public class MediaConnectionCallback implements ConnectTaskManager.ConnectCallback
{
    public final LiveChatViewer host;

    public MediaConnectionCallback(LiveChatViewer viewer)
    {
        this.host = viewer;
    }

    @Override
    public void onConnected()
    {
        // Both flags are reset before the threads start, so the new threads do not see a
        // packet-received value left over from the previous connection.
        host.mediaRunning = true;
        host.mediaPacketReceived = false;

        SB_DLog.debugD("ConnectionCommand_media", "createNewProcess call start");
        Thread decodeThread = host.new MediaListenThread();
        decodeThread.setDaemon(true);
        // Both worker threads are daemons, so neither keeps the process alive.
        decodeThread.start();
        Thread playThread = host.new MediaHeartbeatThread();
        playThread.setDaemon(true);
        playThread.start();
        // The player and decoder resume only after both threads have been started.
        host.mediaPlayer.resume();
        host.screenDecoder.resume();

        SB_DLog.debugD("ConnectionCommand_media", "createNewProcess call end");
    }

    @Override
    public void onStarted()
    {
        SB_DLog.debugD("ConnectionCommand_media", "preReleaseOldProcess call start");
        // The old socket is closed only while mediaRunning is set; a first connection has nothing
        // to close.
        if(host.mediaRunning) host.closeMediaSocket();
        SB_DLog.debugD("ConnectionCommand_media", "preReleaseOldProcess call end");
    }

    @Override
    public void onFailed()
    {
        SB_DLog.debugD("ConnectionCommand_media", "tryFailedProcess call start");
        host.showErrorAndReconnect("미디어 서버 접속에 실패했습니다");

        SB_DLog.debugD("ConnectionCommand_media", "tryFailedProcess call end");
    }

    @Override
    public boolean attemptConnect()
    {
        boolean success = false;

        try
        {
            // Each attempt replaces host.mediaSocket with a new socket. roomName serves as the
            // host name and roomId as the port.
            host.mediaSocket = new Socket();
            InetSocketAddress address = new InetSocketAddress(
                    host.mediaServerInfo.roomName,
                    host.mediaServerInfo.roomId
            );
            // Reads block for at most 5000 ms, and the connect call also gives up after 5000 ms.
            host.mediaSocket.setSoTimeout(5000);
            host.mediaSocket.connect(address, 5000);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(buffer);
            // The single zero byte is built in a buffer and then written to the socket in one
            // call.
            stream.write(0);
            host.mediaSocket.getOutputStream().write(buffer.toByteArray());

            // success is set only after the byte has been written, so a failed write also returns
            // false.
            success = true;
        }
        catch (ConnectException e)
        {
            // ConnectException, such as a refused connection, is caught before the broader
            // IOException and logged as a warning. Timeouts and other I/O errors print a stack
            // trace instead.
            SB_DLog.debugW("tryConnectSocket", e.getMessage());
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        SB_DLog.debugD("ConnectionCommand_media", "tryConnectSocket result :" + success);

        return success;
    }
}
