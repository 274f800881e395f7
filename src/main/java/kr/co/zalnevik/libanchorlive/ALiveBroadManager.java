/*
 * Runs one viewer session at a time on a shared singleton whose public fields are read and written
 * by the permission callbacks, the server info callbacks, viewer creation and teardown. savedState
 * carries the startViewer arguments from the first call, through the permission and mobile-data
 * dialogs, to confirm and createViewer, and restore clears it. Server info results and the VOD
 * stop path are handled as possibly off the main thread, so viewer creation, the error dialog and
 * finish are posted to the activity's UI thread. Teardown goes through restore, which also empties
 * the SingleShotGate listener, so a later start begins with no viewer and no attached layout.
 */
package kr.co.zalnevik.libanchorlive;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import app.live.crypto.ServerInfoManager;
import app.live.crypto.util.PermissionUtil;
import app.live.net.SafeDelayDialogHelper;
import app.live.net.SingleShotGate;
import app.live.ui.ActivityClickListener;
import app.live.ui.ConfirmClickListener;
import app.live.ui.ExitCancelListener;
import app.live.ui.PermissionListener;
import app.live.ui.StopClickListener;
import app.live.ui.ViewerRetryConfirmListener;
import app.live.ui.ViewerStartConfirmListener;
import app.vod.viewer.ChatModeListener;
import app.vod.viewer.ChatToggleListener;
import app.vod.viewer.DialogCancelListener;
import app.vod.viewer.LayoutChangeListener;
import app.vod.viewer.LiveChatViewer;
import app.vod.viewer.NextVodClickListener;
import app.vod.viewer.PlayPauseClickListener;
import app.vod.viewer.PrevVodClickListener;
import app.vod.viewer.SpeedSelectListener;
import app.vod.viewer.TouchBlockListener;
import app.vod.viewer.VideoLayoutUpdater;
import app.vod.viewer.VideoTouchHandler;
import app.vod.viewer.VodListClickListener;
import app.vod.viewer.VodScrollListener;
import app.vod.viewer.VodViewer;

import kr.co.zalnevik.libanchorlive.utility.PermissionRequester;
import kr.co.zalnevik.libanchorlive.utility.SB_DLog;
import kr.co.zalnevik.libanchorlive.utility.ScreenMatrixContoller;
import kr.co.zalnevik.libanchorlive.viewer.ViewerCustomData;
import kr.co.zalnevik.libanchorlive.viewer.ViewerInfo;

/**
 * Central controller of the viewer library, one instance reached through call(). startViewer asks
 * the permissions, loads the server info, then runs a LiveChatViewer or a VodViewer in the given
 * layout; exitViewer and stop close it through the safe-delay dialog, and finish runs the caller's
 * finish runnable (or the restart a retry left in viewerSession / broadcastSession).
 */
public class ALiveBroadManager {
    private static final String TAG = "ALiveBroadManager";

    /** A key frame wider than this is drawn in a software layer (GL texture size limit). */
    private static final int MAX_TEXTURE_WIDTH = 2048;

    /**
     * confirm implements this with an anonymous class whose two callbacks both lead to work posted
     * on the UI thread, either through createViewer or through runOnUiThread.
     */
    public interface ServerInfoCallback extends ServerInfoManager.LoadListener {
        void onLoaded();

        void onFailed(String msg);
    }

    public static class Options {
        /**
         * Copied from ViewerInfo.dataAllow on each startViewer that gets past the replace dialog.
         */
        public boolean dataAllow;
    }

    public static class ViewerSession {
        /** Runs instead of the finish runnable when a session that had no viewer yet ends. */
        public Runnable afterExitAction;
    }

    public static class BroadcastSession {
        /** Runs after the running viewer has stopped and its finish runnable has run. */
        public Runnable afterStopAction;
    }

    /** What startViewer was given; restore(activity, savedState) starts that viewer again. */
    public static class ViewerState {
        public final ViewGroup parentView;
        public final ViewGroup contentView;
        public final ViewerInfo viewerInfo;
        public final Runnable onStart;
        public final Runnable onFail;

        /**
         * Holds references only; the views stay the caller's, and restore detaches contentView
         * from parentView when the session ends.
         */
        public ViewerState(ViewGroup parentView, ViewGroup contentView, ViewerInfo viewerInfo, Runnable onStart, Runnable onFail) {
            this.parentView = parentView;
            this.contentView = contentView;
            this.viewerInfo = viewerInfo;
            this.onStart = onStart;
            this.onFail = onFail;
        }
    }

