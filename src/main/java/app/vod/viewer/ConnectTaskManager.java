/*
 * Runs a background connect loop per string key and keeps at most one task per key in connectTasks
 * until that task ends. tryConnect refuses new work while running is set or the key is in
 * blockedKeys. Otherwise it registers a TryConnectTask whose remove action drops the key once
 * doInBackground finishes. The task shows an optional progress dialog and retries
 * ConnectCallback.attemptConnect with pauses. It then reports onConnected or onFailed from the
 * background thread and dismisses the dialog. A rate limit kept in static fields is shared by
 * every task.
 */
package app.vod.viewer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import kr.co.zalnevik.libanchorlive.utility.SB_DLog;

public class ConnectTaskManager {
    public interface ConnectCallback {
        boolean attemptConnect();

        void onConnected();

        void onFailed();

        void onStarted();
    }

    public static class TryConnectTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Static, so the window start and the counter are shared across all tasks and keys.
         */
        public static long lastAttemptTime = 0;
        public static int attemptCount = 0;
        public Activity activity;
        public ConnectCallback callback = null;
        public String message;
        public Runnable removeAction;
        public ProgressDialog progressDialog;

        public TryConnectTask(Activity activity, String message, ConnectCallback callback, Runnable removeAction) {
            this.activity = activity;
            this.message = message;
            this.callback = callback;
            this.removeAction = removeAction;
        }

        /**
         * Allows two calls per ten-second window. The first call after a window expires resets the
         * start time and the count to 0. The next call within ten seconds raises the count to 1
         * and passes. The third raises it to 2 and is refused, as is every later call until ten
         * seconds after the window started.
         */
        public final boolean isRateLimited() {
            long now = System.currentTimeMillis();
            if ((now - lastAttemptTime) < (10 * 1000)) {
                attemptCount++;
                if (attemptCount > 1) {
                    SB_DLog.secretW("TryConnectTask", new StringBuilder()
                            .append("limit time over : ")
                            .append(attemptCount).toString());
                    return true;
                }
            } else {
                SB_DLog.secretW("TryConnectTask", "limit time startViewer");
                lastAttemptTime = System.currentTimeMillis();
                attemptCount = 0;
            }
            return false;
        }

        public void dismissDialog() {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                }
            });
        }

        @Override
        public Boolean doInBackground(Void... params) {
            // cnt counts failed attempts. The fifth failure ends the loop without sleeping, so
            // there are at most five attempts and four two-second pauses.
            int cnt = 0;
            boolean connected = false;
            SB_DLog.secretD("TryConnectTask", "doInBackground start");
            try {
                if (!isRateLimited()) {
                    while (!connected) {
                        if (callback.attemptConnect()) {
                            connected = true;
                            break;
                        } else {
                            cnt++;
                            SB_DLog.secretD("TryConnectTask", new StringBuilder()
                                    .append("tryConnectFailed : ")
                                    .append(cnt).toString());
                            if (cnt < 5) {
                                Thread.sleep(1000 * 2);
                            } else {
                                break;
                            }
                            // Cancellation is only noticed after a pause, never while
                            // attemptConnect is running.
                            if (isCancelled()) {
                                SB_DLog.secretD("TryConnectTask", "is cancelled");
                                break;
                            }
                        }
                    }
                }
                // A rate-limited run skips the loop and arrives here with connected false, so it
                // reports onFailed.
                if (connected) {
                    callback.onConnected();
                } else {
                    callback.onFailed();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            dismissDialog();
            // Removing the key lets a later tryConnect for the same key start a new task.
            removeAction.run();
            // Cleared only after dismissDialog has posted its runnable, which needs the activity.
            activity = null;
            SB_DLog.secretD("TryConnectTask", "doInBackground end");
            return connected;
        }

        @Override
        public void onPreExecute() {
            // No dialog is shown when the message is null.
            if (message != null) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        progressDialog = ProgressDialog.show(activity, "", message);
                    }
                });
            }
            if (callback != null) {
                callback.onStarted();
            }
        }
    }

    /**
     * A concurrent map, because keys are added by the caller of tryConnect and removed on the
     * task's background thread.
     */
    public static Map<String, TryConnectTask> connectTasks = new ConcurrentHashMap<String, TryConnectTask>();

    public static Set<String> blockedKeys = new HashSet<String>();

    public static AtomicBoolean running = new AtomicBoolean(false);

    public static void tryConnect(final Activity activity, final String key,
            ConnectCallback callback, String message) {
        if (running.get()) {
            return;
        }
        if (blockedKeys.contains(key)) {
            return;
        }
        // A key whose task is still in flight is ignored, so repeated calls do not stack connect
        // loops.
        if (!connectTasks.containsKey(key)) {
            TryConnectTask task = new TryConnectTask(activity, message, callback, new Runnable() {
                @Override
                public void run() {
                    connectTasks.remove(key);
                    SB_DLog.secretD("TryConnectSocekt", "KEY : " + key + " is Removed");
                }
            });
            connectTasks.put(key, task);
            task.execute();
        }
    }

    /**
     * Clears only the running flag. Existing tasks and blocked keys are left as they are.
     */
    public static void reset() {
        running.set(false);
    }
}
