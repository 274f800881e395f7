package kr.co.zalnevik.libanchorlive;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.ViewGroup;

import app.live.crypto.ServerInfoManager;

import kr.co.zalnevik.libanchorlive.viewer.ViewerCustomData;
import kr.co.zalnevik.libanchorlive.viewer.ViewerInfo;

/**
 * Central controller of the viewer library: one instance, reached through call().
 */
public class ALiveBroadManager {

    public interface ServerInfoCallback extends ServerInfoManager.LoadListener {
        void onLoaded();
        void onFailed(String msg);
    }

    public static class Options {
        public boolean dataAllow;
    }

    public static class ViewerSession {
        public Runnable afterExitAction;
    }

    public static class BroadcastSession {
        public Runnable afterStopAction;
    }

    private static ALiveBroadManager instance;

    public final Options options = new Options();
    public final ViewerSession viewerSession = new ViewerSession();
    public final BroadcastSession broadcastSession = new BroadcastSession();
    public Bundle savedState;

    public static synchronized ALiveBroadManager call() {
        if (instance == null) {
            instance = new ALiveBroadManager();
        }
        return instance;
    }

    public void setViewerCustomData(ViewerCustomData data) {
    }

    public void startViewer(Activity activity, ViewGroup parentView, ViewGroup contentView, ViewerInfo viewerInfo,
                            Runnable onStart, Runnable onFail) throws Exception {
    }

    public void exitViewer(Activity activity) {
    }

    public void confirm(Activity activity) {
    }

    public void restore(Activity activity, Bundle state) {
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void onDestroy() {
    }

    public static void onPermissionsGranted(ALiveBroadManager manager, Activity activity, boolean dataAllow) {
    }

    public static void onPermissionDenied(ALiveBroadManager manager, Activity activity) {
    }

    public static void stop(ALiveBroadManager manager, Activity activity) {
    }

    public static void finish(ALiveBroadManager manager, Activity activity, boolean flag) {
    }

    public static void checkHardWareAccel(Activity activity, int keyFrameWidth) {
    }
}
