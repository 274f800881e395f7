/*
 * Replays a broadcast: it fetches VOD file names, downloads the chosen file over FTP into external
 * storage and plays its screen, sound and chat packets. Once the file is local, initiatePlay
 * starts an IndexThread that scans it into frames and indexEntries and launches an
 * MP3DecoderWorkerThread feeding voice packets to the SoundPlayer. A NavigateTask seeks by
 * rebuilding chat and replaying screen frames from the last key frame before the target tick.
 * stopPlayback tears down on its own thread and runs its callback last, which orders playVod's
 * stop, reset and download. State lives in public fields shared by UI, worker and callback
 * threads.
 */
package app.vod.viewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import it.sauronsoftware.ftp4j.FTPClient;
import it.sauronsoftware.ftp4j.FTPDataTransferListener;
import it.sauronsoftware.ftp4j.FTPException;
import it.sauronsoftware.ftp4j.FTPIllegalReplyException;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;

import app.audio.player.SoundPlayer;
import app.live.model.ViewerRow;
import app.live.net.SafeDelayDialogHelper;
import app.live.net.SingleShotGate;
import app.live.net.ViewerHandler;
import app.live.net.ViewerHost;
import b.a.a.a.packet.codec.MediaDataHeader;
import screen.decode.FrameHeader;
import screen.decode.ScreenDecoder;
import kr.co.zalnevik.libanchorlive.ALiveBroadManager;
import kr.co.zalnevik.libanchorlive.R;
import kr.co.zalnevik.libanchorlive.chat.ChatListAdapter;
import kr.co.zalnevik.libanchorlive.screenCore.Defines;
import kr.co.zalnevik.libanchorlive.tcp.MediaData;
import kr.co.zalnevik.libanchorlive.utility.SB_DLog;
import kr.co.zalnevik.libanchorlive.utility.ScreenMatrixContoller;
import kr.co.zalnevik.libanchorlive.viewer.ServerInfo;
import kr.co.zalnevik.libanchorlive.viewer.ViewerCustomData;
import kr.co.zalnevik.libanchorlive.viewer.ViewerInfo;

public class VodViewer implements ViewerHost, SafeDelayDialogHelper.BroadcastController {

    // ── Views & Context ───────────────────────────────────────────────────────
    public Activity               activity;
    public ListView               chatList;
    public ChatListAdapter        chatAdapter;
    public ScreenDecoder          streamPlayer;

    public ArrayList<ViewerRow>   chatMessages;

    public ScreenMatrixContoller screenMatrix;
    /**
     * Packet index built by IndexThread in file order, with one entry per screen packet and one
     * per chat packet that yielded messages. NavigateTask walks it by tick to restore chat and
     * screen state.
     */
    public ArrayList<FrameEntry> frames                    = null;
    public boolean               restoring                 = false;
    public ViewerCustomData      customData;

    // ── Server / stream info ──────────────────────────────────────────────────
    public ServerInfo           serverInfo;
    public ViewerInfo           viewerInfo;
    public ViewGroup            rootView;
    /**
     * Holds the last timer created by startHideTimer. cancelHideTimer cancels it and sets it back
     * to null.
     */
    public CountDownTimer       hideTimer                  = null;

    // ── VOD/FTP file info ──────────────────────────────────────────────────────
    public String                          vodInfoUrl;
    public ProgressDialog                  loadingDialog;
    public ProgressDialog                  downloadDialog     = null;
    /**
     * A single client is reused across files. connectToFtp returns early while it is connected, so
     * the directory changes happen only on a fresh connection.
     */
    public FTPClient                       ftpClient          = new FTPClient();
    /**
     * The remote size, truncated to int. downloadVod compares it with the local file length to
     * decide whether the download can be skipped.
     */
    public int                             fileSize           = 0;
    public File                            localFile          = null;
    public String                          vodDate            = "";
    public String                          remoteName         = "";
    /**
     * Names returned by the VOD info lookup; currentIndex selects one. The same name serves both
     * as the remote FTP name and as the file name under external storage.
     */
    public ArrayList<String>               fileNames          = null;
    public int                             currentIndex       = 0;
    public boolean                         keepAspect         = true;
    public ScreenMatrixContoller.ALIGN align = ScreenMatrixContoller.ALIGN.CENTER;
    public ImageView                       broadScreenView    = null;

    // ── Playback state ────────────────────────────────────────────────────────
    public SoundPlayer                     audioPlayer  = null;
    public MP3DecoderWorkerThread          mp3Thread          = null;
    /**
     * One item for every ten voice packets, numbered 0, 1, 2 and so on, each holding that packet's
     * file offset and tick.
     */
    public ArrayList<PrioritizedItem>      indexEntries       = null;
    /** Set while a VOD file is being played. */
    public AtomicBoolean                   playing            = new AtomicBoolean(false);
    /**
     * Checked by the hide timer, which hides the panels only while this is false, and by playVod,
     * which shows the chat panel when it is true. showChatPanel clears it.
     */
    public AtomicBoolean                   panelHidden   = new AtomicBoolean(false);
    public boolean                         chatHidden         = false;
    public Runnable                        onStart;
    public Runnable                        onStop;
    /**
     * ViewerHandler bound to this viewer. downloadVod sends message 201 with the local path
     * through it, and it is given to every SoundPlayer.
     */
    public final Handler                   handler            = new ViewerHandler(this);
    /**
     * Holds every chat row parsed during the index scan, in file order; count is the number of
     * rows added. readIndex is reset to 0 before a seek reads rows back with nextMessage.
     */
    public VodChatMessageQueue             chatStore          = new VodChatMessageQueue();
    public boolean                         scrollToEnd        = true;
    /**
     * Counts voice packets during the index scan and is then divided by ten. The result is shown
     * as mm:ss and becomes the seek bar maximum.
     */
    public int                             totalSeconds       = 0;
    /**
     * After a seek, this is one past the last frame entry that was replayed.
     */
    public int                             frameIndex         = 0;
    /**
     * Set by playVod when switching files and cleared by IndexThread once the new file has been
     * indexed.
     */
    public boolean                         seeking            = false;
    public boolean                         ready      = true;
    public ImageView                       onAirView          = null;
    public Bitmap                          onAirBitmap        = null;
    /**
     * Reset to 1.0 by resetPlayback, together with the speed button label.
     */
    public float                           playSpeed          = 1.0f;
    public boolean                         paused             = false;
    public SeekBar                         seekBar            = null;
    public TextView                        playTimeView       = null;
    public TextView                        totalTimeView      = null;
    /**
     * True while an MP3DecoderWorkerThread is inside run. stopPlayback polls it so that teardown
     * waits for the thread to stop reading the file.
     */
    public AtomicBoolean                   mp3Running         = new AtomicBoolean(false);
    /**
     * The last nonzero packet timestamp seen by the index scan; packets stamped 0 take this tick
     * instead.
     */
    public int                             lastSoundTick      = 0;
    public int                             indexCount         = 0;
    /**
     * False while a NavigateTask runs. rejectIfBusy reads it so user actions can be refused during
     * a seek.
     */
    public boolean                         controlsEnabled    = true;
    public long                            lastTick           = 0L;
    public long                            tickLogInterval    = 10000L;
    public int                             seekProgress       = 0;
    public boolean                         chatScrolling      = false;
    public boolean                         chatScrollPending  = false;
    public AbsListView.OnScrollListener    chatScrollListener = null;
    public View.OnTouchListener            chatTouchListener  = null;
    public Queue<ViewerRow>                pendingMessages    = new LinkedList<>();
    // ── Constants ─────────────────────────────────────────────────────────────
    private static final long HIDE_PANEL_DELAY_MS   = 10_000L;

    private static final String TAG = "VodViewer";

