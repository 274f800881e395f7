/*
 * Returns the login failure handler, whose work runs on the UI thread. An HTTP error closes the
 * progress dialog and goes to ErrorManager's login error flow. Any other message forces a logout,
 * shown with an indefinite snackbar.
 */
package kr.co.zalnevik.bigmoney.main

import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.material.snackbar.Snackbar
import kr.co.zalnevik.bigmoney.main.webview.SB_DLog

fun RequestLoginError(activity: MainActivity): (message: String) -> Unit = message@{ message ->

    // HTTP 오류가 아니면 강제 로그아웃 처리한다.
    activity.runOnUiThread {
        // This is a plain substring test: a message such as "HTTP 500" takes the error flow, and
        // every other message, such as an invalid key, logs out.
        if (message.contains("HTTP")) {
            activity.progressStart?.dismiss()
            activity.errorManager.loginErrorCatched(activity.findViewById<ConstraintLayout>(R.id.llBottomMenu))
        } else {
            SB_DLog.e("MainActivity", "login otherFinish : invalid key")
            activity.progressStart?.dismiss()
            val snackBar = Snackbar.make(activity.findViewById<ConstraintLayout>(R.id.llBottomMenu), R.string.forceLogout, Snackbar.LENGTH_INDEFINITE)

            snackBar.setAction("확인") { }
            snackBar.show()
            activity.logoutProcess()
            activity.isFinishedFirstLogin.set(true)
            activity.errorManager.loginErrorFinishCatched()
        }
    }
}
