/*
 * Answers ErrorManager's events for the main screen. A caught error stops the session timer,
 * disables the tab buttons and closes the wing menu. A retry requests login again. A final login
 * failure ends the activity, and a final WebView failure ends it after a confirm dialog.
 */
package kr.co.zalnevik.bigmoney.main

import android.content.DialogInterface
import kr.co.zalnevik.bigmoney.main.webview.AlertDialogHelper

internal class ErrorEventHandler(private val activity: MainActivity) : ErrorManager.Event {
    override fun errorCatched() {
        activity.stopSessionTimer()
        activity.disableTabButtons()
        activity.closeWingMenu()
    }

    override fun retryLogin() {
        activity.requestLogin(true)
    }

    override fun lastFailed_login() {
        activity.finish()
    }

    override fun lastFailed_webview() {
        val lastMessageWebviewError = activity.getString(R.string.lastMessageWebviewError)
        AlertDialogHelper.openAlertConfirm(activity, lastMessageWebviewError, false, DialogInterface.OnClickListener { _, _ -> activity.finish() })
    }
}