    /**
     * Stores the host views, configuration and the two callbacks. onStart runs when playback
     * begins and onStop when the viewer is dismissed.
     */
    public VodViewer(Activity activity, ViewGroup rootView, ViewerCustomData viewCustomData,
                     ViewerInfo viewerInfo, Runnable onStart, Runnable onStop) {
        this.activity    = activity;
        this.rootView    = rootView;
        this.customData  = viewCustomData;
        this.viewerInfo  = viewerInfo;
        this.onStart     = onStart;
        this.onStop      = onStop;
    }
    /**
     * While a seek has controls disabled, shows a short toast and returns true, so callers can
     * bail out with a single check. Otherwise it returns false.
     */
    public boolean rejectIfBusy() {
        if(!controlsEnabled) {
            Toast.makeText(activity,"잠시 후에 다시 시도하세요.",Toast.LENGTH_SHORT).show();
            return true;
        }
        else
            return false;
    }
    /**
     * Does nothing unless auto-hide is configured. Otherwise each call stores a new ten-second
     * timer that ticks once a second only to log, and on finish hides the top and controller
     * panels unless panelHidden is set.
     */
    public final void startHideTimer() {
        if (!viewerInfo.useAutoHideChatPanel) return;

        hideTimer = new CountDownTimer(HIDE_PANEL_DELAY_MS, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                SB_DLog.secretD("VodViewer", "timer tick :" + millisUntilFinished);
            }

            @Override
            public void onFinish() {
                // hidePanels throws a NullPointerException if a panel view is not found by id. It
                // is caught here, so the timer's finish only logs.
                try {
                    if (!panelHidden.get()) {
                        hidePanels();
                    }
                }
                catch (NullPointerException e) {
                    e.printStackTrace();
                }
                SB_DLog.secretD("VodViewer", "timer finish");
            }
        }.start();
    }

    /**
     * Deletes every file directly in the external storage root whose path contains ".vod", not
     * only the current download; subfolders are not searched. It is called when a download aborts
     * or fails.
     */
    public final void deleteVodFiles() {
        File dir = new File(Environment.getExternalStorageDirectory(), "");
        if (dir.isDirectory() && dir.listFiles() != null) {
            for (File file : dir.listFiles()) {
                if (file != null && file.toString().contains(".vod")) {
                    file.delete();
                }
            }
        }
    }

    /**
     * Sends QUIT before closing when connected. Any failure is only printed, so callers carry on
     * regardless.
     */
    public final void disconnectFtp() {
        try {
            if(ftpClient.isConnected()){
                ftpClient.disconnect(true);
            }
        } catch (IllegalStateException | IOException | FTPIllegalReplyException | FTPException e) {
            e.printStackTrace();
        }
    }

    /**
     * Lets the chat fill everything below the top panel, for example a 1600-pixel root and a
     * 115-pixel top panel give a 1485-pixel chat. It also switches to a lighter translucent
     * background, and returns early if the root has not been measured.
     */
    public final void expandChatView() {
        int viewerH = rootView.getHeight();
        if(viewerH == 0){
            SB_DLog.secretE(TAG, "expand  MiniChatView Height  "+viewerH+ " ... skip startViewer");
            return;
        }

        View vTopPanel = rootView.findViewById(customData.resid_llTopPanel);
        View vChat = rootView.findViewById(customData.resid_vChatContainer);

        int chatH = viewerH - vTopPanel.getHeight();

        ViewGroup.LayoutParams chatParams = vChat.getLayoutParams();
        chatParams.height = chatH;
        vChat.setLayoutParams(chatParams);
        vChat.setBackgroundColor(Color.parseColor("#ED888888"));

        SB_DLog.secretE(TAG, "expand MiniChatView Height :  "+viewerH+ " / vTopPanelH : "+vTopPanel.getHeight());
    }

    /**
     * Stops without releasing the player. Then, on the stop thread, it empties the file list and
     * calls notifyVodEnded.
     */
    @Override
    public void onStop() {
        stopPlayback(false, new Runnable() {
            @Override
            public void run() {
                fileNames.clear();
                notifyVodEnded();
            }
        });
    }

    @Override
    public void onCancel() {}

    /**
     * Runs the host's stop callback and drops the SoundPlayer and the Activity. IndexThread and
     * DownloadThread copy activity and check it for null before posting UI work.
     */
    @Override
    public void onDismissed() {
        Runnable stopCallback = onStop;
        if (stopCallback != null) {
            stopCallback.run();
        }
        audioPlayer = null;
        activity    = null;
    }

    /**
     * Ready only when nothing is playing and the decoder reports it is not busy.
     */
    @Override
    public boolean isReady() {
        return !playing.get() && !streamPlayer.busy.get();
    }

    /**
     * Gate callback that resumes sound and screen together on ready and pauses both on cancel. The
     * SoundPlayer may be null here; the decoder must exist.
     */
    public SingleShotGate.GateCallback createPlayerListener() {
        return new SingleShotGate.GateCallback() {
            @Override
            public void onReady() {
                resumeStreams(VodViewer.this);
            }

            @Override
            public void onCancel() {
                if (audioPlayer != null) {
                    audioPlayer.pause();
                }
                streamPlayer.pause();
            }
        };
    }

    public final void notifyVodEnded() {
        Intent resultIntent = new Intent("VodEndResult");
        resultIntent.putExtra("message", "vod ended");
    }



    /**
     * Fetches the VOD file list. It creates the shared router once, sets debug and a 1000 timeout,
     * copies the server's URL list and sets retryCount to its size. It then requests a randomly
     * picked URL and routes the result through a VodInfoRouteCallback built with the FTP id and
     * broadcast code.
     */
    public void loadVodList() {

        if(VodInfoRouter.instance == null ) {
            VodInfoRouter.instance = new VodInfoRouter();
        }
        VodInfoRouter.instance.debug = true;
        VodInfoRouter.instance.timeout = 1000;
        ArrayList<String> urls = serverInfo.vodInfoFormats;
        String vodFtpId = serverInfo.vodFtpId;
        String broadCode = viewerInfo.broadCode;

        VodInfoRouter.VodInfoCallback callback = new VodInfoRouter.VodInfoCallback() {
            @Override
            public void onSuccess(ArrayList<String> files, String date, String infoUrl) {
                // Store order matters: vodDate must be set before the thread below starts, because
                // connectToFtp derives the remote directories from it.
                vodInfoUrl = infoUrl;
                fileNames = files;
                updateTimeDisplay(VodViewer.this, currentIndex, files.size());
                vodDate = date;
                // Connecting and downloading are blocking FTP calls, so they run on a new thread.
                // downloadVod calls connectToFtp again, which then returns early.
                new Thread(new Runnable() { public void run() {  // FTP off the UI thread, as playVod's reload runs
                connectToFtp();
                downloadVod(currentIndex);
                } }).start();
            }

            @Override
            public void onFailure(String message) {
                // On failure the loading dialog is closed and the message is shown through
                // AlertTask.
                dismissLoading(VodViewer.this);
                new AlertTask().execute(message, null, null);
            }
        };

        // A missing URL list goes through the same failure path, so the loading dialog closes and
        // an alert appears.
        if(urls == null) {
            callback.onFailure("url이 존재하지 않습니다");
        }
        else {
            VodInfoRouter.instance.vodFiles = new ArrayList<>(urls);
            VodInfoRouter.instance.retryCount = VodInfoRouter.instance.vodFiles.size();
            String url = VodInfoRouter.instance.pickRandomUrl(VodInfoRouter.instance.vodFiles, vodFtpId, broadCode);
            VodInfoRouter.instance.callback  = new VodInfoRouteCallback(VodInfoRouter.instance, callback, vodFtpId, broadCode);
            VodInfoRouter.instance.requestVodInfo(url, VodInfoRouter.instance.callback);
        }
    }


    /**
     * INVISIBLE keeps the panels' layout space, so the video and chat do not move when the panels
     * hide.
     */
    public final void hidePanels() {
        View vTopPanel = rootView.findViewById(customData.resid_llTopPanel);
        View vController = rootView.findViewById(customData.resid_llVodController);

        vTopPanel.setVisibility(View.INVISIBLE);
        vController.setVisibility(View.INVISIBLE);
    }

    /**
     * Binds the broadcast image view to the matrix controller and the decoder once the frame
     * layout has been laid out. A one-shot global layout listener does the work, and a
     * requestLayout posted to the UI thread triggers that pass. The on-air placeholder is hidden
     * here, and the image matrix is updated directly only when screenSizeChanged returns false.
     */
    public final void layoutVideoView() {
        final FrameLayout fl = (FrameLayout) rootView.findViewById(customData.resid_flImageViewFrameLayout);
        fl.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                // The listener removes itself because global layout callbacks fire on every pass.
                // The removal method was renamed in API 16, so older devices use the deprecated
                // name.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    fl.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    fl.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                fl.setBackgroundColor(Color.WHITE);

                onAirView = (ImageView) rootView.findViewById(customData.resid_ivOnAirImageView);
                onAirView.setVisibility(View.INVISIBLE);

                broadScreenView = (ImageView) rootView.findViewById(customData.resid_ivBroadScreen);
                screenMatrix.setImageView(broadScreenView);

                streamPlayer.drawOn(broadScreenView);
                if (!screenMatrix.screenSizeChanged(broadScreenView.getWidth(), broadScreenView.getHeight(), keepAspect)) {
                    screenMatrix.updateImageMatrix();
                }
            }
        });

        activity.runOnUiThread(new Runnable() {
            public void run() {
                fl.requestLayout();
            }
        });
    }

    public final void scheduleChatLayout() {
        rootView.post(new VodChatLayout(this));
    }

    /**
     * After the next layout pass, shows the on-air placeholder in place of the broadcast view. The
     * placeholder is either a drawable from the custom data or text drawn onto a new bitmap, and
     * it is then scaled uniformly to fit the view. An existing bitmap is reused only when its
     * width equals the root width.
     */
    public final void setupOnAirImage() {
        final FrameLayout fl = (FrameLayout) rootView.findViewById(customData.resid_flImageViewFrameLayout);
        fl.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    fl.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    fl.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                broadScreenView = (ImageView) rootView.findViewById(customData.resid_ivBroadScreen);
                if (broadScreenView != null) {
                    broadScreenView.setImageResource(0);
                    broadScreenView.setVisibility(View.INVISIBLE);
                }

                onAirView = (ImageView) rootView.findViewById(customData.resid_ivOnAirImageView);
                if (onAirView != null) {
                    onAirView.setVisibility(View.VISIBLE);
                    onAirView.setScaleType(ImageView.ScaleType.MATRIX);

                    boolean needCreate = true;
                    if (onAirBitmap != null && onAirBitmap.getWidth() == rootView.getWidth()) {
                        needCreate = false;
                    }

                    BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();

                    if (needCreate) {
                        Bitmap oldBitmap = onAirBitmap;

                        if (customData.useOnAirImage) {
                            onAirBitmap = BitmapFactory.decodeResource(activity.getResources(), customData.resid_drwPrepareToOnAir, bitmapOptions);
                        } else {
                            // In text mode, 400 by 60 is the nominal bitmap size. 60 is the base
                            // text height, and 400 is the base for vertical placement and for the
                            // fit scaling below.
                            bitmapOptions.outWidth = 400;
                            bitmapOptions.outHeight = 60;

                            int bitmapWidth = bitmapOptions.outWidth;
                            int bitmapHeight = bitmapOptions.outHeight;

                            String str = customData.prepareToOnAir;
                            int parentWidth = rootView.getWidth();

                            Bitmap textbitmap = Bitmap.createBitmap(parentWidth, bitmapWidth, Bitmap.Config.RGB_565);
                            textbitmap.eraseColor(Color.WHITE);
                            Canvas cv = new Canvas(textbitmap);

                            Paint pa = new Paint();
                            float ratio = 1.0f;
                            float targetW;

                            // Text size follows the screen width relative to a 1080/1920 base
                            int orientation = activity.getResources().getConfiguration().orientation;
                            // Text size follows the root width against 1080 in portrait or 1920 in
                            // landscape: a 720-wide portrait root gives ratio 0.667 and 40-pixel
                            // text. Any other orientation keeps ratio 1 and 60-pixel text.
                            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                                targetW = 1080.0f;
                                ratio = parentWidth / targetW;
                            } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                targetW = 1920.0f;
                                ratio = parentWidth / targetW;
                            }

                            float textViewFinalSize = bitmapHeight * ratio;
                            pa.setTextSize(textViewFinalSize);

                            pa.setColor(Color.BLACK);
                            pa.setTextAlign(Paint.Align.CENTER);

                            float x = parentWidth / 2.0f;
                            // Lines are centred vertically around 200 by stepping one text height
                            // each: three lines at size 40 start at 200 - 20 * 2 = 160 and are
                            // drawn at 160, 200 and 240.
                            float y = (bitmapWidth / 2.0f) - ((textViewFinalSize / 2.0f) * (str.split("\n").length - 1));

                            String[] tmpstr = str.split("\n");
                            for (String s : tmpstr) {
                                cv.drawText(s, x, y, pa);
                                y += textViewFinalSize;
                            }

                            onAirBitmap = textbitmap;
                        }

                        onAirView.setImageBitmap(onAirBitmap);

                        // The old bitmap is recycled only after the view holds the new one, so the
                        // view never draws a recycled bitmap.
                        if (oldBitmap != null) {
                            oldBitmap.recycle();
                        }
                    } else {
                        // A reused bitmap is fitted using its real size.
                        bitmapOptions.outWidth = onAirBitmap.getWidth();
                        bitmapOptions.outHeight = onAirBitmap.getHeight();
                    }

                    float[] f = new float[9];
                    Matrix m = onAirView.getImageMatrix();
                    m.getValues(f);

                    float width = onAirView.getWidth();
                    float bitmapWidth = bitmapOptions.outWidth;
                    float height = onAirView.getHeight();
                    float bitmapHeight = bitmapOptions.outHeight;

                    // Uniform fit by the smaller scale: a 1080 by 600 view and a 400 by 60 bitmap
                    // give scaleX 2.7 and scaleY 10, so scale is 2.7. The x offset is (1080 -
                    // 1080) / 2 = 0, and with CENTER the y offset is (600 - 162) / 2 = 219.
                    final float scaleX = width / bitmapWidth;
                    final float scaleY = height / bitmapHeight;

                    float scale = (scaleX < scaleY ? scaleX : scaleY);
                    f[Matrix.MSCALE_X] = scale;
                    f[Matrix.MSCALE_Y] = scale;

                    f[Matrix.MTRANS_X] = (width - (bitmapWidth * scale)) / 2f;
                    // For alignments other than CENTER and TOP, the y translation stays as read
                    // from the current matrix.
                    if (align == ScreenMatrixContoller.ALIGN.CENTER) {
                        f[Matrix.MTRANS_Y] = (height - (bitmapHeight * scale)) / 2.0f;
                    } else if (align == ScreenMatrixContoller.ALIGN.TOP) {
                        f[Matrix.MTRANS_Y] = 0;
                    }

                    m.setValues(f);
                    onAirView.setImageMatrix(m);
                    onAirView.requestLayout();

                    SB_DLog.secretD(TAG, "mat size: " + f[Matrix.MPERSP_0] + " / " + f[Matrix.MPERSP_1]);
                    SB_DLog.secretD(TAG, "mat position: " + f[Matrix.MTRANS_X] + " / " + f[Matrix.MTRANS_Y]);
                    SB_DLog.secretD(TAG, "mat scale: " + f[Matrix.MSCALE_X] + " / " + f[Matrix.MSCALE_Y]);
                }

                SB_DLog.secretD(TAG, "GlobalLayout called");
            }
        });

        activity.runOnUiThread(new Runnable() {
            public void run() {
                fl.requestLayout();
            }
        });
    }

    /**
     * Prepares fresh playback state before a file is downloaded or played. Counters and speed are
     * reset, a SoundPlayer is created if none exists, a new ScreenDecoder is made on every call,
     * the index lists are emptied and the chat list is seeded. It must run before initiatePlay,
     * which uses both players.
     */
    public final void resetPlayback() {
        totalSeconds = 0;
        frameIndex   = 0;

        activity.runOnUiThread(new Runnable() {
            public void run() {
                // Speed is reset inside the UI runnable together with the button text, so the
                // label shows the value just set.
                playSpeed = 1.0f;
                Button speedButton = (Button)rootView.findViewById(customData.resid_btnPlaySpeed);
                speedButton.setText(String.format(Locale.KOREAN,"x%.1f 배속",playSpeed));
            }
        });

        if (audioPlayer == null) {
            SoundPlayer p = new SoundPlayer();
            audioPlayer = p;
            p.handler = handler;
        }
        ScreenDecoder.DecoderListener listener = new ScreenDecoder.DecoderListener() {
            @Override
            public void onKeyFrameDecoded(int width, int height) {
                SB_DLog.debugD(TAG, "receive keyframe width: " + width);
                // The decoded width of each key frame is passed to the hardware acceleration
                // check.
                ALiveBroadManager.checkHardWareAccel(activity, width);
            }

            @Override
            public void onSizeChanged(final int width, final int height) {
                SB_DLog.debugD(TAG, "resourceSizeChanged - " + width + " / " + height);
                // The matrix change touches the image view, so it is posted to the UI thread.
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        screenMatrix.resourceSizeChanged(width, height, keepAspect);
                    }
                });
            }
        };

        // A new decoder replaces the previous one on every reset. When something was playing,
        // stopPlayback has already released the old one.
        streamPlayer = new ScreenDecoder();
        streamPlayer.listener = listener;



        // An empty list is created when none exists, so playVod's size check works before the VOD
        // list has loaded.
        if (fileNames == null) {
            fileNames = new ArrayList<String>();
        }

        // Lists are reused when present and created only on first use.
        if (frames == null) frames = new ArrayList<FrameEntry>();
        else      frames.clear();

        if (indexEntries == null) indexEntries = new ArrayList<PrioritizedItem>();
        else      indexEntries.clear();

        if (chatMessages == null) chatMessages = new ArrayList<ViewerRow>();
        else      chatMessages.clear();

        chatStore.messages.clear();
        chatStore.count = 0;
        chatStore.readIndex = 0;
        // A blank row with colour -1 goes first, so the list is never empty and
        // setSelection(getCount() - 1) stays non-negative.
        ViewerRow dummy = new ViewerRow(" ", " ", " ", -1, false);

        chatMessages.add(dummy);


        activity.runOnUiThread(new Runnable() {
            public void run() {
                // A new adapter is made only when none exists. stopPlayback with release nulls it,
                // so the next reset binds a new adapter to the current list.
                if (chatAdapter == null) {
                    chatAdapter = new ChatListAdapter(activity, chatMessages, customData.chatListAdapterCustomData);
                }
                chatList.setAdapter(chatAdapter);
                chatList.setSelection(chatAdapter.getCount() - 1);
            }
        });
    }


    /**
     * Starts playback of the local file. It runs after downloadVod finds a complete copy or after
     * DownloadThread completes, and it expects resetPlayback to have created the SoundPlayer and
     * ScreenDecoder.
     */
    public final void initiatePlay() {
        SB_DLog.debugD(TAG, "initiatePlay start");
        activity.runOnUiThread(new Runnable() {
            public void run() {
                playTimeView = (TextView) rootView.findViewById(customData.resid_tvPlayTime);
                totalTimeView = (TextView) rootView.findViewById(customData.resid_tvTotalPlayTime);
                totalTimeView.setText(String.format(Locale.ENGLISH, "%02d:%02d", totalSeconds / 60, totalSeconds % 60));

                seekBar = (SeekBar) rootView.findViewById(customData.resid_seekbar);
                // The seek bar stays disabled with maximum 0 until IndexThread has counted the
                // file's length and posts updateTotalTime.
                seekBar.setMax(0);
                seekBar.setEnabled(false);
                seekBar.setOnSeekBarChangeListener(new SeekBarListener(VodViewer.this));

                startHideTimer();
            }
        });

        streamPlayer.resume();

        SoundPlayer p = audioPlayer;
        p.handler   = handler;
        p.clearFlags();
        // Resets the SoundPlayer's flags and stopped state before sound is fed again.
        p.stopped   = false;

        // playing must be true before IndexThread starts, because its run and the decoder thread
        // it launches do nothing otherwise. onStart runs on the calling thread.
        playing.set(true);
        onStart.run();
        restoring = false;

        setupOnAirImage();

        // A daemon thread, so an unfinished scan does not keep the process alive.
        Thread indexThread = new IndexThread();
        indexThread.setDaemon(true);
        indexThread.start();

        ready = true;

        activity.runOnUiThread(new PlayButtonUpdater(this));

        SoundPlayer ap = audioPlayer;
        if (ap != null) {
            ap.resume();
        }

        streamPlayer.resume();

        SB_DLog.debugD(TAG, "initiatePlay end");
    }

    /**
     * Out-of-range indexes are handled by playVod, which shows a toast instead.
     */
    public final void playNextVod() {
        playVod(currentIndex + 1);
    }

    /**
     * Cancels the running timer first, so the panels stay visible for the full delay after this
     * call.
     */
    public final void showPanel() {
        SB_DLog.debugD(TAG, "visiblePanel()");
        cancelHideTimer();
        showPanels();
    }

    /**
     * Shows both panels and starts a hide timer without cancelling one already pending; showPanel
     * is the variant that cancels first.
     */
    public final void showPanels() {
        View vTopPanel = rootView.findViewById(customData.resid_llTopPanel);
        View vController = rootView.findViewById(customData.resid_llVodController);

        vTopPanel.setVisibility(View.VISIBLE);
        vController.setVisibility(View.VISIBLE);

        startHideTimer();
    }

    /** Resumes the SoundPlayer and the screen decoder. */
    public static void resumeStreams(VodViewer v) {
        // The SoundPlayer may have been dropped by onDismissed or stopPlayback, so it is checked;
        // the decoder is not.
        SoundPlayer sp = v.audioPlayer;
        if (sp != null) {
            sp.resume();
        }
        v.streamPlayer.resume();
    }

    public static void playNext(VodViewer v) {
        v.playVod(v.currentIndex + 1);
    }

    public static void showOnAirImage(VodViewer v) {
        v.setupOnAirImage();
    }

    /**
     * Applies only positive sizes. MATCH_PARENT and WRAP_CONTENT are negative, so passing them
     * leaves that dimension unchanged: setViewSize(v, MATCH_PARENT, 528) changes only the height.
     */
    public final void setViewSize(View view, int width, int height) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (width  > 0) lp.width  = width;
        if (height > 0) lp.height = height;
        view.setLayoutParams(lp);
    }

    /**
     * Brings the panels back: it clears panelHidden, reposts the chat layout and shows the chat
     * toggle and the controller. If chatHidden is set, it keeps the chat container invisible and
     * sets the matching toggle icon. It ends by restarting the hide timer.
     */
    public final void showChatPanel() {
        panelHidden.set(false);
        scheduleChatLayout();

        ImageButton btn = (ImageButton) rootView.findViewById(customData.resid_btnChatVisible);
        btn.setVisibility(View.VISIBLE);

        View controller = rootView.findViewById(customData.resid_llVodController);
        controller.setVisibility(View.VISIBLE);

        if (chatHidden) {
            View chatContainer = rootView.findViewById(customData.resid_vChatContainer);
            chatContainer.setVisibility(View.INVISIBLE);

            ImageButton toggle = (ImageButton) rootView.findViewById(customData.resid_btnChatVisible);
            toggle.setImageResource(R.drawable.btn_visiblechat);
            chatContainer.requestLayout();
        }

        startHideTimer();
    }

    /**
     * On the UI thread, either jumps to the last row or, when scrollToEnd is false, only
     * invalidates the list so rows redraw in place. Clearing chatScrollPending lets the next
     * update schedule another scroll.
     */
    public final void scrollChatToEnd() {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                if (scrollToEnd) {
                    chatList.setSelection(chatAdapter.getCount() - 1);
                } else {
                    chatAdapter.notifyDataSetInvalidated();
                }
                chatScrollPending = false;
            }
        });
    }

    /**
     * The field is set to null even when no timer was pending, so later checks find no timer.
     */
    public final void cancelHideTimer() {
        if (hideTimer != null) {
            hideTimer.cancel();
        }
        hideTimer = null;
    }

    /**
     * Connects, logs in and changes to vod, then to two directories cut from vodDate: its first
     * four characters, then characters four to eight. Any failure, including a vodDate shorter
     * than eight characters, is only printed. A failed connection then shows up when downloadVod
     * next uses the client.
     */
    public final void connectToFtp() {
        try {
            if(ftpClient.isConnected() == true){
                SB_DLog.secretD(TAG,"connectToFTP - already connected");
                return;
            }


            String ftpAddress = serverInfo.vodFtpAddress;
            int    ftpPort    = serverInfo.vodFtpPort;
            ftpClient.connect(ftpAddress, ftpPort);

            String ftpId      = serverInfo.vodFtpId;
            String ftpPasswd  = serverInfo.vodFtpPassword;
            ftpClient.login(ftpId, ftpPasswd);
            ftpClient.changeDirectory("vod");
            String dirYear  = vodDate.substring(0, 4);
            String dirMonth = vodDate.substring(4, 8);
            ftpClient.changeDirectory(dirYear);
            ftpClient.changeDirectory(dirMonth);

            if (serverInfo.debugEnabled) {
                SB_DLog.secretD(TAG, ftpAddress + ":" + ftpPort + "/vod/" + dirYear + "/" + dirMonth);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts a PlaybackProgressUpdater for the given file position and file count to the UI thread.
     */
    public static void updateTimeDisplay(VodViewer v, int displayIndex, int totalFiles) {
        v.activity.runOnUiThread(new PlaybackProgressUpdater(v, displayIndex, totalFiles));
    }

    /**
     * Makes the file at index playable; its remote name doubles as a local name under external
     * storage and must resolve inside it. If the local file's length equals the remote size, it
     * sends message 201 with the path and plays at once. Otherwise it creates an empty file and
     * posts the download dialog runnable. Any exception closes the download dialog, shows a dialog
     * chosen by the error text and stops with release.
     */
    public final void downloadVod(int index) {
        File   storeLocation = new File(Environment.getExternalStorageDirectory(), fileNames.get(index));
        String remoteFile    = fileNames.get(index);

        try {
            // A name such as "../x.vod" resolves outside storage and is refused through the catch
            // block below.
            if (!isInsideDir(Environment.getExternalStorageDirectory(), storeLocation)) {
                throw new IOException("invalid vod file name: " + remoteFile);
            }

            connectToFtp();

            if (serverInfo.debugEnabled) {
                SB_DLog.secretD(TAG, "remote file name" + remoteFile);
            }

            fileSize  = (int) ftpClient.fileSize(remoteFile);
            localFile = storeLocation;

            if (localFile.exists() && fileSize == localFile.length()) {
                SB_DLog.debugE(TAG, "VOD file Already Exist!!!");
                Message m = Message.obtain(handler);
                m.what = 201;
                m.obj  = localFile.getAbsolutePath();
                m.sendToTarget();
                remoteName = remoteFile;
                initiatePlay();
            } else {
                SB_DLog.secretD(TAG, "vod file location" + storeLocation.toString());
                if (localFile.createNewFile()) {
                    // The download dialog runnable is posted only when no download dialog exists.
                    if (downloadDialog == null) {
                        activity.runOnUiThread(new DownloadDialogRunnable(this,remoteFile));
                    }
                } else {
                    new SafeDelayDialogHelper().showMessageDialog(activity, this, "파일 생성 실패");
                }
            }
        } catch (Exception e) {
            String errMsg = e.toString();
            SB_DLog.secretE(TAG, "filedown() Exception:" + errMsg);
            if (downloadDialog != null) {
                downloadDialog.dismiss();
            }

            // The message is chosen by substring: "Permission denied" for storage write errors,
            // "code=500" for an FTP reply with that code, and anything else as a general failure.
            // Each case stops playback and releases the player.
            if (errMsg.contains("Permission denied")) {
                new SafeDelayDialogHelper().showMessageDialog(activity, this, "쓰기 권한이 없습니다");
                stopPlayback(true, null);
            } else if (errMsg.contains("code=500")) {
                new SafeDelayDialogHelper().showMessageDialog(activity, this, "VOD 파일이 없습니다.");
                stopPlayback(true, null);
            } else {
                new SafeDelayDialogHelper().showMessageDialog(activity, this, "VOD 다운로드 실패");
                stopPlayback(true, null);
            }
        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links before the prefix test. The trailing
     * separator keeps a sibling such as /data/ab from matching a base of /data/a.
     */
    private static boolean isInsideDir(File baseDir, File file) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        return file.getCanonicalPath().startsWith(basePath);
    }

    /**
     * Tears playback down on a new thread, since it polls with sleeps. When playing, it stops the
     * SoundPlayer and waits for it, releases the decoder and empties the chat data, then either
     * drops the player and adapter or detaches the chat views. In every case it stops the decoder
     * thread and waits for it, resets frameIndex, playing and the indexes, and finally runs
     * onFinished on this background thread.
     */
    public final void stopPlayback(final boolean releasePlayer, final Runnable onFinished) {
        SB_DLog.debugD(TAG, "loop stopPlaying start");
        cancelHideTimer();

        new Thread(new Runnable() {
            public void run() {
                if (playing.get()) {
                    SoundPlayer ap = audioPlayer;
                    if (ap != null) {
                        ap.stop();
                        while (true) {
                            SoundPlayer apLoop = audioPlayer;
                            // The wait ends when the player finishes or when another thread sets
                            // audioPlayer to null, as onDismissed does.
                            if (!(apLoop != null && !apLoop.isFinished())) {
                                break;
                            }
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            SB_DLog.secretD(TAG, "wait to soundPlayer");
                        }
                    }

                    streamPlayer.release();
                    SB_DLog.secretD(TAG, "release finished : sound,screenPlayer");

                    chatStore.messages.clear();
                    chatStore.count = 0;
                    chatStore.readIndex = 0;
                    chatMessages.clear();

                    // Releasing keeps chatList and the chatMessages list for the next
                    // resetPlayback. The other path, used by onStop, clears the image, recycles
                    // the placeholder bitmap, detaches the list's listeners, neutralizes the
                    // adapter and drops the list.
                    if (releasePlayer) {
                        audioPlayer = null;
                        chatAdapter = null;
                    } else {
                        activity.runOnUiThread(new ImageClearer(VodViewer.this));
                        if (onAirBitmap != null) {
                            onAirBitmap.recycle();
                        }
                        onAirBitmap = null;

                        if (chatList != null) {
                            chatList.setOnScrollListener(null);
                            chatList.setOnTouchListener(null);
                            chatList = null;
                        }

                        if (chatAdapter != null) {
                            chatAdapter.neutralize();
                            chatAdapter = null;
                        }

                        chatMessages.clear();
                        chatMessages = null;
                    }
                }

                if (mp3Thread != null) {
                    mp3Thread.stopDecoding();
                }
                mp3Thread = null;

                // onFinished runs only after the decoder thread has left run, so a reload started
                // from the callback never overlaps the old thread's file reads. If no thread was
                // running, the flag is already false and there is no wait.
                while (mp3Running.get()) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    SB_DLog.secretD(TAG, "wait to MP3DecoderWorkerThread");
                }
                SB_DLog.secretD(TAG, "release finished : MP3DecoderWorkerThread");

                frameIndex = 0;
                if (hideTimer != null) {
                    hideTimer.cancel();
                }
                playing.set(false);
                indexEntries.clear();
                frames.clear();

                SB_DLog.debugD(TAG, "loop stopPlaying end");

                if (onFinished != null) {
                    // The callback runs on this worker thread, so it must post any view work
                    // itself, as playVod's callback does.
                    onFinished.run();
                }
            }
        }).start();
    }

    /**
     * Switches to the file at index: it flags seeking, shows the chat panel if hidden and stops
     * with release. The stop callback then records the index, updates the position display, resets
     * state and downloads the file, all on the stop thread. With three files, playNextVod from
     * index 2 asks for 3, which is not below 3, so only the last-file toast appears.
     */
    public final void playVod(final int index) {
        if (index < fileNames.size()) {
            seeking = true;

            if (panelHidden.get()) {
                showChatPanel();
            }

            stopPlayback(true, new Runnable() {
                public void run() {
                    currentIndex = index;
                    int totalFiles = fileNames.size();

                    activity.runOnUiThread(new PlaybackProgressUpdater(
                            VodViewer.this, currentIndex, totalFiles));

                    resetPlayback();
                    downloadVod(currentIndex);
                }
            });
        } else {
            Toast.makeText(activity, "현재 마지막 VOD를 재생 중 입니다.", Toast.LENGTH_SHORT).show();
        }
    }

    /** Parses a chat packet ("key=value" lines) and queues each chat message found. */
    public final boolean parseChatMessage(Integer tick, String packet) {
        if (packet == null) {
            return false;
        }
        // Lines are CRLF-separated. Within each line the key is the text before the first "=", and
        // message lines are then parsed from the whole line, not from the split value.
        String[] lines = packet.split("\r\n");
        boolean added = false;
        for (String line : lines) {
            String[] pair = line.split("\\=");
            if (pair.length >= 2) {
                String key = pair[0];
                String value = pair[1];
                if (key.compareToIgnoreCase("value") == 0) {
                    SB_DLog.secretE("text", "setshow:" + value);
                }
                if (key.compareToIgnoreCase("message") == 0) {
                    try {
                        int fontEnd = line.indexOf("</FONT>");
                        // The line is read at fixed offsets. The time is the five characters
                        // ending two before the first "</FONT>". The name runs from the next "'>"
                        // to the following "</FONT>", and the colour is the six hex digits after
                        // "COLOR:#".
                        String time = line.substring(fontEnd - 7, fontEnd - 2);
                        int nameStart = line.indexOf("'>", fontEnd + 1);
                        int nameEnd = line.indexOf("</FONT>", nameStart);
                        String name = line.substring(nameStart + 2, nameEnd);
                        int colorStart = line.indexOf("COLOR:#", nameStart) + 7;
                        String color = line.substring(colorStart, line.indexOf("'>", colorStart));
                        String red = color.substring(0, 2);
                        String green = color.substring(2, 4);
                        String blue = color.substring(4, 6);
                        int argb = Color.argb(255, Integer.parseInt(red, 16), Integer.parseInt(green, 16),
                                Integer.parseInt(blue, 16));
                        // Pure black is shown as white; any other colour is used with full alpha.
                        int textColor = argb == Color.BLACK ? Color.WHITE : argb;
                        // Bold only when the FONT-WEIGHT value up to the next quote, trimmed,
                        // equals BOLD in any case. No FONT-WEIGHT means normal weight.
                        int weightStart = line.indexOf("FONT-WEIGHT:", nameStart);
                        boolean bold;
                        if (weightStart != -1) {
                            weightStart += 12;
                            if (line.substring(weightStart, line.indexOf("'", weightStart)).trim().equalsIgnoreCase("BOLD")) {
                                bold = true;
                            } else {
                                bold = false;
                            }
                        } else {
                            bold = false;
                        }
                        nameEnd++;
                        int messageStart = line.indexOf("COLOR:", nameEnd);
                        int messageEnd = line.indexOf("</FONT>", messageStart);
                        String message;
                        // The message text starts a fixed number of characters past the "COLOR:"
                        // found after the name and ends at the next "</FONT>". The offset is 32
                        // when ":BOLD" appears anywhere in the line, otherwise 16.
                        if (line.contains(":BOLD")) {
                            messageStart += 32;
                            message = line.substring(messageStart, messageEnd);
                        } else {
                            messageStart += 16;
                            message = line.substring(messageStart, messageEnd);
                        }
                        SB_DLog.debugD("chat message : ", tick.toString() + " : " + message);
                        // A sender of PANEL_NOTICE_MESSAGE is replaced by the label from the
                        // custom data.
                        String sender = name.equals("PANEL_NOTICE_MESSAGE") ? customData.panel_notice_message : name;
                        ViewerRow row = new ViewerRow(time, sender, message, textColor, bold);
                        chatStore.messages.add(row);
                        chatStore.count++;
                        added = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // True when at least one row was added; IndexThread then records one chat entry for the
        // whole packet.
        return added;
    }

    /** Reads the screen frame stored at the given file offset and hands it to the decoder. */
    public final void readScreenFrame(Long offset, boolean restore) {
        try (RandomAccessFile file = new RandomAccessFile(localFile.toString(), "r")) {
            file.seek(offset);
            byte[] headerBytes = new byte[20];
            file.readFully(headerBytes);
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(headerBytes));
            // The 20-byte header is read big-endian through a DataInputStream into FrameHeader,
            // whose size gives the length of the payload read next.
            FrameHeader header = new FrameHeader(stream);
            byte[] data = new byte[header.size];
            file.readFully(data);
            Defines.MEDIA_FORMAT format = header.format;
            // Only key frame, screen and split data formats reach the decoder; other formats are
            // logged and dropped. Each call opens and closes its own file handle, so calls from
            // different threads do not share a file pointer.
            if (format != Defines.MEDIA_FORMAT.KEYFRAME && format != Defines.MEDIA_FORMAT.SCREEN && format != Defines.MEDIA_FORMAT.SPLIT_DATA) {
                SB_DLog.secretD(TAG, "dataFormat is not screenData : " + header.format);
            } else if (!restore) {
                streamPlayer.pushFrame(header, data);
            } else {
                streamPlayer.pushFrame(header, data);
            }
            file.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void dismissLoading(VodViewer v) {
        // The field is cleared only when a showing dialog was dismissed; a dialog that exists but
        // is not showing is left in place.
        if (v.loadingDialog != null && v.loadingDialog.isShowing()) {
            v.loadingDialog.dismiss();
            v.loadingDialog = null;
        }
    }

    // ── Internal classes ──────────────────────────────────────────────────────

    public class AlertTask extends AsyncTask<String, Void, AlertDialog.Builder> {
        public final VodViewer viewer = VodViewer.this;

        public AlertTask() {}

        /**
         * Builds a one-button alert with the text from the first argument. onPostExecute, which
         * runs on the UI thread, creates and shows it.
         */
        @Override
        public AlertDialog.Builder doInBackground(String... messages) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("알림");
            builder.setMessage(messages[0]);
            builder.setCancelable(true);
            builder.setNeutralButton(android.R.string.ok, new ConfirmDialogClickListener(this));
            return builder;
        }

        @Override
        public void onPostExecute(AlertDialog.Builder builder) {
            builder.create().show();
        }
    }

    /** Moves playback to the given tick: restores chat and screen state, then restarts sound. */
    public class NavigateTask extends AsyncTask<Void, Void, Void> {
        /**
         * targetTick is the tick to restore to, soundOffset is the file offset where sound
         * decoding restarts, and bar is the seek bar disabled while the task runs.
         */
        public int targetTick = 0;
        public long soundOffset = 0L;
        public SeekBar bar = null;

        public NavigateTask(int targetTick, long soundOffset, SeekBar bar) {
            this.targetTick = targetTick;
            this.soundOffset = soundOffset;
            this.bar = bar;
        }

        @Override
        public Void doInBackground(Void... params) {
            SB_DLog.secretD(TAG, "loop navigateVodPlayBySound start");
            // Before state is rebuilt, the decoder thread is asked to stop, the SoundPlayer is
            // reset, and the screen queue is cleared and paused.
            mp3Thread.stopDecoding();
            audioPlayer.reset();
            streamPlayer.clearQueue();
            streamPlayer.pause();
            int tick = targetTick;
            chatMessages.clear();
            chatStore.readIndex = 0;
            SB_DLog.secretD(TAG, "restoreChat start");
            int keyFrameIndex = 0;
            // Chat rows are handed out in file order, starting from row 0, one per chat entry at
            // or before the target. The last key frame at or before the target becomes the replay
            // start. For example, entries with ticks 0 chat, 10 key, 20 screen, 30 chat, 40 key
            // and 50 screen with target 45 restore two chat rows and start replay at index 4.
            for (int i = 0; i < frames.size(); i++) {
                FrameEntry entry = frames.get(i);
                if (entry.tick <= tick) {
                    byte type = entry.type;
                    if (type == 0) {
                        ViewerRow row = chatStore.nextMessage();
                        chatMessages.add(row);
                    } else if (type == 3) {
                        keyFrameIndex = i;
                    }
                }
            }
            // A key frame at index 0 is treated like no key frame, and the placeholder image is
            // shown again.
            if (keyFrameIndex == 0) {
                restoring = false;
                showOnAirImage(VodViewer.this);
            }
            int endTick = targetTick;
            frameIndex = keyFrameIndex;
            SB_DLog.secretD(TAG, "restoreScreen start ");
            // Replays each non-chat entry from the key frame while its tick stays at or below the
            // target. In the example only index 4 is replayed and frameIndex ends at 5.
            for (int i = keyFrameIndex; i < frames.size(); i++) {
                FrameEntry entry = frames.get(i);
                if (entry.tick > endTick) {
                    break;
                }
                if (entry.type != 0) {
                    readScreenFrame(entry.offset, true);
                }
                frameIndex = i + 1;
            }
            SB_DLog.secretD(TAG, "restoreScreen StartIndex : " + keyFrameIndex + "end Index : " + frameIndex);
            SB_DLog.secretD(TAG, "restoreScreen endTick : " + endTick);
            streamPlayer.resume();
            // Sound restarts from soundOffset on a new daemon thread, after the screen has been
            // restored.
            mp3Thread = new MP3DecoderWorkerThread(soundOffset);
            mp3Thread.setDaemon(true);
            mp3Thread.start();
            SB_DLog.secretD(TAG, "loop navigateVodPlayBySound end");
            return null;
        }

        /**
         * On the UI thread, the decoder is re-attached to the broadcast view and the video layout
         * refreshed. A new adapter is bound to the rebuilt chat list and scrolled to its end, and
         * controls are re-enabled last.
         */
        @Override
        public void onPostExecute(Void result) {
            ImageView screen = broadScreenView;
            if (screen != null) {
                streamPlayer.drawOn(screen);
            }
            bar.setEnabled(true);
            layoutVideoView();
            SB_DLog.secretD(TAG, "restoreChat draw ui thread");
            chatAdapter = null;
            chatAdapter = new ChatListAdapter(activity, chatMessages, customData.chatListAdapterCustomData);
            chatList.setAdapter(chatAdapter);
            chatList.setSelection(chatAdapter.getCount() - 1);
            controlsEnabled = true;
        }

        /**
         * Runs on the UI thread before the background work: controls and the seek bar are disabled
         * and the placeholder is shown.
         */
        @Override
        public void onPreExecute() {
            controlsEnabled = false;
            bar.setEnabled(false);
            setupOnAirImage();
        }
    }

    /** Scans the downloaded VOD file and builds the frame and time index. */
    public class IndexThread extends Thread implements Runnable {
        /**
         * Posted after the scan: shows the total as mm:ss and enables the seek bar with that
         * maximum, so 600 gives "10:00" and max 600.
         */
        public Runnable updateTotalTime = new Runnable() {
            @Override
            public void run() {
                totalTimeView.setText(String.format(Locale.ENGLISH, "%02d:%02d", totalSeconds / 60,
                        totalSeconds % 60));
                seekBar.setEnabled(true);
                seekBar.setMax(totalSeconds);
            }
        };

        public IndexThread() {}

        /**
         * Runs only while playing. Sound starts from offset 0 on a new decoder thread before the
         * scan begins, so playback and indexing proceed together.
         */
        @Override
        public void run() {
            SB_DLog.secretD(TAG, "CreateIndexThread start");
            if (playing.get()) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoading(VodViewer.this);
                    }
                });
                if (mp3Thread != null) {
                    mp3Thread.stopDecoding();
                }
                mp3Thread = new MP3DecoderWorkerThread(0L);
                mp3Thread.setDaemon(true);
                mp3Thread.start();
                try (RandomAccessFile file = new RandomAccessFile(localFile.toString(), "r")) {
                    long length = file.length();
                    file.seek(0L);
                    byte[] headerBytes = new byte[20];
                    // Each packet is a 20-byte little-endian header followed by payloadSize bytes.
                    // Every branch must consume the payload, so that the next read lands on a
                    // header.
                    while (file.getFilePointer() < length) {
                        Long offset = file.getFilePointer();
                        file.readFully(headerBytes);
                        ByteBuffer buffer = ByteBuffer.wrap(headerBytes);
                        buffer.order(ByteOrder.LITTLE_ENDIAN);
                        MediaDataHeader header = new MediaDataHeader(buffer);
                        int tick = (int) header.timestamp;
                        // A packet stamped 0 takes the last nonzero tick: after any packet stamped
                        // 500, a screen packet with tick 0 is indexed at 500.
                        if (tick == 0) {
                            tick = lastSoundTick;
                        } else {
                            lastSoundTick = tick;
                        }
                        switch (header.format) {
                            // Type codes read later by NavigateTask: 3 key frame, 5 screen, 9
                            // split data, 0 chat.
                            case _dfKeyFrame:
                                frames.add(new FrameEntry(offset, tick, (byte) 3));
                                file.skipBytes(header.payloadSize);
                                break;
                            case _dfScreen:
                                frames.add(new FrameEntry(offset, tick, (byte) 5));
                                file.skipBytes(header.payloadSize);
                                break;
                            case _dfSplitData:
                                frames.add(new FrameEntry(offset, tick, (byte) 9));
                                file.skipBytes(header.payloadSize);
                                break;
                            case _dfVoice:
                                // one index entry per ten sound frames
                                if (totalSeconds % 10 == 0) {
                                    // The item number is the voice count divided by ten, so voice
                                    // packets 0, 10 and 20 produce items 0, 1 and 2.
                                    indexEntries.add(new PrioritizedItem(totalSeconds / 10, offset, tick));
                                }
                                totalSeconds++;
                                file.skipBytes(header.payloadSize);
                                break;
                            case _dfText:
                                byte[] chatBytes = new byte[header.payloadSize];
                                file.readFully(chatBytes);
                                // Chat payloads are decoded as EUC-KR. A chat entry is recorded
                                // only when the packet yielded at least one message.
                                if (parseChatMessage(tick, new String(chatBytes, "euc-kr"))) {
                                    frames.add(new FrameEntry(offset, tick, (byte) 0));
                                }
                                break;
                            default:
                                file.skipBytes(header.payloadSize);
                                break;
                        }
                    }
                    SB_DLog.secretD(TAG, "FrameList Size : " + frames.size());
                    file.close();
                    // Converts the voice count to the shown total with integer division, so 6009
                    // voice packets give 600.
                    totalSeconds = totalSeconds / 10;
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // activity may already be null after onDismissed, and the UI update is then
                // skipped.
                Activity act = activity;
                if (act != null) {
                    act.runOnUiThread(updateTotalTime);
                }
                // Clears the flag playVod set, once the index is complete.
                seeking = false;
            }
            SB_DLog.secretD(TAG, "CreateIndexThread end");
        }
    }

    /** Reads sound frames from the VOD file and feeds them to the SoundPlayer. */
    public class MP3DecoderWorkerThread extends Thread implements Runnable {
        public int logCount = 0;
        /**
         * volatile so that a stop request from another thread is seen by the running loop.
         */
        public volatile boolean stopRequested = false;
        public Long startOffset = 0L;

        public MP3DecoderWorkerThread(Long startOffset) {
            this.startOffset = startOffset;
            stopRequested = false;
        }

        public void stopDecoding() {
            stopRequested = true;
            SB_DLog.secretD("VODVIewer.MP3Decoder", "MP3 stop Thread");
        }

        @Override
        public void run() {
            // Set for the whole of run and cleared at its end; stopPlayback waits on it.
            mp3Running.set(true);
            if (playing.get()) {
                try (RandomAccessFile file = new RandomAccessFile(localFile.toString(), "r")) {
                    // Positions the file at the first packet boundary at or after startOffset,
                    // counting the skipped voice packets into the player's periodCount.
                    long position = seekSoundStart(file, startOffset.longValue());
                    if (position == -1L) {
                        file.close();
                        return;
                    }
                    long length = file.length();
                    file.seek(position);
                    SB_DLog.secretD("VODVIewer.MP3Decoder",
                            "MP3 File Pointer : " + position + "File Length : " + String.valueOf(length));
                    byte[] headerBytes = new byte[20];
                    while (file.getFilePointer() < length) {
                        // The stop flag is checked before each packet, so a stop takes effect
                        // within one packet.
                        if (stopRequested) {
                            SB_DLog.secretD("VODVIewer.MP3Decoder", "MP3 thread while Stop");
                            break;
                        }
                        file.readFully(headerBytes);
                        ByteBuffer buffer = ByteBuffer.wrap(headerBytes);
                        buffer.order(ByteOrder.LITTLE_ENDIAN);
                        MediaDataHeader header = new MediaDataHeader(buffer);
                        if (header.format != MediaData.EDataFormat._dfVoice) {
                            file.skipBytes(header.payloadSize);
                        } else {
                            if (logCount < 10) {
                                SB_DLog.secretD("VODVIewer.MP3Decoder",
                                        "(libanchor_vod_forward 10 log)filePointer " + file.getFilePointer()
                                        + "sound tick :" + header.timestamp + "dataformat : " + header.format);
                                logCount++;
                            }
                            byte[] soundData = new byte[header.payloadSize];
                            file.readFully(soundData);
                            feedSound(soundData, header.timestamp);
                        }
                        // Pauses 1 ms per packet; an interrupt ends the loop through the catch
                        // below.
                        Thread.sleep(1L);
                    }
                    file.close();
                    SB_DLog.secretD("VODVIewer.MP3Decoder", "MP3 thread file close");
                } catch (IOException | InterruptedException e) {
                    e.printStackTrace();
                }
            }
            mp3Running.set(false);
        }

        /** Skips to the given file offset, counting the sound frames passed on the way. */
        public final long seekSoundStart(RandomAccessFile file, long limit) {
            try {
                file.seek(0L);
                // Walks whole packets, so the result is the first header boundary at or after
                // limit, and a limit of 0 returns 0 at once. A stop request or an I/O error also
                // returns 0. run then starts its loop from the beginning, where a pending stop
                // ends it immediately.
                while (file.getFilePointer() < limit) {
                    if (stopRequested) {
                        return 0L;
                    }
                    byte[] headerBytes = new byte[20];
                    file.readFully(headerBytes);
                    ByteBuffer buffer = ByteBuffer.wrap(headerBytes);
                    buffer.order(ByteOrder.LITTLE_ENDIAN);
                    MediaDataHeader header = new MediaDataHeader(buffer);
                    if (header.format != MediaData.EDataFormat._dfVoice) {
                        file.skipBytes(header.payloadSize);
                        continue;
                    }
                    // Each skipped voice packet is counted in the player's periodCount.
                    audioPlayer.periodCount++;
                    file.skipBytes(header.payloadSize);
                }
                return file.getFilePointer();
            } catch (IOException e) {
                e.printStackTrace();
                return 0L;
            }
        }

        public final void feedSound(byte[] data, long tick) {
            // Samples are written only while playing and while a SoundPlayer exists; the server's
            // debug flag is passed along.
            if (playing.get() && data != null) {
                SoundPlayer player = audioPlayer;
                if (player != null) {
                    player.writeSamples(data, tick, serverInfo.debugEnabled);
                }
            }
        }
    }

    /** Downloads the remote VOD file over FTP and starts playback when done. */
    public class DownloadThread extends Thread implements Runnable {
        public DownloadThread() {}

        @Override
        public void run() {
            try {
                // Downloads remoteName into localFile, reporting progress, completion and abort
                // through the listener below.
                ftpClient.download(remoteName, localFile, new FTPDataTransferListener() {
                    public int transferredBytes = 0;

                    @Override
                    public void aborted() {
                        // An aborted transfer deletes the .vod files in storage and disconnects.
                        deleteVodFiles();
                        disconnectFtp();
                    }

                    @Override
                    public void completed() {
                        SB_DLog.secretD(TAG, "download completed");
                        Activity act = activity;
                        if (act != null) {
                            act.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    downloadDialog.dismiss();
                                    downloadDialog.hide();
                                    downloadDialog = null;
                                }
                            });
                        }
                        // The dialog is dismissed on the UI thread, while playback starts on this
                        // thread; initiatePlay posts its own view work.
                        initiatePlay();
                        disconnectFtp();
                    }

                    @Override
                    public void transferred(int length) {
                        transferredBytes += length;
                        // Progress is in units of 1000 bytes, so 2,500,000 bytes transferred show
                        // as 2500.
                        downloadDialog.setProgress(transferredBytes / 1000);
                    }

                    @Override
                    public void failed() {}

                    @Override
                    public void started() {}
                });
            } catch (Exception e) {
                e.printStackTrace();
                // Exceptions whose message contains "abort" are ignored here. Others close both
                // dialogs on the UI thread, delete the .vod files and show a failure dialog.
                if (!String.valueOf(e.getMessage()).contains("abort")) {
                    Activity act = activity;
                    if (act != null) {
                        act.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dismissLoading(VodViewer.this);
                                ProgressDialog dialog = downloadDialog;
                                if (dialog != null) {
                                    dialog.dismiss();
                                }
                                downloadDialog = null;
                            }
                        });
                    }
                    deleteVodFiles();
                    SafeDelayDialogHelper dialogHelper = new SafeDelayDialogHelper();
                    dialogHelper.showMessageDialog(activity, VodViewer.this, "다운로드에 실패 했습니다");
                }
            }
        }
    }

    /** Position, tick and type of one packet in the VOD file. */
    public class FrameEntry {
        public Long offset;
        public int tick;
        /**
         * 3 key frame, 5 screen, 9 split data or 0 chat, as set by IndexThread. NavigateTask
         * treats 0 as chat and every other value as screen data.
         */
        public byte type;

        public FrameEntry(Long offset, int tick, byte type) {
            this.offset = offset;
            this.tick = tick;
            this.type = type;
        }
    }

}
