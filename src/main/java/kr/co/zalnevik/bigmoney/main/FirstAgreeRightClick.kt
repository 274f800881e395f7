/*
 * Returns the accept handler of the first push-consent popup: it closes the popup, saves push
 * consent, then runs finished.
 */
package kr.co.zalnevik.bigmoney.main

import android.view.View

fun FirstAgreeRightClick(
    popup: NoticePopup,
    activity: MainActivity,
    finished: () -> Unit
): (View) -> Unit = {
    popup.closePopup()
    activity.firstAgreePopup = null

    // 푸시 수신 동의로 저장한다.
    activity.saveFirstPushUserInfo(true)

    finished()
}
