/*
 * Runs a live broadcast viewer: it logs in through a login server, enters a chat room, learns the
 * media server address from the chat server, then streams screen frames and voice from a media
 * socket while showing and sending chat. connectViewer wires the UI and starts a background thread
 * that calls connectToLogin, which chains into connectToChat, then connects the media socket,
 * loads the chat history and calls startThreads. Three daemon threads then share the instance's
 * public state: a media reader feeding ScreenDecoder and SoundPlayer, a media heartbeat writer,
 * and a chat reader that dispatches on result codes. Socket errors go to ConnectTaskManager
 * reconnect tasks or to showErrorAndReconnect, and closeViewer tears everything down and sends a
 * logout from an AsyncTask.
 */
package app.vod.viewer;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;

import kr.co.zalnevik.libanchorlive.R;
import kr.co.zalnevik.libanchorlive.chat.ChatListAdapter;
import kr.co.zalnevik.libanchorlive.utility.SB_DLog;
import kr.co.zalnevik.libanchorlive.utility.ScreenMatrixContoller;
import kr.co.zalnevik.libanchorlive.viewer.ServerInfo;
import kr.co.zalnevik.libanchorlive.viewer.ViewerActivity;
import kr.co.zalnevik.libanchorlive.viewer.ViewerCustomData;
import kr.co.zalnevik.libanchorlive.viewer.ViewerInfo;

import app.util.math.MathUtils;
import app.live.crypto.ServerInfoManager;
import app.live.crypto.util.PermissionUtil;
import app.live.model.ViewerRow;
import app.live.net.ByteUtils;
import app.live.net.ConfirmStopListener;
import app.live.net.ConfirmStopSecondListener;
import app.live.net.DelayedDialogShowRunnable;
import app.live.net.DialogShowRunnable;
import app.live.net.DialogShower;
import app.live.net.PermissionCheckClickListener;
import app.live.net.RunnableOnClickListener;
import app.live.net.SafeDelayDialogHelper;
import app.live.net.SingleShotGate;
import app.audio.player.SoundPlayer;
import b.a.a.a.packet.ChatPacketWriter;
import b.a.a.a.packet.PacketWriter;
import b.a.a.a.packet.codec.ControlPacketWriter;
import b.a.a.a.packet.codec.HeaderReader;
import b.a.a.a.packet.codec.LoginCodec;
import b.a.a.a.packet.codec.MediaDataParser;
import b.a.a.a.packet.codec.MediaPacketWriter;
import b.a.a.a.packet.codec.NameReader;
import b.a.a.a.packet.codec.PacketBuffer;
import b.a.a.a.packet.codec.PacketFieldEncoder;
import b.a.a.a.packet.codec.PacketLayout;
import b.a.a.a.packet.codec.RoomInfo;
import app.live.packet.codec.ServerEndpoint;
import b.a.a.a.packet.codec.SessionKey;
import screen.decode.ByteCodec;
import screen.decode.FrameHeader;
import screen.decode.ScreenDecoder;

/**
 * Dialog helpers created here get this instance as their controller, so they can query isReady and
 * report onStop, onCancel and onDismissed back to the viewer.
 */
public class LiveChatViewer implements SafeDelayDialogHelper.BroadcastController {
    public ByteUtils byteUtils;
    /**
     * Set to 1 in the constructor and passed to each packet writer call along with the user
     * identity.
     */
    public int protocolVersion;
    public ScreenDecoder screenDecoder;
    public SessionKey sessionKey;
    public RoomInfo mediaServerInfo;
    public ScreenMatrixContoller screenMatrix;
    /**
     * packetCodec reads the total size and result code from each reply header, and packetLayout
     * supplies the header, block and record lengths used to cut bodies apart.
     */
    public PacketFieldEncoder packetCodec;
    public PacketWriter packetWriter;
    public NameReader textDecoder;
    public LoginCodec loginCodec;
    public HeaderReader lengthParser;
    public MediaDataParser packetParser;
    public ServerEndpoint chatServer;
    public ControlPacketWriter controlPacketWriter;
    public PacketLayout packetLayout;
    /**
     * Room block: first taken from the login reply, then replaced by the first bodyLength bytes of
     * the room-entry reply; byte 310 sets chatEnabled, byte 309 sets readyToOnAir, and its first
     * four bytes give ChatSendTask the room number.
     */
    public PacketBuffer chatRoomInfo;
    /**
     * Nickname bytes returned by the login server; each packet sent after login carries them
     * instead of loginNick.
     */
    public byte[] userNickBytes;

    public Activity activity;

    /**
     * Created by connectToChat and by the init thread in connectViewer, and captured by LogoutTask
     * when closing.
     */
    public Socket chatSocket = null;
    public Socket mediaSocket = null;

    /**
     * Callbacks handed to ConnectTaskManager.tryConnect when a media or chat socket fails; both
     * are created in connectViewer.
     */
    public ConnectTaskManager.ConnectCallback mediaConnector = null;
    public ConnectTaskManager.ConnectCallback chatConnector = null;

    /**
     * Loop condition of the media reader and heartbeat threads; cleared by closeViewer and
     * closeMediaSocket, set again by startThreads.
     */
    public boolean mediaRunning = true;
    /**
     * The heartbeat writes only while this is true; the media reader sets it when it starts.
     */
    public boolean mediaPacketReceived = true;

    public ImageView broadScreenView = null;

    public final Handler uiHandler = new Handler();
    public SoundPlayer mediaPlayer = null;
    /**
     * Started by startAutoHideTimer; when it finishes it hides the top panel unless the chat panel
     * is open. cancelAutoHideTimer stops and drops it.
     */
    public CountDownTimer autoHideTimer = null;

    public ProgressDialog loadingDialog;
    public ListView chatListView;
    public ViewGroup rootLayout;

    public ChatListAdapter chatAdapter = null;
    /**
     * Rows behind chatAdapter; a new list is made in each connectViewer and closeViewer clears and
     * drops it.
     */
    public ArrayList<ViewerRow> chatMessages;

    /**
     * Chosen by ChatListRefreshTask: true scrolls to the last row, false invalidates the adapter
     * instead.
     */
    public boolean autoScroll = true;
    public boolean keepAspect = true;
    /**
     * onStartCallback is run by the chat reader on the first chat packet after startThreads;
     * onCloseCallback is run by onDismissed.
     */
    public Runnable onCloseCallback;
    public Runnable onStartCallback;
    public ServerInfo serverInfo;
    public ViewerCustomData viewerData;
    public ViewerInfo viewerInfo;

    /**
     * Vertical placement for the broadcast matrix and the on-air image: CENTER centres it, TOP
     * pins it to the top edge.
     */
    public ScreenMatrixContoller.ALIGN screenAlign = ScreenMatrixContoller.ALIGN.CENTER;
    /**
     * When true, showErrorAndReconnect also posts a notification, plays the notification sound and
     * vibrates before offering to reconnect.
     */
    public boolean notifyOnError = false;

    /**
     * Starts true; closeViewer clears it and startThreads sets it. The chat reader loops while it
     * holds, ChatListRefreshTask acts only when it is set, and onDestroy closes the viewer if it
     * is still set.
     */
    public AtomicBoolean mediaConnected = new AtomicBoolean(true);
    /**
     * Set while the chat panel is expanded; it stops the auto-hide timer from hiding the top panel
     * and stops a touch on the video from toggling it.
     */
    public AtomicBoolean chatPanelOpen = new AtomicBoolean(false);
    /**
     * Read by restoreChatPanel to hide the container again; connectViewer resets it.
     */
    public boolean chatContainerHidden = false;
    /**
     * Whether sending is allowed: read from the room block on entry, then switched by the chat
     * enable and disable packets aimed at the room or at this user.
     */
    public Boolean chatEnabled = false;

    public String userNick = "none";
    /**
     * Nickname from ViewerInfo, sent only in the login packet; the server's reply supplies
     * userNickBytes for everything after.
     */
    public String loginNick;

    /**
     * Set by onStop and cleared by connectViewer; while set, the failure and forced-close paths
     * skip their dialogs and showErrorAndReconnect returns at once.
     */
    public boolean disconnecting = false;
    /**
     * Guards against a second connectViewer; set as soon as the init thread is started and cleared
     * by closeViewer.
     */
    public boolean connected = false;
    public ImageView onAirImageView = null;
    public Bitmap onAirBitmap = null;

    /**
     * True makes setupOnAirView show the on-air placeholder; false shows the broadcast image view.
     */
    public boolean readyToOnAir = false;
    /**
     * Makes the chat reader run onStartCallback once per startThreads, on the first chat packet
     * received.
     */
    public boolean firstPacketPending = true;

    /**
     * Colour of the notice rows added by showNotice.
     */
    public int messageColor = Color.argb(255, 255, 105, 16);

    public int soundPeriodCount = 0;
    public int referenceTick = 0;
    /**
     * Installed on mediaPlayer in connectViewer and again in startThreads; its callback does no
     * work.
     */
    public SoundPlayer.SpeedListener soundListener = new ViewerSoundListener(this);

    /**
     * Speed listener that keeps a reference to the viewer and ignores every speed report.
     */
    public static class ViewerSoundListener implements SoundPlayer.SpeedListener {
        public final LiveChatViewer viewer;

        public ViewerSoundListener(LiveChatViewer viewer) {
            this.viewer = viewer;
        }

        public void onCurrentSpeedListener(float speed, int phase) {
        }
    }

    // Each sound tick decodes the screen frames due by then and shows the result.
    public final VideoSync videoSync = new VideoSync();

