/*
 * Builds a two-button alert dialog with a fixed title and shows it through the activity's UI
 * thread, so callers on a background thread can use it. The confirm variant supplies fixed
 * positive and negative labels and passes its two listeners through in that order.
 */
package app.live.net;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

public class DialogHelper {
    public static void showConfirmDialog(Activity ctx, String message, DialogInterface.OnClickListener listener1, DialogInterface.OnClickListener listener2) {
        showDialogWithButtons(ctx, message, "확인", listener1, "취소", listener2);
    }

    public static void showDialogWithButtons(final Activity ctx,
                                             String message,
                                             String button1Text,
                                             DialogInterface.OnClickListener listener1,
                                             String button2Text,
                                             DialogInterface.OnClickListener listener2) {
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ctx);
        alertDialogBuilder
                .setTitle("알림")
                .setMessage(message)
                .setPositiveButton(button1Text, listener1)
                .setNegativeButton(button2Text, listener2);
        // runOnUiThread runs this at once when already on the UI thread and queues it otherwise.
        ctx.runOnUiThread(new Runnable() {
            public void run() {
                alertDialogBuilder.show();
            }
        });
    }
}
