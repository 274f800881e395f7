/*
 * Routes local broadcasts to the activity. Intents with a "command" extra go to parseCommandData,
 * and any other intent goes to parseNaviData. The parsed result is navigated to at once if the
 * first login has finished, or reserved otherwise.
 */
package kr.co.zalnevik.bigmoney.main

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kr.co.zalnevik.bigmoney.main.webview.SB_DLog

internal class LocalReceiver(private val activity: MainActivity): BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        SB_DLog.e("MainActivity", "Local Received")
        activity.resumeLoginBlock = false// 인텐트로 페이지를 연거라면 로그인 블록 해제
        // resumeLoginBlock is already cleared even when the intent is null.
        if (intent == null) return

        when {
            intent.hasExtra("command") -> activity.parseCommandData(intent)
            else -> activity.parseNaviData(intent) { naviData, naviType: String ->
                if (activity.isFinishedFirstLogin.get()) {
                    // Set back to true only on this immediate-navigation path; reservation leaves
                    // it false.
                    activity.resumeLoginBlock = true
                    activity.startNavigation(naviData, naviType)
                } else {
                    activity.reservationToNavi(naviData, naviType)
                }
            }
        }
    }
}