    /**
     * Created lazily by call() and never reset in this class, so the same instance and its fields
     * carry over between sessions and activities.
     */
    private static ALiveBroadManager instance;

    public final Options options = new Options();
    public final ViewerSession viewerSession = new ViewerSession();
    public final BroadcastSession broadcastSession = new BroadcastSession();
    /**
     * Set by startViewer and cleared by restore; confirm, showServerInfoError and createViewer
     * dereference it, so they must run between those two calls.
     */
    public ViewerState savedState;

    /**
     * Set by startViewer and cleared only by onDestroy, which uses it to tell whether the activity
     * being destroyed is the viewer's own.
     */
    public Activity activity;
    /**
     * customData is what the caller supplied; viewerData is what the current viewer actually uses,
     * either customData or a default built in startViewer.
     */
    public ViewerCustomData customData;
    public ViewerCustomData viewerData;
    /**
     * Created in confirm, reused by the VOD viewer for its second loading message, then dismissed
     * and dropped in restore.
     */
    public ProgressDialog loadingDialog;
    /**
     * createViewer sets one of these according to the content type; restore clears both.
     */
    public LiveChatViewer liveViewer;
    public VodViewer vodViewer;

    /**
     * Synchronized so that two threads making the first call still end up sharing a single
     * instance.
     */
    public static synchronized ALiveBroadManager call() {
        if (instance == null) {
            instance = new ALiveBroadManager();
        }
        return instance;
    }

    /** Used by the next startViewer whose layout matches the data's content layout. */
    public void setViewerCustomData(ViewerCustomData data) {
        customData = data;
    }

    public void startViewer(Activity activity, ViewGroup parentView, ViewGroup contentView, ViewerInfo viewerInfo,
                            Runnable onStart, Runnable onFail) throws Exception {
        // A live viewer counts as running as soon as it exists, a VOD only while playing. In that
        // case nothing is changed here; the confirm button's listener receives the same arguments
        // so it can start the new viewer later.
        if (runningViewer() != null) {
            new AlertDialog.Builder(activity).setTitle("알림")
                    .setMessage("시청 중인 방송을 종료하고 새 방송을 시작하시겠습니까?")
                    .setPositiveButton("확인", new ViewerStartConfirmListener(this, activity, parentView, contentView, viewerInfo, onStart, onFail))
                    .setNegativeButton("취소", null)
                    .show();
            return;
        }

        // Any type other than ViewerInfo.LIVE takes the VOD path for layout, permissions and
        // viewer creation.
        boolean live = ViewerInfo.LIVE.contentEquals(viewerInfo.type);
        this.activity = activity;
        // Saved before the permission request because the later steps read the request back from
        // here rather than from arguments.
        savedState = new ViewerState(parentView, contentView, viewerInfo, onStart, onFail);
        options.dataAllow = viewerInfo.dataAllow;

        int layout = live ? R.layout.libanchor_live_viewer : R.layout.libanchor_vod_viewer;
        // Caller data is used only when its content layout matches this type. Example: data built
        // for the VOD layout, given to a live start, is ignored and default live data is created
        // instead.
        if (customData != null && customData.resid_layoutContentView == layout) {
            viewerData = customData;
        } else if (live) {
            viewerData = ViewerCustomData.createDefaultLiveViewerData(activity, viewerInfo.appName, viewerInfo.resid_icon);
        } else {
            viewerData = ViewerCustomData.createDefaultVodViewerData(activity);
        }

        // addView throws if the view already has a parent, so a content view that is already
        // attached is not added again.
        if (contentView.getParent() == null) {
            parentView.addView(contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        List<PermissionRequester.PermissionData> permissions = PermissionRequester.createPermissionDataList();
        permissions.add(PermissionRequester.createPermissionData(
                "통화 중에는 방송 소리를 멈추기 위해 전화 상태 권한이 필요합니다.", "전화", Manifest.permission.READ_PHONE_STATE, 1001));
        // The phone-state permission is requested for both types; storage is added only for VOD.
        if (!live) {
            permissions.add(PermissionRequester.createPermissionData(
                    "VOD 파일을 내려받기 위해 저장공간 권한이 필요합니다.", "저장공간", Manifest.permission.WRITE_EXTERNAL_STORAGE, 1002));
        }
        // The outcome comes back through PermissionListener, which holds this manager and the
        // activity and leads to onPermissionsGranted or onPermissionDenied.
        PermissionRequester.getInstance().startPermissionsRequest(activity, permissions, new PermissionListener(this, activity));
    }

    /**
     * With dataAllow false on a mobile network the user must confirm first; otherwise confirm
     * starts at once. Example: dataAllow false on a non-mobile network skips the dialog, and so
     * does dataAllow true anywhere.
     */
    public static void onPermissionsGranted(ALiveBroadManager manager, Activity activity, boolean dataAllow) {
        if (!dataAllow && PermissionUtil.isOnMobileNetwork(activity)) {
            new AlertDialog.Builder(activity).setIcon(android.R.drawable.ic_dialog_alert).setTitle("알림")
                    .setMessage("모바일 데이터로 시청하실 경우 데이터 요금이 부과될 수 있습니다.\n연결하시겠습니까?")
                    .setPositiveButton("확인", new ActivityClickListener(manager, activity))
                    .setNegativeButton("취소", new StopClickListener(manager, activity))
                    .setOnCancelListener(new ExitCancelListener(manager, activity))
                    .show();
        } else {
            manager.confirm(activity);
        }
    }

    /**
     * Not cancelable, so the single button, which hands off to StopClickListener, is the only way
     * to close it.
     */
    public static void onPermissionDenied(ALiveBroadManager manager, Activity activity) {
        new AlertDialog.Builder(activity).setTitle("알림")
                .setMessage("권한이 거부되어 방송을 시청할 수 없습니다.")
                .setPositiveButton("확인", new StopClickListener(manager, activity))
                .setCancelable(false)
                .show();
    }

    /** Permissions are in place: loads the server info, then creates the viewer. */
    public void confirm(final Activity activity) {
        // Not cancelable by the user here; for VOD, connectVodViewer later attaches a cancel
        // listener to this same dialog.
        loadingDialog = new ProgressDialog(activity);
        loadingDialog.setMessage("서버 정보를 가져오는 중입니다...");
        loadingDialog.setCancelable(false);
        loadingDialog.show();

        // Reads savedState, so startViewer must have run first; createViewer posts itself to the
        // UI thread, so either callback can call it directly.
        ServerInfoManager.getInstance().requestServerInfo(activity, savedState.viewerInfo.remoteCode, 5000, new ServerInfoCallback() {
            @Override
            public void onLoaded() {
                createViewer(activity);
            }

            @Override
            public void onFailed(final String msg) {
                // "useLocalValue": the stored copy was applied, which counts as loaded.
                if ("useLocalValue".equals(msg)) {
                    createViewer(activity);
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showServerInfoError(activity, msg);
                    }
                });
            }
        });
    }

