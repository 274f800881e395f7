/*
 * Returns a handler that closes the trial popup and clears its reference.
 */
package kr.co.zalnevik.bigmoney.main

import android.view.View

fun TrialLeftClick(popup: NoticePopup, activity: MainActivity): (View) -> Unit = {
    popup.closePopup()

    activity.trialPopup = null
}
