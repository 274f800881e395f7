/*
 * On click, opens a two-button dialog with the logout question; only the confirm button has a
 * listener, and it runs logoutProcess.
 */
package kr.co.zalnevik.bigmoney.main

import android.content.DialogInterface
import android.view.View
import kr.co.zalnevik.bigmoney.main.webview.AlertDialogHelper

internal class LogoutListener(private val activity: MainActivity) : View.OnClickListener {
    override fun onClick(view: View?) {
        val confirmMessage = activity.getString(R.string.alertLogoutQuestion)
        val confirmListener = DialogInterface.OnClickListener { _, _ -> activity.logoutProcess() }
        AlertDialogHelper.openAlertTwoButton(activity, confirmMessage, confirmListener, null)
    }
}
