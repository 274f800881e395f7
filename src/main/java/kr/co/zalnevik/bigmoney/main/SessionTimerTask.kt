package kr.co.zalnevik.bigmoney.main

import android.content.DialogInterface
import java.util.TimerTask
import kr.co.zalnevik.bigmoney.main.webview.AlertDialogHelper

class SessionTimerTask(private val activity: MainActivity) : TimerTask() {

    /**
     * Runs on the Timer's thread, so the session clear (WebView calls) and the dialog are posted
     * to the UI thread.
     */
    override fun run() {
        // 세션이 만료되면 세션을 정리하고 재로그인을 안내한다.
        activity.stopSessionTimer()

        activity.runOnUiThread {
            // The empty callback means nothing waits for the clear to finish.
            activity.duplicateLoginSessionClear {
            }

            AlertDialogHelper.openAlertConfirm(
                activity,
                activity.getString(R.string.sessionExpired),
                false,
                DialogInterface.OnClickListener { _, _ ->
                    activity.closeWingMenu()
                    // Confirming closes the menu and requests login again.
                    activity.requestLogin(true)
                }
            )
        }
    }
}
