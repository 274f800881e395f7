/*
 * Returns a click handler that closes the encourage-login popup, then clears the activity's flag
 * and reference for it.
 */
package kr.co.zalnevik.bigmoney.main

import android.view.View

fun EncourageLeftClick(popup: NoticePopup, activity: MainActivity): (View) -> Unit = {
    popup.closePopup()

    activity.enablePopup_EncourageLogin = false
    activity.encourageLoginPopup = null
}
