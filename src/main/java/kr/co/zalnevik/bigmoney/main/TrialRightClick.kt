/*
 * Like TrialLeftClick, but it also moves to the payment page afterwards.
 */
package kr.co.zalnevik.bigmoney.main

import android.view.View

fun TrialRightClick(popup: NoticePopup, activity: MainActivity): (View) -> Unit = {
    popup.closePopup()

    activity.trialPopup = null
    activity.moveToPaymentPage()
}