    public class VideoSync {
        /**
         * Decodes on the calling thread, then posts only the drawing to the view's thread; the
         * view is read once into a local, so a later change of broadScreenView does not redirect
         * the posted draw.
         */
        public void onSoundTick(int tick) {
            screenDecoder.renderFrame(tick);
            final ImageView view = broadScreenView;
            if (view != null) {
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        screenDecoder.drawOn(view);
                    }
                });
            }
        }
    }

    /**
     * While true, addChatMessage queues rows in pendingMessages instead of touching the list;
     * flushPendingMessages drains that queue.
     */
    public boolean uiBusy = false;
    /**
     * Raised while a list change is in flight and lowered by ChatListRefreshTask or at the end of
     * the flush.
     */
    public boolean updatePending = false;

    // moves the queued messages into the chat list on the UI thread
    public Runnable flushPendingMessages = new Runnable() {
        @Override
        public void run() {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updatePending = true;
                    int count = 0;
                    // Drains everything queued; the refresh runs once for the whole batch and is
                    // skipped when nothing was waiting.
                    while (!pendingMessages.isEmpty()) {
                        chatMessages.add(pendingMessages.poll());
                        count++;
                    }
                    if (count > 0) {
                        notifyChatListUpdated();
                    }
                    updatePending = false;
                }
            });
        }
    };
    /**
     * Rows held back while uiBusy is set, kept in arrival order.
     */
    public Queue<ViewerRow> pendingMessages = new LinkedList<>();

    /**
     * Builds the codecs and stores the arguments; no views are looked up and no sockets are opened
     * until connectViewer.
     */
    public LiveChatViewer(Activity activity, ViewGroup layout, ViewerCustomData data, ViewerInfo info, Runnable onStartCallback, Runnable onCloseCallback) {
        packetCodec = new PacketFieldEncoder();
        chatServer = new ServerEndpoint();
        loginCodec = new LoginCodec();
        chatRoomInfo = new PacketBuffer();
        packetLayout = new PacketLayout();
        controlPacketWriter = new ControlPacketWriter();
        sessionKey = new SessionKey();
        mediaServerInfo = new RoomInfo();
        textDecoder = new NameReader();
        packetParser = new MediaDataParser();
        lengthParser = new HeaderReader();
        packetWriter = new PacketWriter();
        byteUtils = new ByteUtils();
        protocolVersion = 1;
        this.activity = activity;
        rootLayout = layout;
        viewerData = data;
        viewerInfo = info;
        loginNick = info.userNickname;
        this.onCloseCallback = onCloseCallback;
        this.onStartCallback = onStartCallback;

    }

    /**
     * Tears down in this order: pending reconnect tasks, the auto-hide timer, the running flags
     * that stop the threads, the chat list, the player and the decoder, then an AsyncTask that
     * sends logout and closes both sockets.
     */
    public final void closeViewer() {

        // Skipped when ConnectTaskManager.running is already set; otherwise it sets the flag, and
        // each pending task has its dialog dismissed and its callback replaced by an
        // EmptyConnectCallback before cancel(true).
        if (!ConnectTaskManager.running.get()) {

            ConnectTaskManager.running.set(true);

            if (!ConnectTaskManager.connectTasks.isEmpty()) {

                for (ConnectTaskManager.TryConnectTask tryConnectTask : ConnectTaskManager.connectTasks.values()) {

                    tryConnectTask.dismissDialog();
                    tryConnectTask.callback = new EmptyConnectCallback();
                    tryConnectTask.cancel(true);

                }
            }

            ConnectTaskManager.connectTasks.clear();
            ConnectTaskManager.blockedKeys.clear();

        }


        cancelAutoHideTimer();


        // Clearing these first ends the chat reader, media reader and heartbeat loops at their
        // next check.
        mediaConnected.set(false);
        mediaRunning = false;

        // The scroll listener is detached and the list view dropped; connectViewer looks both up
        // again and installs new listeners.
        if (chatListView != null) {
            chatListView.setOnScrollListener(null);
            chatListView = null;
        }

        if (chatAdapter != null) {
            chatAdapter.neutralize();
            chatAdapter = null;
        }

        if (chatMessages != null) {
            chatMessages.clear();

        }

        chatMessages = null;

        if (mediaPlayer != null) {

            mediaPlayer.stop();
        }

        mediaPlayer = null;


        if (screenDecoder != null) {
            screenDecoder.release();

        }

        SB_DLog.debugD("LiveViewer:logout", "logout function call");

        // The sockets are captured now, so the logout goes out on the current chat socket even if
        // the fields change later, and the network work runs in the background task rather than on
        // the caller's thread.
        new LogoutTask(chatSocket, mediaSocket, userNick, loginCodec.userId, userNickBytes, protocolVersion).execute();

        connected = false;

    }

    /**
     * Hides a visible top panel with no timer running, or shows a hidden one and arms the
     * ten-second auto-hide.
     */
    public void togglePanel() {

        SB_DLog.debugD("LiveViewer", "togglePanel()");

        cancelAutoHideTimer();
        View topPanel = rootLayout.findViewById(viewerData.resid_llTopPanel);
        if (topPanel.getVisibility() == View.VISIBLE) {
            topPanel.setVisibility(View.GONE);
        } else {
            topPanel.setVisibility(View.VISIBLE);
            startAutoHideTimer();
        }
    }

    /**
     * Restarts the countdown on each call, so repeated calls keep the panel up for another ten
     * seconds.
     */
    public final void showPanel() {

        SB_DLog.debugD("LiveViewer", "visiblePanel()");

        cancelAutoHideTimer();
        View topPanel = rootLayout.findViewById(viewerData.resid_llTopPanel);
        topPanel.setVisibility(View.VISIBLE);
        startAutoHideTimer();
    }

    /**
     * Marks the chat panel open before cancelling the timer, so a countdown that finishes in
     * between leaves the top panel shown; expandChatView then grows the container to the space
     * under the top panel.
     */
    public final void showChatPanel() {
        SB_DLog.debugD("ButtonClick", "btnChat");
        chatPanelOpen.set(true);
        cancelAutoHideTimer();

        rootLayout.findViewById(viewerData.resid_btnChatVisible).setVisibility(View.INVISIBLE);
        rootLayout.findViewById(viewerData.resid_vChatContainer).setVisibility(View.VISIBLE);
        rootLayout.findViewById(viewerData.resid_llTopPanel).setVisibility(View.VISIBLE);

        expandChatView();
    }

    public final void cancelAutoHideTimer() {
        if (autoHideTimer != null) {
            autoHideTimer.cancel();
        }
        autoHideTimer = null;
    }

    /**
     * Pauses playback and decoding and empties the decoder queue before closing the socket, then
     * waits 500 ms and resets the player.
     */
    public final void closeMediaSocket() {
        SB_DLog.debugD("LiveViewer", "closeMediaSocket");
        mediaRunning = false;

        if (mediaPlayer != null) {
            mediaPlayer.pause();
        }

        if (screenDecoder != null) {
            screenDecoder.pause();
            screenDecoder.clearQueue();
        }
        // The reader and heartbeat threads call tryConnect with this key when the socket fails;
        // the key stays in blockedKeys while the socket closes and for the 500 ms after.
        ConnectTaskManager.blockedKeys.add("TRY_CONNECT_MEDIA");

        try {
            if (mediaSocket != null && mediaSocket.isConnected()) {
                mediaSocket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();

        }

        PermissionUtil.sleepQuietly(500);


        if (ConnectTaskManager.blockedKeys.contains("TRY_CONNECT_MEDIA")) {
            ConnectTaskManager.blockedKeys.remove("TRY_CONNECT_MEDIA");
        }

        if (mediaPlayer != null) {
            mediaPlayer.reset();
        }
    }





    /**
     * Runs three exchanges on one chat socket: login, room entry and the broadcast-address
     * request. Returns true only after the media address is parsed into mediaServerInfo; refusals
     * show a message and close the viewer, I/O errors go to showErrorAndReconnect, and both return
     * false.
     */
    public final boolean connectToChat() {
        try {
            SB_DLog.secretD("LiveViewer", "connectToChatD");
            chatSocket = new Socket();
            InetSocketAddress sockaddr;
            sockaddr = new InetSocketAddress(chatServer.host, chatServer.port);
            // A 20 s limit for the connect and for each read; the chat reader thread later reads
            // this same socket under the same read timeout.
            chatSocket.setSoTimeout(20000);
            chatSocket.connect(sockaddr, 20000);
            ByteArrayOutputStream requestRoomEnterPacket = new ByteArrayOutputStream();
            DataOutputStream requestRoomEnterData = packetWriter.writeDataPacket(requestRoomEnterPacket, userNick, loginCodec.userId, userNickBytes, loginCodec.sessionBytes, protocolVersion);
            OutputStream os = chatSocket.getOutputStream();
            os.write(requestRoomEnterPacket.toByteArray());

            SB_DLog.debugD("LiveViewer", "connectToChatD - requestLogin");

            requestRoomEnterData.flush();
            requestRoomEnterData.close();

            InputStream streamIn = chatSocket.getInputStream();
            BufferedInputStream bufferedStream = new BufferedInputStream(streamIn);
            // read LOGIN reply header
            byte[] eliveHeader;
            // Each reply is a constant-length header carrying the total packet size, followed by a
            // body of that size less the header; a negative body length is treated as a corrupt
            // reply.
            eliveHeader = PermissionUtil.readBytes(bufferedStream, packetLayout.headerLength);

            if (eliveHeader == null) {
                throw new Exception("readToByte return null");
            }

            int packetSize = packetCodec.readPacketSize(eliveHeader);
            // E.g. if headerLength were 8, a packet size of 20 would leave a 12-byte body, and a
            // size of 6 would throw.
            int dataLength = packetSize - packetLayout.headerLength;
            if (dataLength < 0) {
                throw new Exception("invalid packet size");
            }

            byte[] bodyBytes = PermissionUtil.readBytes(bufferedStream, dataLength);

            if (bodyBytes == null) {
                throw new Exception("readToByte return null");
            }

            // The login reply's code comes from the first four body bytes, while the later replies
            // take it from the header through readResultCode.
            byte[] bodyType = ByteUtils.copyRange(bodyBytes, 0, 4);
            int type = ByteCodec.decodeInt(bodyType);
            SB_DLog.secretD("LiveViewer", "body type : " + Integer.toString(type));
            if (type == 90001) {// login success
                ByteArrayOutputStream requestRoomEnterPacket2 = new ByteArrayOutputStream();
                // Room entry reuses the session bytes from the login server and the room block
                // held in chatRoomInfo.
                DataOutputStream requestRoomEntPacket = packetWriter.writeBinaryPacket(requestRoomEnterPacket2, userNick, loginCodec.userId, userNickBytes, loginCodec.sessionBytes, chatRoomInfo.buffer, protocolVersion);

                os.write(requestRoomEnterPacket2.toByteArray());
                SB_DLog.secretD("LiveViewer", "connectToChatD - request roomenter");

                requestRoomEntPacket.flush();
                requestRoomEntPacket.close();

                eliveHeader = PermissionUtil.readBytes(bufferedStream, packetLayout.headerLength);

                if (eliveHeader == null) {
                    throw new Exception("readToByte return null");
                }


                packetSize = packetCodec.readPacketSize(eliveHeader);
                dataLength = packetSize - packetLayout.headerLength;
                if (dataLength < 0) {
                    throw new Exception("invalid packet size");
                }

                // From here the code comes from the header; the body is read only in the refusal
                // and success branches, so any other code reaches failChatEntry with its body
                // unread.
                type = packetCodec.readResultCode(eliveHeader);
                SB_DLog.secretD("LiveViewer", Integer.toString(type));

                if (type == 20054) {// 입장 실패
                    bodyBytes = PermissionUtil.readBytes(bufferedStream, dataLength);

                    if (bodyBytes == null) {
                        throw new Exception("readToByte return null");
                    }


                    // The refusal text from the body is trimmed and shown as the dialog message.
                    String msg = textDecoder.readName(bodyBytes);
                    loadingDialog.dismiss();
                    if (!disconnecting) {
                        SafeDelayDialogHelper dialogHelper = new SafeDelayDialogHelper();
                        dialogHelper.showMessageDialog(activity, LiveChatViewer.this, msg.trim());
                        closeViewer();
                    }
                } else if (type == 10001) {// 입장 성공
                    bodyBytes = PermissionUtil.readBytes(bufferedStream, dataLength);

                    if (bodyBytes == null) {
                        throw new Exception("readToByte return null");
                    }
                    PermissionUtil.sleepQuietly(300);

                    // Only the first bodyLength bytes of the reply are kept; a shorter body makes
                    // arraycopy throw, which lands in the generic catch and showErrorAndReconnect.
                    byte[] cListRoomEnter = new byte[packetLayout.bodyLength];
                    System.arraycopy(bodyBytes, 0, cListRoomEnter, 0, packetLayout.bodyLength);
                    chatRoomInfo.buffer = cListRoomEnter;// chatRoomInfo contains the room number used for chat
                    SB_DLog.secretD("LiveViewer", "ChatD currentUserNick : " + new String(userNickBytes));

                    byte[] temp = new byte[1];
                    // Byte 310 non-zero enables chat; byte 309 equal to zero sets readyToOnAir, so
                    // setupOnAirView then shows the placeholder.
                    System.arraycopy(chatRoomInfo.buffer, 310, temp, 0, 1);
                    chatEnabled = !(temp[0] == 0);
                    SB_DLog.secretD("LiveViewer", "chat available" + " : " + (chatEnabled ? "yes" : "no"));
                    byte[] temp2 = new byte[1];
                    System.arraycopy(chatRoomInfo.buffer, 309, temp2, 0, 1);
                    readyToOnAir = !(temp2[0] != 0);
                    SB_DLog.secretD("LiveViewer", "bReadyToOnAir" + "  : " + (!readyToOnAir ? "no" : "yes"));
                    setupOnAirView();

                    ByteArrayOutputStream requestAddressPacket = new ByteArrayOutputStream();
                    // The address request carries the broadcast code from ViewerInfo together with
                    // the user identity.
                    DataOutputStream requestAddressData = packetWriter.writeSyncPacket(requestAddressPacket, viewerInfo.broadCode, userNick, loginCodec.userId, userNickBytes, protocolVersion);

                    os.write(requestAddressPacket.toByteArray());

                    requestAddressData.flush();
                    requestAddressData.close();

                    type = 0;
                    dataLength = 0;
                    // Up to three packets are read: each non-matching packet's body is skipped at
                    // the top of the next pass, and a fourth read throws even if it carries the
                    // code. E.g. replies A, B, 20202 succeed; A, B, C, 20202 fail.
                    int over = 3;
                    while (type != 20202) {// 방송주소 수신 전문을 기다림

                        PermissionUtil.skipBytes(bufferedStream, dataLength);

                        eliveHeader = PermissionUtil.readBytes(bufferedStream, packetLayout.headerLength);

                        if (eliveHeader == null) {
                            throw new Exception("readToByte return null");
                        }

                        packetSize = packetCodec.readPacketSize(eliveHeader);
                        dataLength = packetSize - packetLayout.headerLength;
                        if (dataLength < 0) {
                            throw new Exception("invalid packet size");
                        }

                        type = packetCodec.readResultCode(eliveHeader);
                        SB_DLog.secretD("LiveViewer", "bodyType : " + Integer.toString(type));
                        if (over > 0) {
                            over--;
                        } else if (over == 0) {
                            throw new Exception("방송주소 수신 실패.");
                        }
                    }
                    // fetch media address
                    bodyBytes = PermissionUtil.readBytes(bufferedStream, dataLength);

                    if (bodyBytes == null) {
                        throw new Exception("readToByte return null");
                    }

                    // Only the first codeBlockLength bytes describe the media server;
                    // parseRoomInfo fills roomName and roomId, which connectViewer uses as the
                    // media host and port.
                    byte[] param1 = ByteUtils.copyRange(bodyBytes, 0, packetLayout.codeBlockLength);
                    mediaServerInfo.parseRoomInfo(param1);
                    // Run on success, as startThreads also does before the threads start.
                    ConnectTaskManager.reset();
                    return true;
                } else {
                    failChatEntry(type);
                }
            } else {
                failChatEntry(packetCodec.readResultCode(eliveHeader));
            }
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            showErrorAndReconnect("채팅 서버 접속에 실패했습니다\n(시간 초과)");

        } catch (SocketException e) {
            e.printStackTrace();
            String msg = e.getMessage();
            if (msg.contains("ECONNREFUSED")) {
                msg = "채팅 서버 접속에 실패했습니다\n(connection refused)";
            } else {
                msg = msg.substring(Math.max(0, msg.length() - 30));
            }
            showErrorAndReconnect(msg);
        } catch (Exception e) {
            e.printStackTrace();

            showErrorAndReconnect(e.getMessage());
        }
        return false;
    }

    /** A chat login or room entry reply of no known code: reported and closed as a refusal is. */
    public final void failChatEntry(int type) {
        loadingDialog.dismiss();
        if (!disconnecting) {
            new SafeDelayDialogHelper().showMessageDialog(activity, LiveChatViewer.this, "접속 실패 (" + type + ")");
            closeViewer();
        }
    }

    /**
     * Asks the login server, over a short-lived socket, for the chat server address, session bytes
     * and room block, then returns connectToChat's result. Code 20054 and unknown codes show a
     * message and close the viewer; I/O errors go to showErrorAndReconnect; these paths return
     * false.
     */
    public final boolean connectToLogin() {
        try (Socket loginSocket = new Socket()) {
            InetSocketAddress loginSocketAddress = new InetSocketAddress(serverInfo.serverAddress, serverInfo.serverPort);
            loginSocket.setSoTimeout(10000);// 10sec
            loginSocket.connect(loginSocketAddress, 10000);// 10sec

            if (serverInfo.debugEnabled) {
                SB_DLog.secretD("LiveViewer", "connect socket : LoginD(" + serverInfo.serverAddress + ":" + serverInfo.serverPort + ")");
            }

            SB_DLog.debugD("LiveViewer", "loginD_Request : " + viewerInfo.broadCode + "/" + viewerInfo.userId + "/" + viewerInfo.siteNo);

            ByteArrayOutputStream loginPacket = new ByteArrayOutputStream();
            DataOutputStream outgoingData = packetWriter.writeLoginPacket(loginPacket, viewerInfo.broadCode, userNick, viewerInfo.userId, loginNick, protocolVersion, viewerInfo.siteNo, viewerInfo.authPassword);

            OutputStream os = loginSocket.getOutputStream();
            os.write(loginPacket.toByteArray());
            outgoingData.flush();
            outgoingData.close();

            InputStream streamIn = loginSocket.getInputStream();
            BufferedInputStream bufferedStream = new BufferedInputStream(streamIn);
            // read LOGIN reply header
            byte[] eliveHeader;
            eliveHeader = PermissionUtil.readBytes(bufferedStream, packetLayout.headerLength);

            if (eliveHeader == null) {
                throw new Exception("readToByte return null");
            }

            int packetSize = packetCodec.readPacketSize(eliveHeader);
            int dataLength = packetSize - packetLayout.headerLength;
            if (dataLength < 0) {
                throw new Exception("invalid packet size");
            }
            int type = packetCodec.readResultCode(eliveHeader);
            byte[] bodyBytes = PermissionUtil.readBytes(bufferedStream, dataLength);

            if (bodyBytes == null) {
                throw new Exception("readToByte return null");
            }

            SB_DLog.secretD("LiveViewer", "LoginD BodyType : " + type);

            // Closed before connectToChat so the login connection is not held during the chat
            // exchanges; the try-with-resources close at the end then repeats it.
            loginSocket.close();
            if (type == 90030) {
                SB_DLog.secretD("success", "connected to login D");
                // The body is read as three consecutive blocks starting at 0, tailLength and
                // tailLength + nameBlockLength: chat server address, session bytes and room block.
                byte[] param1 = ByteUtils.copyRange(bodyBytes, 0, packetLayout.tailLength);
                byte[] param2 = ByteUtils.copyRange(bodyBytes, packetLayout.tailLength, packetLayout.nameBlockLength);
                byte[] param3 = ByteUtils.copyRange(bodyBytes, packetLayout.tailLength + packetLayout.nameBlockLength, packetLayout.bodyLength);

                chatServer.parseAddress(param1);
                loginCodec.sessionBytes = param2;
                chatRoomInfo.buffer = param3;
                // User id and nickname are both decoded from the session bytes; the nickname
                // bytes, not loginNick, are what later packets carry.
                loginCodec.decodeUserId(loginCodec.sessionBytes);
                loginCodec.decodeUserNick(loginCodec.sessionBytes);
                SB_DLog.secretD("LiveViewer", "LoginD userId : " + loginCodec.userId);
                SB_DLog.secretD("LiveViewer", "LoginD inputed UserNick : " + loginNick);
                SB_DLog.secretD("LiveViewer", "LoginD returned UserNick : " + new String(loginCodec.userNickBytes));

                userNickBytes = loginCodec.userNickBytes;

                return connectToChat();

            } else if (type == 20054) {
                String msg = textDecoder.readName(bodyBytes);

                loadingDialog.dismiss();
                if (!disconnecting) {
                    // A refusal whose text mentions authentication, server and problem is replaced
                    // by a preset message asking the user to reconnect or contact support.
                    if (msg.contains("인증") && msg.contains("서버") && msg.contains("문제")) {
                        msg = "인증 서버에 문제가 있습니다. 다시 접속해주세요.\n계속 문제가 발생할 경우 고객센터로 문의해주세요.";
                    }
                    SafeDelayDialogHelper dialogHelper = new SafeDelayDialogHelper();
                    dialogHelper.showMessageDialog(activity, LiveChatViewer.this, msg.trim());
                    closeViewer();
                }
            } else {

                SB_DLog.secretD("login d", "login failed " + type);
                loadingDialog.dismiss();
                if (!disconnecting) {
                    SafeDelayDialogHelper dialogHelper = new SafeDelayDialogHelper();
                    dialogHelper.showMessageDialog(activity, LiveChatViewer.this, "접속 실패 (" + type + ")");
                    closeViewer();
                }
            }
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            showErrorAndReconnect("로그인 서버 접속에 실패했습니다\n(시간 초과)");
        } catch (SocketException e) {
            e.printStackTrace();
            String msg = e.getMessage();
            if (msg.contains("ECONNREFUSED")) {
                msg = "로그인 서버 접속에 실패했습니다\n(connection refused)";
            } else {
                msg = msg.substring(Math.max(0, msg.length() - 30));
            }
            showErrorAndReconnect(msg);
        } catch (Exception e) {
            e.printStackTrace();
            showErrorAndReconnect(e.getMessage());
        }
        return false;
    }





    /**
     * Does nothing unless ViewerInfo enables auto-hide. The countdown ticks each second with no
     * work; on finish it hides the top panel unless the chat panel is open, and a
     * NullPointerException there is printed and dropped.
     */
    public final void startAutoHideTimer() {
        if (!viewerInfo.useAutoHideChatPanel) {
            return;
        }
        autoHideTimer = new CountDownTimer(10000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                try {

                    if (!chatPanelOpen.get()) {
                        View topPanel = rootLayout.findViewById(viewerData.resid_llTopPanel);
                        topPanel.setVisibility(View.GONE);
                    }

                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        };

        autoHideTimer.start();
    }

    /**
     * Sets the chat container to the root height less the top panel's, e.g. 1920 - 160 = 1760 px,
     * with a more opaque grey background; skipped while the root has no height yet.
     */
    public final void expandChatView() {
        int screenHeight = rootLayout.getHeight();
        if (screenHeight == 0) {
            SB_DLog.secretE("LiveViewer", "expand  MiniChatView Height  " + screenHeight + " ... skip startViewer");
            return;
        } // 아직 크기가 정해지지 않아서 높이값이 0으로 나옴

        View topPanel = rootLayout.findViewById(viewerData.resid_llTopPanel);
        View chatContainer = rootLayout.findViewById(viewerData.resid_vChatContainer);
        ViewGroup.LayoutParams chatContainerParams = chatContainer.getLayoutParams();
        chatContainerParams.height = screenHeight - topPanel.getHeight();
        chatContainer.setLayoutParams(chatContainerParams);
        chatContainer.setBackgroundColor(Color.parseColor("#ED888888"));
        SB_DLog.secretE("LiveViewer", "expand MiniChatView Height :  " + screenHeight + " / vTopPanelH : " + topPanel.getHeight());
    }

    /**
     * Downloads the broadcast's chat log over HTTP, sized by Content-Length, cuts it into
     * packetLength records, turns each into a ViewerRow, and attaches the adapter on the UI
     * thread. A missing or bad Content-Length returns early, a missing file shows a toast, and
     * other I/O and state errors are logged only when debugging is on.
     */
    public final void loadChatHistory() {
        try {
            String url = serverInfo.chatHistoryFormat + viewerInfo.broadCode + ".log";

            if (serverInfo.debugEnabled) {
                SB_DLog.secretD("chat history url", url);
            }

            URL oURL = new URL(url);
            HttpURLConnection urlConnection = (HttpURLConnection) oURL.openConnection();
            urlConnection.setConnectTimeout(5000);// 5초 접속대기
            urlConnection.setReadTimeout(3000);// 3초 반응대기
            urlConnection.setDoOutput(false);

            // Reading a header field makes HttpURLConnection connect, so the timeouts above have
            // to be set before this line.
            String sContentLen = urlConnection.getHeaderField("Content-Length");
            if (sContentLen == null) {
                SB_DLog.debugW("LiveViewer", "not exist chatHistory file");
                urlConnection.disconnect();
                return;
            }
            int nLen;
            try {
                nLen = Integer.parseInt(sContentLen.trim());
            } catch (NumberFormatException e) {
                nLen = -1;
            }
            // An unparsable length becomes -1 and is rejected along with negatives; zero passes,
            // gives an empty buffer and ends with the blank row added below.
            if (nLen < 0) {
                SB_DLog.debugW("LiveViewer", "invalid chatHistory length");
                urlConnection.disconnect();
                return;
            }
            InputStream is = urlConnection.getInputStream();

            byte[] respone = new byte[nLen];

            packetParser.getPacketSize();
            byte[] eliveHeader;

            // One record-sized array serves as the read chunk here and as the record being parsed
            // in the loop below.
            eliveHeader = new byte[packetLayout.packetLength];
            int nOffet = 0;
            int tries = 3;
            while (true) {
                try {
                    int nRead;
                    // Copies each chunk without running past Content-Length: with 1000 bytes
                    // expected, 980 already copied and 64 read, only 20 are copied and the loop
                    // stops.
                    while (nOffet < respone.length && (nRead = is.read(eliveHeader)) > 0) {
                        int nCopy = Math.min(nRead, respone.length - nOffet);
                        System.arraycopy(eliveHeader, 0, respone, nOffet, nCopy);
                        nOffet += nCopy;
                    }
                    break;
                } catch (IOException e) {
                    // a failed read is retried twice, then the history is given up
                    e.printStackTrace();
                    if (--tries == 0) {
                        urlConnection.disconnect();
                        throw e;
                    }
                }
            }

            ByteArrayInputStream bis = new ByteArrayInputStream(respone);
            SB_DLog.secretD("chat packet", "chat packet size : " + respone.length);

            while (true) {
                try {
                    // Each read into the record array yields one chat row, with its fields pulled
                    // out by MediaDataParser.
                    while (bis.read(eliveHeader) > 0) {

                        String chat = packetParser.getChatText(eliveHeader);
                        String name = packetParser.getUserName(eliveHeader);
                        String timeStr = packetParser.getTimeContent(eliveHeader);
                        packetParser.getNick(eliveHeader);
                        packetParser.isHidden(eliveHeader);
                        int color = packetParser.parseArgb(eliveHeader, 0);
                        // Black is mapped to white, the same as in the live chat path.
                        if (color == Color.BLACK) {
                            color = Color.WHITE;
                        }

                        boolean bMaster2 = packetParser.hasFlagAt(eliveHeader, 0);

                        // The literal name PANEL_NOTICE_MESSAGE is replaced by the label from
                        // ViewerCustomData.
                        if (name.equals("PANEL_NOTICE_MESSAGE")) {
                            name = viewerData.panel_notice_message;
                        }

                        ViewerRow messageObject = new ViewerRow(timeStr, name, chat, color, bMaster2);

                        // Runs on the init thread: rows go into the list before the UI thread
                        // attaches the adapter below.
                        chatMessages.add(messageObject);
                    }
                    break;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            bis.close();
            is.close();
            urlConnection.disconnect();

            // An empty history still gets one blank row, so the list has a row to select when the
            // adapter is attached.
            if (chatMessages.size() < 1) {
                ViewerRow blankMessage = new ViewerRow(" ", " ", " ", Color.WHITE, false);
                chatMessages.add(blankMessage);
            }


            activity.runOnUiThread(new Runnable() {
                public void run() {
                    // Reuses the adapter made in connectViewer; a new one is made only if closing
                    // has dropped it.
                    if (chatAdapter == null) {
                        chatAdapter = new ChatListAdapter(activity, chatMessages, viewerData.chatListAdapterCustomData);
                    }
                    chatListView.setAdapter(chatAdapter);
                    chatListView.setSelection(chatAdapter.getCount() - 1);
                }
            });

        } catch (FileNotFoundException e) {

            String msg = e.getMessage();

            if (serverInfo.debugEnabled) {
                SB_DLog.secretD("LiveViewer", "getHistory file not found- " + msg);
            }

            activity.runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(activity, "채팅 히스토리 파일이 없습니다.", Toast.LENGTH_SHORT).show();
                }
            });

        } catch (IOException e) {
            String msg = e.getMessage();


            if (serverInfo.debugEnabled) {
                SB_DLog.secretD("LiveViewer", "getHistory Error- " + msg);
            }


        } catch (IllegalStateException e) {
            String msg = e.getMessage();

            if (serverInfo.debugEnabled) {
                SB_DLog.secretD("LiveViewer", "getHistory Error- " + msg);
            }

        }
    }

    /**
     * Builds the SingleShotGate callback: onCancel closes the media socket, and onReady schedules
     * a media reconnect three seconds later on the main looper, skipped once activity has been
     * cleared.
     */
    public SingleShotGate.GateCallback createPhoneCallListener() {
        SingleShotGate.GateCallback pcListener = new SingleShotGate.GateCallback() {

            @Override
            public void onCancel() {
                closeMediaSocket();
            }

            @Override
            public void onReady() {
                if (activity != null) {
                    Handler mHandler = new Handler(activity.getMainLooper());
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            SB_DLog.secretE("TAG", "onPhoneCallResume : TryConnectSocket called");
                            ConnectTaskManager.tryConnect(activity, "TRY_CONNECT_MEDIA", mediaConnector, "미디어 서버에 재접속 시도 중입니다");
                        }
                    }, 3000);
                } else {
                    SB_DLog.secretE("TAG", "onPhoneCallResume : act is null. not called");
                }
            }

        };
        return pcListener;
    }

    /**
     * With readyToOnAir set, delegates to setupOnAirImage; otherwise, on the next layout of the
     * video frame, hides the placeholder and shows the emptied broadcast image view. The listener
     * removes itself on its first call, and requestLayout is posted to the UI thread to bring that
     * layout about.
     */
    public final void setupOnAirView() {
        if (readyToOnAir) {
            setupOnAirImage();

        } else {
            final FrameLayout frameLayout = (FrameLayout) rootLayout.findViewById(viewerData.resid_flImageViewFrameLayout);

            ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    // removeOnGlobalLayoutListener exists from API 16; older devices need the
                    // deprecated name.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        frameLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        frameLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                    onAirImageView = (ImageView) rootLayout.findViewById(viewerData.resid_ivOnAirImageView);
                    if (onAirImageView != null) {
                        onAirImageView.setVisibility(View.GONE);
                    }

                    broadScreenView = (ImageView) rootLayout.findViewById(viewerData.resid_ivBroadScreen);
                    if (broadScreenView != null) {
                        broadScreenView.setImageResource(0);
                        broadScreenView.setVisibility(View.VISIBLE);
                    }

                }
            };
            frameLayout.getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener);

            Runnable refreshView = new Runnable() {
                public void run() {
                    frameLayout.requestLayout();
                }
            };

            activity.runOnUiThread(refreshView);
        }
    }

    /**
     * Runs ChatPanelLayoutTask through the root view's message queue rather than directly.
     */
    public final void postInitChatView() {
        rootLayout.post(new ChatPanelLayoutTask(this));
    }

    /**
     * On the next layout of the video frame, hides the broadcast view and shows a placeholder
     * bitmap in the on-air view, fitted with a matrix. The bitmap is rebuilt only when missing or
     * when its width differs from the root's, and the old one is recycled after the new one is
     * set.
     */
    public final void setupOnAirImage() {
        final FrameLayout frameLayout = (FrameLayout) rootLayout.findViewById(viewerData.resid_flImageViewFrameLayout);

        ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    frameLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    frameLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                broadScreenView = (ImageView) rootLayout.findViewById(viewerData.resid_ivBroadScreen);
                if (broadScreenView != null) {
                    broadScreenView.setImageResource(0);
                    broadScreenView.setVisibility(View.INVISIBLE);
                }

                onAirImageView = (ImageView) rootLayout.findViewById(viewerData.resid_ivOnAirImageView);

                if (onAirImageView != null) {

                    onAirImageView.setVisibility(View.VISIBLE);
                    onAirImageView.setScaleType(ImageView.ScaleType.MATRIX);

                    boolean rebuild = false;

                    if (onAirBitmap == null || onAirBitmap.getWidth() != rootLayout.getWidth()) {
                        rebuild = true;
                    }

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    if (rebuild) {

                        Bitmap preOnAir = onAirBitmap;

                        if (viewerData.useOnAirImage) {
                            // Decoding a resource fills options.outWidth and outHeight with the
                            // image size, which the matrix step uses as its target.
                            onAirBitmap = BitmapFactory.decodeResource(activity.getResources(), viewerData.resid_drwPrepareToOnAir, options);
                        } else {
                            // Without an image, text is drawn instead: options carries 400 and 60,
                            // used here as the canvas height and the base text size, with the
                            // canvas as wide as the root.
                            options.outWidth = 400;
                            options.outHeight = 60;
                            int width = options.outWidth;
                            int height = options.outHeight;
                            String text = viewerData.prepareToOnAir;

                            int destWidth = rootLayout.getWidth();// destWidth 은 group 속의 한줄을 위함

                            Bitmap newBitmap = Bitmap.createBitmap(destWidth, width, Bitmap.Config.RGB_565);

                            newBitmap.eraseColor(Color.WHITE);
                            Canvas canvas = new Canvas(newBitmap);
                            Paint paint = new Paint();
                            float density = 1;
                            int orientation = activity.getResources().getConfiguration().orientation;

                            // Text scales with screen width against 1920 in landscape or 1080 in
                            // portrait; a 1080-wide portrait root gives density 1 and 60 px text,
                            // a 540-wide one 0.5 and 30 px.
                            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                density = (float) destWidth / (float) 1920;
                            } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                                density = (float) destWidth / (float) 1080;
                            }

                            paint.setTextSize(height * density);
                            paint.setColor(Color.BLACK);
                            paint.setTextAlign(Paint.Align.CENTER);

                            // Lines are centred on the canvas middle: the first baseline moves
                            // half a line up per extra line. With density 1 and two lines it is
                            // 200 - 30 = 170, then 230.
                            float baseY = (width / 2.000f) - ((height * density / 2.000f) * (text.split("\n").length - 1));

                            for (String s : text.split("\n")) {

                                canvas.drawText(s, destWidth / 2.000f, baseY, paint);

                                baseY += (height * density);
                            }

                            onAirBitmap = newBitmap;

                        }

                        onAirImageView.setImageBitmap(onAirBitmap);
                        if (preOnAir != null) {
                            preOnAir.recycle();
                        }
                    } else {
                        // Reuse path: the target size is the kept bitmap's size.
                        options.outWidth = onAirBitmap.getWidth();
                        options.outHeight = onAirBitmap.getHeight();
                    }


                    float[] mat = new float[9];
                    Matrix imgMatrix = onAirImageView.getImageMatrix();

                    imgMatrix.getValues(mat);

                    float frameWidth = onAirImageView.getWidth();
                    float targetWidth = options.outWidth;
                    float frameHeight = onAirImageView.getHeight();
                    float targetHeight = options.outHeight;
                    float zoomWidth = frameWidth / targetWidth;
                    float zoomHeight = frameHeight / targetHeight;
                    // The smaller zoom fits the whole image. A 1080 x 608 view and a 400 x 60
                    // target give zooms 2.7 and about 10.1, so 2.7; the X offset is 0 and the
                    // centred Y offset (608 - 162) / 2 = 223.
                    float scale = (zoomWidth < zoomHeight) ? zoomWidth : zoomHeight;

                    mat[Matrix.MSCALE_Y] = scale;
                    mat[Matrix.MSCALE_X] = scale;

                    mat[Matrix.MTRANS_X] = (frameWidth - (targetWidth * scale)) / 2.0f;// Left

                    // Any other alignment keeps the Y translation already in the current matrix.
                    if (screenAlign == ScreenMatrixContoller.ALIGN.CENTER) {
                        mat[Matrix.MTRANS_Y] = (frameHeight - (targetHeight * scale)) / 2.0f;// Top
                    } else if (screenAlign == ScreenMatrixContoller.ALIGN.TOP) {
                        mat[Matrix.MTRANS_Y] = 0;
                    }
                    imgMatrix.setValues(mat);
                    onAirImageView.setImageMatrix(imgMatrix);

                    onAirImageView.requestLayout();

                    SB_DLog.secretD("LiveViewer", "mat size: " + mat[Matrix.MPERSP_0] + " / " + mat[Matrix.MPERSP_1]);
                    SB_DLog.secretD("LiveViewer", "mat position: " + mat[Matrix.MTRANS_X] + " / " + mat[Matrix.MTRANS_Y]);
                    SB_DLog.secretD("LiveViewer", "mat scale: " + mat[Matrix.MSCALE_X] + " / " + mat[Matrix.MSCALE_Y]);
                }

                SB_DLog.secretD("LiveViewer", "GlobalLayout called");
            }
        };
        frameLayout.getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener);

        Runnable refreshView = new Runnable() {
            public void run() {
                frameLayout.requestLayout();
            }
        };

        activity.runOnUiThread(refreshView);
    }


    /**
     * Detaches from SingleShotGate and frees the decoder bitmap first; closeViewer runs only if
     * media is still marked connected, then the activity reference is dropped.
     */
    public void onDestroy() {

        SingleShotGate.getInstance().listener = null;
        screenDecoder.releaseBitmap();
        System.gc();

        if (mediaConnected.get()) {
            SB_DLog.debugE("LiveViewer", "onDestroy exception process");
            closeViewer();

        }
        activity = null;
    }

    @Override
    public void onCancel() {

    }

    /**
     * Setting disconnecting before closing keeps the error paths from offering a reconnect during
     * this shutdown.
     */
    @Override
    public void onStop() {
        disconnecting = true;
        closeViewer();
    }


    /**
     * Checks chat rights and length, then hands the message to ChatSendTask so the socket write
     * runs in the background. The limit is in EUC-KR bytes, 1 to 200: 200 Latin letters fit, while
     * 150 Hangul syllables give 300 bytes and are refused.
     */
    public final void sendChatMessage() {
        SB_DLog.debugD("button", "chat send button pressed");
        if (chatEnabled) {
            EditText edtMessage = (EditText) rootLayout.findViewById(viewerData.resid_edtMessage);
            String message = edtMessage.getText().toString();
            try {

                byte[] byteMessage = message.getBytes("euc-kr");

                if (byteMessage.length < 1) {
                    Toast.makeText(activity, "채팅창에 내용을 입력해 주세요", Toast.LENGTH_LONG).show();
                } else if (byteMessage.length > 200) {

                    Toast.makeText(activity, "영문 200글자 한글 100글자까지만 입력해주세요", Toast.LENGTH_LONG).show();
                } else {
                    new ChatSendTask(chatSocket, chatRoomInfo, userNick, loginCodec.userId, userNickBytes, protocolVersion).execute(message);
                    // The field is cleared once the task is queued, not when the send succeeds.
                    edtMessage.setText("");
                }

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else {
            // Without chat rights a notice dialog is built and shown on the UI thread.
            AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
            dialog.setTitle("알림").setMessage("채팅 권한이 없습니다.").setPositiveButton("확인", null);

            DialogShower dialogShower = new DialogShower(dialog);
            activity.runOnUiThread(dialogShower);
        }

    }

    /**
     * Called by the init thread once the media socket is connected and history is loaded. The
     * flags closeViewer cleared are set again before the three daemon threads start, so each finds
     * mediaRunning and mediaConnected set on its first check, and firstPacketPending is re-armed.
     */
    public final void startThreads() {

        ConnectTaskManager.reset();
        screenDecoder.resume();

        mediaPlayer.listener = soundListener;

        mediaPlayer.clearFlags();
        mediaPlayer.stopped = false;
        mediaConnected.set(true);
        mediaRunning = true;
        firstPacketPending = true;

        Thread chatListener = new ChatListenThread();
        chatListener.setDaemon(true);
        chatListener.start();

        Thread heartBeatThread = new MediaHeartbeatThread();
        heartBeatThread.setDaemon(true);
        heartBeatThread.start();

        Thread mediaListenThread = new MediaListenThread();
        mediaListenThread.setDaemon(true);
        mediaListenThread.start();
        loadingDialog.dismiss();
    }

    /**
     * Does nothing while disconnecting; otherwise closes the viewer, optionally alerts, and offers
     * Reconnect or Exit. Reconnect goes through PermissionCheckClickListener with an offline and
     * an online action; online on a mobile network first asks to accept data charges, then
     * connectViewer reuses the existing loading dialog.
     */
    public final void showErrorAndReconnect(String msg) {
        if (disconnecting) {
            return;
        } else {
            closeViewer();
        }
        if (notifyOnError) {
            Context ctx = activity;

            String appName = viewerData.appName;
            int icon = viewerData.resid_icon;
            int lollipopIcon = viewerData.resid_lollipopIcon;

            NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationCompat.Builder mBuilder =

                    new NotificationCompat.Builder(ctx).
                            setTicker(msg).setContentTitle(appName).setContentText(msg).setColor(Color.RED).setAutoCancel(true);
            // From API 18 the small icon uses the lollipop resource; both branches use resid_icon
            // as the large icon.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                mBuilder.setSmallIcon(lollipopIcon);
                Bitmap bitmap = BitmapFactory.decodeResource(ctx.getResources(), icon);
                mBuilder.setLargeIcon(bitmap);

            } else {
                mBuilder.setSmallIcon(icon);
                Bitmap bitmap = BitmapFactory.decodeResource(ctx.getResources(), icon);
                mBuilder.setLargeIcon(bitmap);
            }

            Intent mainIntent = new Intent(ctx, ViewerActivity.class);
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Request code 10 and notification id 10 reuse one slot, so a later error replaces the
            // earlier notification and its intent.
            PendingIntent pendingIntent = PendingIntent.getActivity(ctx, 10, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(pendingIntent);
            mBuilder.setFullScreenIntent(pendingIntent, true);

            notificationManager.notify(10, mBuilder.build());

            RingtoneManager.getRingtone(ctx, RingtoneManager.getActualDefaultRingtoneUri(ctx, RingtoneManager.TYPE_NOTIFICATION)).play();

            Vibrator vi = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
            vi.vibrate(300);
        }
        SafeDelayDialogHelper dialogHelper = new SafeDelayDialogHelper();
        Activity act = activity;
        Runnable onOnline = new Runnable() {
            @Override
            public void run() {

                if (PermissionUtil.isOnMobileNetwork(activity)) {
                    SafeDelayDialogHelper dialogHelper = new SafeDelayDialogHelper();
                    Activity currentActivity = activity;
                    Runnable pReconnectViewerTask = new Runnable() {
                        public void run() {
                            connectViewer(loadingDialog);
                        }
                    };
                    dialogHelper.context = currentActivity;
                    dialogHelper.controller = LiveChatViewer.this;
                    dialogHelper.dialogBuilder = new android.app.AlertDialog.Builder(dialogHelper.context);
                    dialogHelper.dialogBuilder.setIcon(android.R.drawable.ic_dialog_alert).setTitle("알림")
                            .setMessage("모바일 데이터로 시청하실 경우 데이터 요금이 부과될 수 있습니다.\n연결하시겠습니까?")
                            .setPositiveButton("확인", new RunnableOnClickListener(dialogHelper, pReconnectViewerTask))
                            .setNegativeButton("취소", new ConfirmStopSecondListener(dialogHelper)).setCancelable(false);
                    currentActivity.runOnUiThread(new DelayedDialogShowRunnable(dialogHelper));

                } else {
                    connectViewer(loadingDialog);
                }
            }
        };

        Runnable onOffline = new Runnable() {
            @Override
            public void run() {
                SafeDelayDialogHelper dialogHelper = new SafeDelayDialogHelper();
                dialogHelper.showMessageDialog(activity, LiveChatViewer.this, "네트워크에 연결 할 수 없습니다");
            }
        };

        dialogHelper.context = act;
        dialogHelper.controller = this;
        dialogHelper.dialogBuilder = new android.app.AlertDialog.Builder(dialogHelper.context);
        dialogHelper.dialogBuilder.setIcon(android.R.drawable.ic_dialog_alert).setTitle("알림").setMessage(msg)
                .setPositiveButton("재접속", new PermissionCheckClickListener(dialogHelper, act, onOffline, onOnline))
                .setNegativeButton("종료", new ConfirmStopListener(dialogHelper)).setCancelable(false);
        act.runOnUiThread(new DialogShowRunnable(dialogHelper));
    }

    /**
     * Leaves expanded chat: shows the chat button again, re-hides the container if the user had
     * hidden it, restarts auto-hide and posts ChatPanelLayoutTask to return the container to its
     * reduced height.
     */
    public final void restoreChatPanel() {
        chatPanelOpen.set(false);

        rootLayout.findViewById(viewerData.resid_btnChatVisible).setVisibility(View.VISIBLE);
        if (chatContainerHidden) {
            View vChatContainer = rootLayout.findViewById(viewerData.resid_vChatContainer);
            vChatContainer.setVisibility(View.INVISIBLE);
            ((ImageButton) rootLayout.findViewById(viewerData.resid_btnChatVisible)).setImageResource(R.drawable.btn_visiblechat);
            vChatContainer.requestLayout();

        }
        startAutoHideTimer();

        rootLayout.post(new ChatPanelLayoutTask(this));

    }

    /**
     * Posts the refresh to the UI thread, so the chat reader and other background callers can use
     * it.
     */
    public final void notifyChatListUpdated() {
        activity.runOnUiThread(new ChatListRefreshTask(this));
    }

    /**
     * Shows the loading dialog, resets per-session state, finds the views and installs listeners,
     * creates the player if absent and a new ScreenDecoder, then starts the init thread and
     * returns at once. Cancelling the loading dialog asks whether to stop.
     */
    public void connectViewer(ProgressDialog progress) {

        SB_DLog.debugD("LiveViewer", "initLiveViewerAndConnectTOLoginD");

        // connected is set at the end of this method, before the init thread completes, so a
        // second call while connecting also stops here.
        if (connected) {
            SB_DLog.debugE("LiveViewer", "liveViewer is already connected to server. skip function call");
            return;
        }

        // Starts in the placeholder state until room entry reads the real one.
        readyToOnAir = true;
        disconnecting = false;
        chatContainerHidden = false;

        loadingDialog = progress;
        loadingDialog.setMessage("방송에 접속하는 중입니다...");

        loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (activity != null) {
                    SafeDelayDialogHelper dialogHelper = new SafeDelayDialogHelper();
                    dialogHelper.showStopDialog(activity, LiveChatViewer.this);
                }
            }
        });

        loadingDialog.show();

        chatMessages = new ArrayList<ViewerRow>();
        broadScreenView = (ImageView) rootLayout.findViewById(viewerData.resid_ivBroadScreen);
        screenMatrix = new ScreenMatrixContoller(broadScreenView);
        screenMatrix.setAlign(screenAlign);
        FrameLayout screenFrame = (FrameLayout) rootLayout.findViewById(viewerData.resid_flImageViewFrameLayout);
        screenFrame.getViewTreeObserver().addOnGlobalLayoutListener(new VideoLayoutListener(LiveChatViewer.this, screenFrame));

        serverInfo = ServerInfoManager.getInstance().serverInfo;

        ImageButton btnShowBigChat = (ImageButton) rootLayout.findViewById(viewerData.resid_btnShowBigChat);
        btnShowBigChat.setOnClickListener(new ModeToggleListener(LiveChatViewer.this, btnShowBigChat));

        ImageButton btnChatVisible = (ImageButton) rootLayout.findViewById(viewerData.resid_btnChatVisible);
        btnChatVisible.setOnClickListener(new ChatVisibilityListener(LiveChatViewer.this));

        ImageButton btnStartChat = (ImageButton) rootLayout.findViewById(viewerData.resid_btnSendMessage);
        btnStartChat.setOnClickListener(new ShowInputListener(LiveChatViewer.this));

        EditText edtMessage = (EditText) rootLayout.findViewById(viewerData.resid_edtMessage);
        edtMessage.setOnKeyListener(new EnterKeyListener(LiveChatViewer.this));

        final TextView tvRoomName = (TextView) rootLayout.findViewById(viewerData.resid_tvRoomName);


        tvRoomName.setText(viewerInfo.titleName);

        ViewTreeObserver vto = tvRoomName.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new RoomNameLayoutListener(LiveChatViewer.this, tvRoomName));

        chatListView = (ListView) rootLayout.findViewById(viewerData.resid_lvChatListView);

        chatAdapter = new ChatListAdapter(activity, chatMessages, viewerData.chatListAdapterCustomData);
        chatListView.setAdapter(chatAdapter);
        chatListView.setSelection(chatAdapter.getCount() - 1);

        final ListView listView = chatListView;
        listView.setOnScrollListener(new ListScrollListener(this));

        listView.setOnTouchListener(new VideoTouchListener(this));

        restoreChatPanel();
        View touchEventView = rootLayout.findViewById(viewerData.resid_touchEventView);
        touchEventView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                // A touch on the video toggles the top panel only when screenMatrix.onTouch
                // returns true and the chat panel is closed; otherwise the event passes on.
                if (screenMatrix.onTouch(v, event) && !chatPanelOpen.get()) {
                    togglePanel();
                    return true;
                } else {
                    return false;
                }
            }
        });


        mediaConnector = new MediaConnectionCallback(LiveChatViewer.this);
        chatConnector = new ChatConnectionCallback(LiveChatViewer.this);

        if (mediaPlayer == null) {
            mediaPlayer = new SoundPlayer();
            mediaPlayer.listener = soundListener;
        }

        LiveResourceListener decoderListener = new LiveResourceListener(LiveChatViewer.this);

        // A new decoder on each call; closeViewer released the previous one.
        screenDecoder = new ScreenDecoder();
        screenDecoder.listener = decoderListener;

        Thread initThread = new Thread(new Runnable() {
            @Override
            public void run() {
                String msg = "미디어 서버 접속에 실패했습니다";
                // This local shadows the field, which the caller's thread has already set.
                boolean connected = connectToLogin();

                if (connected) {

                    try {
                        // The media socket gets a 5 s connect and read timeout; the media reader
                        // treats a read timeout as a reason to reconnect.
                        mediaSocket = new Socket();
                        InetSocketAddress mediaSocketAddress = new InetSocketAddress(mediaServerInfo.roomName, mediaServerInfo.roomId);// room name => IP , roomID => portNumBer
                        mediaSocket.setSoTimeout(5000);
                        mediaSocket.connect(mediaSocketAddress, 5000);
                        loadChatHistory();
                        startThreads();

                    } catch (SocketTimeoutException e) {
                        e.printStackTrace();
                        showErrorAndReconnect("미디어 서버 접속에 실패했습니다");
                    } catch (IOException e) {
                        e.printStackTrace();
                        String emsg = e.getMessage();
                        // ECONNREFUSED maps to the general media failure text; other messages keep
                        // their last 30 characters.
                        if (emsg.contains("ECONNREFUSED")) {
                            emsg = msg;
                        } else {
                            emsg = emsg.substring(Math.max(0, emsg.length() - 30));
                        }
                        showErrorAndReconnect(emsg);
                    }
                }
            }
        });

        initThread.setDaemon(true);
        initThread.start();
        connected = true;
    }


    /**
     * True once media is marked disconnected and the decoder reports it is not busy, as after
     * closeViewer with decoding finished.
     */
    @Override
    public boolean isReady() {

        boolean retval = false;

        if (!mediaConnected.get() && !screenDecoder.busy.get()) {
            retval = true;
        }

        return retval;
    }

    /**
     * Non-positive sizes leave that dimension unchanged, so -1 keeps the width, as
     * ChatPanelLayoutTask uses it.
     */
    public final void setViewSize(View v, int width, int height) {
        ViewGroup.LayoutParams params = v.getLayoutParams();

        if (width > 0) {
            params.width = width;
        }

        if (height > 0) {
            params.height = height;
        }

        v.setLayoutParams(params);
    }

    /**
     * Notice rows have no time, a bracketed label and the staff flag set.
     */
    public void showNotice(String msg) {
        addChatMessage(new ViewerRow("", "[ 알림 ]", msg, messageColor, true));
    }

    /**
     * Called from the chat reader; when uiBusy is set the row waits in pendingMessages until
     * flushPendingMessages runs.
     */
    public final void addChatMessage(final ViewerRow message) {
        if (!uiBusy) {
            updatePending = true;
            // The chat thread calls this: the list behind the adapter changes on the UI thread only.
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    chatMessages.add(message);
                    new ChatListRefreshTask(LiveChatViewer.this).run();
                }
            });
        } else {
            pendingMessages.offer(message);
        }
    }

    /**
     * Runs the close callback, if any, then drops the activity reference.
     */
    @Override
    public void onDismissed() {
        Runnable callback = onCloseCallback;
        if (callback != null) {
            callback.run();
        }
        activity = null;
    }

    /**
     * Holds its own copies of the sockets and identity, so it works after the viewer's fields
     * change. In the background it sends the logout packet on the chat socket, waits 500 ms, then
     * closes the chat and media sockets; a failure in one step is logged and the next still runs.
     */
    public static class LogoutTask extends AsyncTask<Void, Void, Void> {

        public Socket chatSocket;
        public Socket mediaSocket;
        public byte[] userNickBytes;
        public String userNick;
        public String userId;
        public int protocolVersion;
        public MediaPacketWriter encoder;

        public LogoutTask(Socket socket, Socket mediaSocket, String userNick, String userId, byte[] userNickBytes, int protocolVersion) {
            encoder = new MediaPacketWriter();
            this.chatSocket = socket;
            this.mediaSocket = mediaSocket;
            this.userNick = userNick;
            this.userId = userId;
            this.userNickBytes = userNickBytes;
            this.protocolVersion = protocolVersion;
        }

        @Override
        public Void doInBackground(Void... params) {
            if (chatSocket != null) {

                try {
                    ByteArrayOutputStream requestLimitPacket = new ByteArrayOutputStream();
                    encoder.writeMediaPacket(requestLimitPacket, userNick, userId, userNickBytes, protocolVersion);

                    OutputStream os = chatSocket.getOutputStream();
                    os.write(requestLimitPacket.toByteArray());
                    requestLimitPacket.flush();
                    requestLimitPacket.close();
                    SB_DLog.debugD("SendLogoutPacketAndCloseSocketTask", "logout packet send");

                    // The pause leaves time for the packet to go out before the socket is closed.
                    PermissionUtil.sleepQuietly(500);

                } catch (Exception e) {
                    SB_DLog.secretE("SendLogoutPacketAndCloseSocketTask", "socketWrite part failed\n");
                    e.printStackTrace();
                }

                try {
                    chatSocket.close();
                    chatSocket = null;
                } catch (Exception e) {
                    SB_DLog.debugE("SendLogoutPacketAndCloseSocketTask", "chatSocket close failed\n");
                    e.printStackTrace();
                }
            }

            if (mediaSocket != null) {
                try {

                    mediaSocket.close();
                    mediaSocket = null;
                } catch (Exception e) {
                    SB_DLog.debugE("SendLogoutPacketAndCloseSocketTask", "mediaSocketCloseFailed\n");
                    e.printStackTrace();
                }
            }
            return null;
        }
    }

    /**
     * Reads framed media while mediaRunning: a 4-byte length, a 20-byte FrameHeader, then
     * header.size payload bytes routed to the screen decoder or the sound player. A null header or
     * payload read ends the thread; socket errors with known messages and timeouts start a media
     * reconnect and the loop carries on.
     */
    public class MediaListenThread extends Thread implements Runnable {
        public void run() {

            BufferedInputStream bis = null;
            try {
                bis = new BufferedInputStream(mediaSocket.getInputStream());
            } catch (IOException e1) {
                e1.printStackTrace();
            }

            mediaPacketReceived = true;

            // Gives a late player creation 300 ms; each voice packet still checks mediaPlayer for
            // null.
            if (mediaPlayer == null) {
                SB_DLog.debugW("LiveViewer", "wait player startViewer into mediaListen");
                PermissionUtil.sleepQuietly(300);
            }

            while (mediaRunning) {

                try {

                    int packetLen = 0;

                    // Discards 4-byte values until one lies in 1..3024000; the value only gates
                    // framing, as the payload size comes from the FrameHeader. A null read leaves
                    // this loop and the 20-byte read below decides whether to go on.
                    while (packetLen <= 0 || packetLen > 3024000) {

                        byte[] mHeader = PermissionUtil.readBytes(bis, 4);

                        if (mHeader == null) {
                            break;
                        }
                        packetLen = lengthParser.readInt(mHeader);
                    }
                    DataInputStream is = PermissionUtil.readDataInput(bis, 20);
                    byte[] eliveHeader;
                    if (is != null) {

                        FrameHeader header = new FrameHeader(is);

                        // Sizes outside 1..3023999 are skipped unread and the next frame is tried.
                        if (header.size > 0 && header.size < 3024000) {
                            eliveHeader = PermissionUtil.readBytes(bis, header.size);

                            if (eliveHeader == null) {
                                break;
                            }

                        } else {
                            PermissionUtil.skipBytes(bis, header.size);

                            continue;

                        }


                        switch (header.format) {

                            // Key frames, screen updates and split pieces go to the decoder's
                            // queue in arrival order; VOICE samples go to the player with the
                            // frame timestamp.
                            case KEYFRAME:
                            case SCREEN:
                            case SPLIT_DATA:
                                if (screenDecoder != null) {
                                    screenDecoder.enqueueFrame(header, eliveHeader);
                                }
                                break;
                            case VOICE:
                                if (mediaPlayer != null) {
                                    mediaPlayer.writeSamples(eliveHeader, header.timestamp, serverInfo.debugEnabled);
                                }
                                break;
                            default:
                                SB_DLog.secretD("LiveViewer", "dataFormat is not screenData : " + header.format);

                                break;
                        }

                    } else {
                        break;
                    }
                } catch (SocketException e) {
                    e.printStackTrace();

                    String msg = e.getMessage();
                    SB_DLog.debugW("LiveViewer", msg);
                    // Only these message fragments start a reconnect; any other socket error just
                    // runs the loop again.
                    if (msg.contains("EPIPE") || msg.contains("connection") || msg.contains("Broken pipe") || msg.contains("ETIMEDOUT") || msg.contains("ENETUNREACH") || msg.contains("SocketTimeoutException") || msg.contains("closed")) {
                        ConnectTaskManager.tryConnect(activity, "TRY_CONNECT_MEDIA", mediaConnector, "미디어 서버에 재접속 시도 중입니다");
                        SB_DLog.secretD("LiveViewer", "ListenForMedia thread SocketException");
                    }
                } catch (SocketTimeoutException e) {
                    e.printStackTrace();
                    ConnectTaskManager.tryConnect(activity, "TRY_CONNECT_MEDIA", mediaConnector, "미디어 서버에 재접속 시도 중입니다");

                    SB_DLog.secretD("LiveViewer", "ListenForMedia thread SocketTimeoutException");
                } catch (IOException e) {
                    SB_DLog.debugW("ListenForMedia", "ListenForMedia while loop io exception : " + e.getMessage());
                }
            }

            try {
                if (bis != null) {
                    bis.close();
                }
            } catch (IOException e1) {
                e1.printStackTrace();
            }

        }
    }

    /**
     * Sends a single zero byte on the media socket every 200 ms while mediaRunning and
     * mediaPacketReceived hold. Write failures with known messages or timeouts start a media
     * reconnect; other exceptions are printed and the loop goes on.
     */
    public class MediaHeartbeatThread extends Thread implements Runnable {
        public void run() {
            while (mediaRunning) {
                try {


                    if (mediaPacketReceived) {
                        ByteArrayOutputStream os = new ByteArrayOutputStream();
                        DataOutputStream out = new DataOutputStream(os);
                        int flag = 0;
                        out.write(flag);
                        mediaSocket.getOutputStream().write(os.toByteArray());


                    } else {
                        SB_DLog.secretD("MediaServerHearBeat", "MediaServerHeartBeat : a packet not received yet");

                    }
                    PermissionUtil.sleepQuietly(200);
                } catch (SocketException e) {
                    e.printStackTrace();
                    String msg = e.getMessage();
                    SB_DLog.debugW("MediaServerHearBeat", msg);
                    if (msg.contains("EPIPE") || msg.contains("connection") || msg.contains("Broken pipe") || msg.contains("ETIMEDOUT") || msg.contains("ENETUNREACH") || msg.contains("SocketTimeoutException") || msg.contains("closed")) {
                        ConnectTaskManager.tryConnect(activity, "TRY_CONNECT_MEDIA", mediaConnector, "미디어 서버에 재접속 시도 중입니다");
                        SB_DLog.secretD("MediaServerHearBeat", "MediaServerHeartBeat SocketException");
                    }
                } catch (SocketTimeoutException e) {
                    e.printStackTrace();
                    ConnectTaskManager.tryConnect(activity, "TRY_CONNECT_MEDIA", mediaConnector, "미디어 서버에 재접속 시도 중입니다");
                    SB_DLog.secretD("MediaServerHearBeat", "MediaServerHeartBeat SocketTimeoutException");
                } catch (Exception e) {
                    e.printStackTrace();

                }
            }
            SB_DLog.secretD("MediaServerHearBeat", "MediaServerHeartBeat thread end");
        }
    }

    /**
     * Reads chat packets while mediaConnected holds: header, body, then a switch on the header's
     * result code that updates the on-air state, closes on force-out, duplicate login or broadcast
     * end, answers heartbeats and adds chat and notice rows. Socket errors with known messages and
     * timeouts start a chat reconnect; any other exception, including a null read or bad size,
     * calls showErrorAndReconnect.
     */
    public class ChatListenThread extends Thread implements Runnable {
        public void run() {
            try {
                InputStream is = chatSocket.getInputStream();
                BufferedInputStream bis = new BufferedInputStream(is);
                while (mediaConnected.get()) {
                    byte[] eliveHeader = PermissionUtil.readBytes(bis, packetLayout.headerLength);
                    if (eliveHeader == null) {
                        throw new Exception("readToByte return null");
                    }
                    int packetSize = packetCodec.readPacketSize(eliveHeader);
                    int dataLength = packetSize - packetLayout.headerLength;
                    if (dataLength < 0) {
                        throw new Exception("invalid packet size");
                    }
                    int bodyType = packetCodec.readResultCode(eliveHeader);
                    SB_DLog.secretD("ListenForTraffic", "chatPacket bodyType: " + Integer.toString(bodyType));
                    byte[] bodyBytes = PermissionUtil.readBytes(bis, dataLength);
                    if (bodyBytes == null) {
                        throw new Exception("readToByte return null");
                    }

                    // The first packet of this session runs the caller's onStartCallback;
                    // startThreads re-arms the flag.
                    if (firstPacketPending) {
                        onStartCallback.run();
                        firstPacketPending = false;
                    }

                    switch (bodyType) {
                        case 20022:// 방송 중지
                            SB_DLog.secretD("ListenForTraffic", "Chat BROAD_PANEL_HIDE");
                            // The flag is set before setupOnAirView because it picks the branch:
                            // true shows the placeholder, false the broadcast view.
                            readyToOnAir = true;
                            setupOnAirView();
                            break;
                        case 20021:// 방송 시작
                            SB_DLog.secretD("ListenForTraffic", "Chat BROAD_PANEL_HIDE");
                            readyToOnAir = false;
                            setupOnAirView();
                            break;
                        case 20014:// 강제 퇴장  Force-out
                            // Closes first and then tells the user; nothing happens when already
                            // disconnecting.
                            if (!disconnecting) {
                                closeViewer();
                                new SafeDelayDialogHelper().showMessageDialog(activity, LiveChatViewer.this, "강제퇴장 당하였습니다.\n방이 새로 만들어질 때까지 입장하실 수 없습니다.");
                            }
                            break;
                        case 90101:// 다른 곳에서 같은 아이디로 로그인
                            if (!disconnecting) {
                                closeViewer();
                                new SafeDelayDialogHelper().showMessageDialog(activity, LiveChatViewer.this, "다른 곳에서 같은 아이디로 로그인 하였습니다.");
                            }
                            break;
                        case 91001:// heartBeat 수신
                            SB_DLog.secretD("ListenForTraffic", "heart beat received");
                            // The key in the heartbeat body is sent back in the control packet,
                            // written from this reader thread on the same socket.
                            sessionKey.setKey(ByteUtils.copyRange(bodyBytes, 0, packetLayout.typeLength));

                            ByteArrayOutputStream response = new ByteArrayOutputStream();
                            DataOutputStream out = controlPacketWriter.writeControlPacket(response, userNick, loginCodec.userId, userNickBytes, sessionKey.key, protocolVersion);

                            OutputStream os = chatSocket.getOutputStream();
                            os.write(response.toByteArray());
                            out.flush();
                            out.close();
                            break;
                        case 99000:// MASTER_DISCONNECT
                            SB_DLog.secretD("ListenForTraffic", Integer.toString(bodyType) + ": MASTER_DISCONNECT");

                            readyToOnAir = true;
                            // Unlike the start and stop codes, this calls setupOnAirImage
                            // directly.
                            setupOnAirImage();

                            break;
                        case 20202:// 방송 서버 주소가 변경되었습니다
                            // A changed media address goes through the error dialog, so a
                            // reconnect reruns the whole login sequence.
                            showErrorAndReconnect("방송 서버 주소가 변경되었습니다");
                            break;
                        case 20030:// 방송 종료
                            SB_DLog.secretD("ListenForTraffic", Integer.toString(bodyType) + ": CHAT_VOICE_MIC_OFF - broad finish");
                            if (!disconnecting) {
                                closeViewer();
                                new SafeDelayDialogHelper().showMessageDialog(activity, LiveChatViewer.this, "방송이 종료되었습니다.");
                            }
                            break;

                        case 20008:// 채팅메시지  SEND CHATTING RESPONSE
                            // Makes an adapter if closing dropped it; it is not attached to a list
                            // here.
                            if (chatAdapter == null) {
                                chatAdapter = new ChatListAdapter(activity, chatMessages, viewerData.chatListAdapterCustomData);
                            }
                            String message = packetParser.getChatContent(bodyBytes);
                            String time = packetParser.getTime(bodyBytes);
                            String nick = packetParser.getUserNick(bodyBytes);
                            boolean bMaster = packetParser.isMuted(bodyBytes);
                            int color = packetParser.readColor(bodyBytes);

                            if (color == Color.BLACK) {
                                color = Color.WHITE;
                            }

                            boolean bFromStaff = packetParser.isEnabled(bodyBytes);
                            SB_DLog.secretD("ListenForTraffic", "master : " + String.valueOf(bMaster) + " / time : " + time + " / nick : " + nick + " / message : " + message);

                            if (nick.equals("PANEL_NOTICE_MESSAGE")) {
                                nick = viewerData.panel_notice_message;
                            }

                            ViewerRow messageObject = new ViewerRow(time, nick, message, color, bFromStaff);
                            addChatMessage(messageObject);
                            break;
                        case 21012:// SET_CHAT_DISABLE 채팅 금지 세팅 수신 .

                            boolean success = false; // 유효성 검사의 성공여부.
                            String disabledUserId = null;
                            String disabledUserNickName = null;

                            // The body has to be exactly 136 bytes: a 4-byte key, a 64-byte user
                            // id at 4 and a 64-byte nickname at 68, with bytes 132 to 135 unread;
                            // any other length is logged as invalid.
                            if (bodyBytes != null && bodyBytes.length == 136) {
                                byte[] cSessionKey = new byte[4];
                                byte[] cUserId = new byte[64];
                                byte[] cUserNick = new byte[64];
                                System.arraycopy(bodyBytes, 0, cSessionKey, 0, 4);
                                System.arraycopy(bodyBytes, 4, cUserId, 0, 64);
                                System.arraycopy(bodyBytes, 68, cUserNick, 0, 64);

                                ByteCodec.decodeInt(cSessionKey);
                                disabledUserId = ByteCodec.decodeString(cUserId);
                                disabledUserNickName = ByteCodec.decodeString(cUserNick);
                                success = true;
                            }

                            if (success) {
                                // An empty user id applies to the whole room, a matching id to
                                // this user; any other id only posts a notice naming that user.
                                if (disabledUserId.isEmpty()) {
                                    showNotice("방 전체에 채팅이 금지 되었습니다");
                                    chatEnabled = false;
                                } else {
                                    if (disabledUserId.contentEquals(loginCodec.userId)) {
                                        showNotice("채팅이 금지 되었습니다");
                                        chatEnabled = false;
                                    } else {
                                        showNotice(disabledUserNickName + " 님의 채팅이 금지 되었습니다");
                                    }
                                }

                                SB_DLog.secretD("ListenForTraffic", "SET_CHAT_DISABLE - userId : " + disabledUserId);

                            } else {
                                SB_DLog.secretE("ListenForTraffic", "SET_CHAT_DISABLE - invalid body data");
                            }
                            break;
                        case 21011:// SET_CHAT_ENABLE 채팅 허용 세팅 수신
                            boolean success2 = false; // 유효성 검사의 성공여부.
                            String userId = null;
                            String userNickName = null;

                            if (bodyBytes != null && bodyBytes.length == 136) {
                                byte[] cSessionKey = new byte[4];
                                byte[] cUserId = new byte[64];
                                byte[] cUserNick = new byte[64];
                                System.arraycopy(bodyBytes, 0, cSessionKey, 0, 4);
                                System.arraycopy(bodyBytes, 4, cUserId, 0, 64);
                                System.arraycopy(bodyBytes, 68, cUserNick, 0, 64);

                                ByteCodec.decodeInt(cSessionKey);
                                userId = ByteCodec.decodeString(cUserId);
                                userNickName = ByteCodec.decodeString(cUserNick);
                                success2 = true;
                            }

                            if (success2) {
                                // Mirrors the disable case, setting chatEnabled to true for the
                                // room or for this user.
                                if (userId.isEmpty()) {
                                    showNotice("방 전체에 채팅이 허용 되었습니다");
                                    chatEnabled = true;
                                } else {
                                    if (userId.contentEquals(loginCodec.userId)) {
                                        showNotice("채팅이 허용 되었습니다");
                                        chatEnabled = true;
                                    } else {
                                        showNotice(userNickName + " 님의 채팅이 허용 되었습니다");
                                    }
                                }

                                SB_DLog.secretD("ListenForTraffic", "SET_CHAT_ENABLE - userId : " + userId);
                            } else {
                                SB_DLog.secretE("ListenForTraffic", "SET_CHAT_ENABLE - invalid body data");
                            }

                            break;
                        default:
                            SB_DLog.secretD("ListenForTraffic", "unknown packet received :" + Integer.toString(bodyType));
                            break;
                    }
                }
            } catch (SocketException e) {
                e.printStackTrace();
                String msg = e.getMessage();

                SB_DLog.debugW("ListenForTraffic", msg);
                if (msg.contains("EPIPE") || msg.contains("connection") || msg.contains("closed") || msg.contains("Broken pipe") || msg.contains("ETIMEDOUT") || msg.contains("ENETUNREACH") || msg.contains("SocketTimeoutException")) {
                    ConnectTaskManager.tryConnect(activity, "TRY_CONNECT_CHAT", chatConnector, null);
                }

            } catch (SocketTimeoutException e) {
                SB_DLog.debugW("ListenForTraffic", "socketTimeout");
                e.printStackTrace();
                ConnectTaskManager.tryConnect(activity, "TRY_CONNECT_CHAT", chatConnector, null);

            } catch (Exception e) {
                e.printStackTrace();
                showErrorAndReconnect("채팅 서버와 연결이 끊어졌습니다.");
            }
        }
    }

    /**
     * Sends one chat message in the background on the given socket; useColor stays false unless
     * set, which sends colour 0.
     */
    public static class ChatSendTask extends AsyncTask<String, Void, Void> {
        public boolean useColor = false;
        public int color;
        public PacketBuffer buffer;
        public Socket socket;
        public String userNick;
        public byte[] userNickBytes;
        public String userId;
        public int protocolVersion;
        public ChatPacketWriter writer;

        public ChatSendTask(Socket socket, PacketBuffer buffer, String userNick, String userId, byte[] userNickBytes, int protocolVersion) {
            this.writer = new ChatPacketWriter();
            this.socket = socket;
            this.buffer = buffer;
            this.userNick = userNick;
            this.userId = userId;
            this.userNickBytes = userNickBytes;
            this.protocolVersion = protocolVersion;
        }

        @Override
        public Void doInBackground(String... params) {
            String message = params[0];
            byte[] cRoomNumber = new byte[4];
            // The room number is the first four bytes of the room block read little-endian, e.g.
            // bytes 07 00 00 00 give 7.
            System.arraycopy(buffer.buffer, 0, cRoomNumber, 0, 4);
            ByteBuffer wrapped = ByteBuffer.wrap(cRoomNumber); // big-endian by default
            wrapped.order(ByteOrder.LITTLE_ENDIAN);
            int roomNumber = wrapped.getInt();
            int c = 0;
            if(useColor){
                c = color;
            }
            SB_DLog.debugD("sending chat", MathUtils.createBuilder("userNick : ").append(new String(userNickBytes)).append("room number : ").append(roomNumber).append(" message : ").append(message).append(" color: ").append((c)).toString());

            ByteArrayOutputStream os = null;
            try {
                os = new ByteArrayOutputStream();
                // Any failure, including a closed socket, is printed and dropped, and the user
                // sees no error.
                writer.writeChatPacket(os, roomNumber, protocolVersion, userNick, userId, userNickBytes, message, c, useColor);
                OutputStream socketOS = socket.getOutputStream();
                socketOS.write(os.toByteArray());
                os.flush();
                os.close();

                SB_DLog.secretD("chat packet size", "chat packet size : " + os.toByteArray().length);

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

    }
}
