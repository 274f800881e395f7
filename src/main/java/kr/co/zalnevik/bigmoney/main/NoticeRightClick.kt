/*
 * Returns a notice-popup handler that closes the popup, clears its flag and reference, then runs
 * finished; unlike NoticeLeftClick, it marks no date.
 */
package kr.co.zalnevik.bigmoney.main

import android.view.View

fun NoticeRightClick(
    popup: NoticePopup,
    activity: MainActivity,
    finished: () -> Unit
): (View) -> Unit = {
    popup.closePopup()

    activity.enablePopup_Notice = false
    activity.noticePopup = null

    finished()
}
