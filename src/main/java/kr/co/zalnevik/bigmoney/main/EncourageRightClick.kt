/*
 * Returns a click handler for the encourage-login popup's other button. It closes the popup,
 * clears the activity's flag and reference for it, then opens freeSevenDaysUrl with
 * HttpHelper.openWebPage.
 */
package kr.co.zalnevik.bigmoney.main

import android.view.View
import kr.co.zalnevik.bigmoney.main.webview.HttpHelper

fun EncourageRightClick(
    popup: NoticePopup,
    activity: MainActivity,
    freeSevenDaysUrl: String
): (View) -> Unit = {
    popup.closePopup()

    activity.enablePopup_EncourageLogin = false
    activity.encourageLoginPopup = null

    HttpHelper.openWebPage(activity, freeSevenDaysUrl)
}