    /**
     * Expects loadingDialog and savedState from confirm. The saved request is copied into the
     * retry listener so a retry repeats the same start; the other button ends the session.
     */
    public final void showServerInfoError(Activity activity, String msg) {
        SB_DLog.debugE(TAG, "server info failed : " + msg);
        loadingDialog.dismiss();
        ViewerState s = savedState;
        new AlertDialog.Builder(activity).setIcon(android.R.drawable.ic_dialog_alert).setTitle("알림")
                .setMessage(msg)
                .setPositiveButton("재시도", new ViewerRetryConfirmListener(this, activity, s.parentView, s.contentView, s.viewerInfo, s.onStart, s.onFail))
                .setNegativeButton("종료", new ConfirmClickListener(this, activity))
                .setCancelable(false)
                .show();
    }

    /**
     * Posted to the UI thread because it is reached from the server info callbacks.
     */
    public final void createViewer(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ViewerState s = savedState;
                ViewerInfo info = s.viewerInfo;
                // onClose is what the viewer calls when it ends; it reaches finish with stopped
                // true, so the finish runnable and any afterStopAction run.
                Runnable onClose = new Runnable() {
                    @Override
                    public void run() {
                        // VodViewer runs it from its stop thread
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                finish(ALiveBroadManager.this, activity, true);
                            }
                        });
                    }
                };
                ScreenMatrixContoller.ALIGN align = ScreenMatrixContoller.ALIGN.define(info.alignScreen);

                if (ViewerInfo.LIVE.contentEquals(info.type)) {
                    liveViewer = new LiveChatViewer(activity, s.contentView, viewerData, info, s.onStart, onClose);
                    liveViewer.screenAlign = align;
                    // The gate holds a single listener; each viewer installs its own here and
                    // restore clears it.
                    SingleShotGate.getInstance().listener = liveViewer.createPhoneCallListener();
                    liveViewer.connectViewer(loadingDialog);
                } else {
                    vodViewer = new VodViewer(activity, s.contentView, viewerData, info, s.onStart, onClose);
                    vodViewer.serverInfo = ServerInfoManager.getInstance().serverInfo;
                    vodViewer.align = align;
                    vodViewer.keepAspect = info.fitScreen;
                    vodViewer.chatList = (ListView) s.contentView.findViewById(viewerData.resid_lvChatListView);
                    vodViewer.broadScreenView = (ImageView) s.contentView.findViewById(viewerData.resid_ivBroadScreen);
                    vodViewer.screenMatrix = new ScreenMatrixContoller(vodViewer.broadScreenView);
                    vodViewer.screenMatrix.setAlign(align);
                    ((TextView) s.contentView.findViewById(viewerData.resid_tvRoomName)).setText(info.titleName);
                    vodViewer.loadingDialog = loadingDialog;
                    // The same dialog stays on screen, now for the VOD list load.
                    loadingDialog.setMessage("VOD 정보를 가져오는 중입니다...");
                    SingleShotGate.getInstance().listener = vodViewer.createPlayerListener();
                    // connectVodViewer reads loadingDialog, chatList and broadScreenView from the
                    // viewer, so the assignments above must come first; the list load starts only
                    // after every listener is attached.
                    connectVodViewer(vodViewer);
                    vodViewer.loadVodList();
                }
            }
        });
    }

    /**
     * Joins the VOD viewer's buttons, chat list and panels to their listeners and readies its
     * players, as LiveChatViewer.connectViewer does for live.
     */
    private static void connectVodViewer(VodViewer v) {
        ViewGroup root = v.rootView;
        ViewerCustomData d = v.customData;
        v.loadingDialog.setOnCancelListener(new DialogCancelListener(v));
        ImageButton mode = (ImageButton) root.findViewById(d.resid_btnShowBigChat);
        mode.setOnClickListener(new ChatModeListener(v, mode));
        root.findViewById(d.resid_btnChatVisible).setOnClickListener(new ChatToggleListener(v));
        root.findViewById(d.resid_touchEventView).setOnTouchListener(new VideoTouchHandler(v));
        v.chatScrollListener = new VodScrollListener(v);
        v.chatTouchListener = new TouchBlockListener(v);
        v.chatList.setOnScrollListener(v.chatScrollListener);
        v.chatList.setOnTouchListener(v.chatTouchListener);
        Button play = (Button) root.findViewById(d.resid_btnPlay);
        play.setOnClickListener(new PlayPauseClickListener(v, play));
        Button speed = (Button) root.findViewById(d.resid_btnPlaySpeed);
        speed.setOnClickListener(new SpeedSelectListener(v, speed));
        root.findViewById(d.resid_btnPrev).setOnClickListener(new PrevVodClickListener(v));
        root.findViewById(d.resid_btnNext).setOnClickListener(new NextVodClickListener(v));
        root.findViewById(d.resid_btnVodList).setOnClickListener(new VodListClickListener(v));
        // A new LayoutChangeListener is added each time this runs and is not removed here.
        v.broadScreenView.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutChangeListener(v, v.broadScreenView));
        // Runs last, once all listeners are in place.
        v.resetPlayback();
    }

    /** The viewer that stop and exit close through the safe-delay dialog; a VOD only once it plays. */
    public final SafeDelayDialogHelper.BroadcastController runningViewer() {
        // Example: a VOD viewer still loading its list has playing false, so this returns null and
        // exitViewer or stop ends the session at once.
        if (liveViewer != null) return liveViewer;
        if (vodViewer != null && vodViewer.playing.get()) return vodViewer;
        return null;
    }

    /** Asks before stopping the running viewer; with none running the session ends at once. */
    public void exitViewer(Activity activity) {
        SafeDelayDialogHelper.BroadcastController viewer = runningViewer();
        if (viewer != null) {
            new SafeDelayDialogHelper().showStopDialog(activity, viewer);
        } else {
            finish(this, activity, false);
        }
    }

    /**
     * Like exitViewer but starts the safe delay without asking first; it is also the fallback when
     * a restart inside restore fails.
     */
    public static void stop(ALiveBroadManager manager, Activity activity) {
        SafeDelayDialogHelper.BroadcastController viewer = manager.runningViewer();
        if (viewer != null) {
            new SafeDelayDialogHelper().startSafeDelay(activity, viewer);
        } else {
            finish(manager, activity, false);
        }
    }

    /**
     * Ends the session. After a stopped viewer the finish runnable runs, then any afterStopAction;
     * with no viewer, a pending afterExitAction runs in place of the finish runnable.
     */
    public static void finish(ALiveBroadManager manager, Activity activity, boolean stopped) {
        // Read before restore, which clears savedState.
        Runnable onFail = manager.savedState != null ? manager.savedState.onFail : null;
        // Only the action matching how the session ended can run; both fields are cleared first so
        // neither runs twice or carries into the next session.
        Runnable after = stopped ? manager.broadcastSession.afterStopAction : manager.viewerSession.afterExitAction;
        manager.broadcastSession.afterStopAction = null;
        manager.viewerSession.afterExitAction = null;

        manager.restore(activity, null);

        // Cases: stopped true runs onFail, then afterStopAction; stopped false with no
        // afterExitAction runs onFail alone; stopped false with afterExitAction A skips onFail and
        // runs A.
        if (onFail != null && (stopped || after == null)) {
            onFail.run();
        }
        if (after != null) {
            after.run();
        }
    }

    /**
     * Drops the current viewer and detaches its layout; a non-null state then starts that viewer
     * again.
     */
    public void restore(Activity activity, ViewerState state) {
        // Each step checks for null, so this also works when nothing is running or the dialog is
        // already gone.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        loadingDialog = null;
        // The VOD viewer's connection is closed before its reference is dropped.
        if (vodViewer != null) {
            vodViewer.disconnectFtp();
        }
        liveViewer = null;
        vodViewer = null;
        SingleShotGate.getInstance().listener = null;
        // Detaches only while contentView is still a child of parentView, so a view already moved
        // elsewhere is left alone.
        if (savedState != null && savedState.contentView.getParent() == savedState.parentView) {
            savedState.parentView.removeView(savedState.contentView);
        }
        savedState = null;

        // The viewers are already cleared, so runningViewer is null and startViewer goes straight
        // to the permission step without the replace dialog.
        if (state != null) {
            try {
                startViewer(activity, state.parentView, state.contentView, state.viewerInfo, state.onStart, state.onFail);
            } catch (Exception e) {
                e.printStackTrace();
                SB_DLog.debugE(TAG, e.getMessage());
                Toast.makeText(activity, e.getMessage(), Toast.LENGTH_SHORT).show();
                // With no viewer left, stop falls through to finish with stopped false, which runs
                // onFail or a pending afterExitAction.
                stop(this, activity);
            }
        }
    }

    /**
     * Live gets a VideoLayoutUpdater on its root layout's next global layout; VOD schedules its
     * chat layout instead.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        if (liveViewer != null) {
            liveViewer.rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new VideoLayoutUpdater(liveViewer, liveViewer.rootLayout));
        }
        if (vodViewer != null) {
            vodViewer.scheduleChatLayout();
        }
    }

    /**
     * Only a playing VOD is affected, through its player listener's onCancel; a live viewer is not
     * touched here.
     */
    public void onPause() {
        if (vodViewer != null && vodViewer.playing.get()) {
            vodViewer.createPlayerListener().onCancel();
        }
    }

    /**
     * Sends onReady only for a VOD that is both playing and ready. Example: playing true but ready
     * false does nothing.
     */
    public void onResume() {
        if (vodViewer != null && vodViewer.playing.get() && vodViewer.ready) {
            vodViewer.createPlayerListener().onReady();
        }
    }

    /**
     * Acts only when the viewer's own activity is the one being destroyed (it reports isDestroyed
     * from the start of its onDestroy), not when an earlier viewer activity ends.
     */
    public void onDestroy() {
        if (activity == null || !activity.isDestroyed()) {
            return;
        }
        // Unlike finish, neither the finish runnable nor any after action runs; the session is
        // dropped without callbacks.
        if (liveViewer != null) {
            liveViewer.onDestroy();
        }
        if (vodViewer != null && vodViewer.playing.get()) {
            vodViewer.stopPlayback(true, null);
        }
        restore(activity, null);
        // Cleared so an onDestroy from a later, unrelated activity returns at the first check.
        activity = null;
    }

    /**
     * Uses the singleton rather than a passed manager, preferring the live viewer's screen view
     * over the VOD one. Example: width 2048 returns with no change; width 2049 switches the view
     * to a software layer.
     */
    public static void checkHardWareAccel(Activity activity, int keyFrameWidth) {
        ALiveBroadManager manager = call();
        final ImageView view = manager.liveViewer != null ? manager.liveViewer.broadScreenView
                : manager.vodViewer != null ? manager.vodViewer.broadScreenView : null;
        if (activity == null || view == null || keyFrameWidth <= MAX_TEXTURE_WIDTH) {
            return;
        }
        // setLayerType is a view call, so it is posted to the UI thread; nothing here switches the
        // layer back.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
        });
    }
}
