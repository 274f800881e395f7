/*
 * Drives stopping a broadcast through a BroadcastController. A confirm dialog, a message dialog or
 * a direct call each set the context and controller, call onStop, then run SafeDelayTask. The task
 * shows a non-cancelable progress dialog and waits on a background thread, for up to 2000 ms, for
 * isReady. It then dismisses that dialog, which calls onDismissed and clears the controller, and
 * clears the context and builder. After each run the helper must be set up again through an entry
 * method before the task or a listener that uses it runs.
 */
package app.live.net;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import kr.co.zalnevik.libanchorlive.utility.SB_DLog;

public class SafeDelayDialogHelper {

    public Context context = null;

    public AlertDialog.Builder dialogBuilder = null;
    public ProgressDialog progressDialog = null;

    /**
     * Shared with the listener classes in this package; the progress dialog's dismiss listener
     * sets it to null at the end of each delay task.
     */
    public BroadcastController controller = null;

    public class SafeDelayTask extends AsyncTask {
        private long startTime = 0;
        @Override
        protected Object doInBackground(Object[] objects) {
            startTime = System.currentTimeMillis();

            // Polls isReady without sleeping until it returns true or more than 2000 ms have
            // passed. Ready after 500 ms logs Normal Quit; never ready logs Force Quit just after
            // 2000 ms. Both paths return null, so onPostExecute does the same cleanup either way.
            while (controller.isReady() == false) {
                if (System.currentTimeMillis() - startTime > 2000) {
                    SB_DLog.debugD("SafeDelayDialog", "Force Quit");
                    return null;
                }
            }
            SB_DLog.debugD("SafeDelayDialog", "Normal Quit");
            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Shown on the UI thread before the background wait starts; context must still be the
            // activity set by an entry method.
            progressDialog = ProgressDialog.show(context, "", "방송 종료 중 입니다...");
            // Not cancelable, so the user cannot close it before the wait ends.
            progressDialog.setCancelable(false);
            progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Runs when onPostExecute dismisses the dialog, so onDismissed always comes
                    // after the wait; the controller is cleared right after.
                    controller.onDismissed();
                    controller = null;
                }
            });
        }
        @Override
        protected void onPostExecute(Object obj) {
            super.onPostExecute(obj);

            // Any exception from dismissing is printed and swallowed so the fields below are still
            // cleared.
            try {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // After this the helper holds no activity or builder, so a new run needs a fresh entry
            // call.
            progressDialog = null;
            dialogBuilder = null;
            context = null;
        }
    }

    /**
     * Called by the helper: onStop before the wait, isReady repeatedly while waiting, onDismissed
     * once the progress dialog closes, and onCancel when the stop dialog is declined.
     */
    public interface BroadcastController {
        boolean isReady();
        void onDismissed();
        void onStop();
        void onCancel();
    }


    /**
     * Skips any dialog and stops at once; ctx must be an activity that can host the progress
     * dialog.
     */
    public void startSafeDelay(Activity ctx, BroadcastController controller) {
        context = ctx;
        this.controller = controller;
        this.controller.onStop();
        new SafeDelayTask().execute(new String[0]);
    }

    public void showStopDialog(Activity ctx, BroadcastController controller) {
        context = ctx;
        this.controller = controller;

        // Confirm calls onStop and then runs the delay task. Cancel only calls onCancel. Back
        // cannot close the dialog.
        dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("알림")
                .setMessage("방송을 종료하시겠습니까?")
                .setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        SafeDelayDialogHelper.this.controller.onStop();
                        new SafeDelayTask().execute(new String[0]);
                    }
                })
                .setNegativeButton("취소", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        SafeDelayDialogHelper.this.controller.onCancel();
                    }
                })
                .setCancelable(false);

        // Only showing is posted to the UI thread; the builder is created and configured on the
        // caller's thread.
        ctx.runOnUiThread(new Runnable() {
            public void run() {
                dialogBuilder.show();
            }
        });
    }

    /**
     * Like showStopDialog but with a caller-supplied message and only a confirm button, so
     * confirming and stopping is the only way to close it.
     */
    public void showMessageDialog(Activity ctx, BroadcastController controller, String message) {
        context = ctx;
        this.controller = controller;

        dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("알림")
                .setMessage(message)
                .setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        SafeDelayDialogHelper.this.controller.onStop();
                        new SafeDelayTask().execute(new String[0]);
                    }
                })
                .setCancelable(false);

        ctx.runOnUiThread(new Runnable() {
            public void run() {
                dialogBuilder.show();
            }
        });
    }
}
