/*
 * Builds alert dialogs with a 확인 button and shows them through show, which posts to the activity's
 * UI thread so callers on any thread can use them. The shorter openAlertConfirm defaults to
 * cancelable, and the four-argument openAlertTwoButton hands off to another dialog helper instead
 * of building its own.
 */
package kr.co.zalnevik.bigmoney.main.webview;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

/**
 * The app's alert dialogs. Each is shown on the UI thread, since JavaScript callbacks open them
 * from the WebView's bridge thread.
 */
public class AlertDialogHelper {
    public static void openSimpleAlert(Context context, String message) {
        // The context is cast to Activity for runOnUiThread, so a non-Activity context throws
        // ClassCastException.
        show((Activity) context, new AlertDialog.Builder(context).setMessage(message).setPositiveButton("확인", null));
    }

    public static void openAlertConfirm(Activity act, String message, DialogInterface.OnClickListener confirm) {
        openAlertConfirm(act, message, true, confirm);
    }

    public static void openAlertConfirm(Activity act, String message, boolean cancelable, DialogInterface.OnClickListener confirm) {
        show(act, new AlertDialog.Builder(act).setMessage(message).setCancelable(cancelable).setPositiveButton("확인", confirm));
    }

    public static void openAlertTwoButton(Activity act, String message, DialogInterface.OnClickListener positive, DialogInterface.OnClickListener negative) {
        app.live.net.DialogHelper.showConfirmDialog(act, message, positive, negative);
    }

    public static void openAlertTwoButton(Activity act, String message, boolean cancelable,
                                          String positiveText, DialogInterface.OnClickListener positive,
                                          String negativeText, DialogInterface.OnClickListener negative) {
        show(act, new AlertDialog.Builder(act).setMessage(message).setCancelable(cancelable)
                .setPositiveButton(positiveText, positive).setNegativeButton(negativeText, negative));
    }

    /**
     * The builder is configured on the caller's thread, but show runs in the posted Runnable, so
     * the dialog can appear after this method returns.
     */
    private static void show(Activity act, final AlertDialog.Builder builder) {
        act.runOnUiThread(new Runnable() {
            public void run() {
                builder.show();
            }
        });
    }
}
