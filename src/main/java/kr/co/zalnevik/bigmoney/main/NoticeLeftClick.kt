package kr.co.zalnevik.bigmoney.main

import android.view.View

/**
 * Marks the notice date before closing, unlike NoticeRightClick; finished runs last.
 */
fun NoticeLeftClick(
    popup: NoticePopup,
    activity: MainActivity,
    finished: () -> Unit
): (View) -> Unit = {
    OneDayPopupPref.markNoticePopupDate(activity)

    popup.closePopup()

    activity.enablePopup_Notice = false
    activity.noticePopup = null

    finished()
}
