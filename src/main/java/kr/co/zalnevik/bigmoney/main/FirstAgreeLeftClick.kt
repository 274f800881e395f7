/*
 * Returns the decline handler of the first push-consent popup. It closes the popup, saves push
 * refusal, shows where the choice can be changed, then runs finished.
 */
package kr.co.zalnevik.bigmoney.main

import android.view.View
import kr.co.zalnevik.bigmoney.main.webview.AlertDialogHelper

fun FirstAgreeLeftClick(
    popup: NoticePopup,
    activity: MainActivity,
    finished: () -> Unit
): (View) -> Unit = {
    popup.closePopup()

    activity.firstAgreePopup = null

    // 푸시 수신 거부로 저장한다.
    activity.saveFirstPushUserInfo(false)

    AlertDialogHelper.openSimpleAlert(activity, "수신 동의 여부는\n[왼쪽 상단 메뉴] -> [설정]에서 변경 가능합니다.")

    finished()
}
