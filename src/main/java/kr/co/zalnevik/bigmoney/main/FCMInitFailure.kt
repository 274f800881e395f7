/*
 * Callback for failed FCM setup that only logs the given reason, which may be null.
 */
package kr.co.zalnevik.bigmoney.main

import kr.co.zalnevik.bigmoney.main.webview.SB_DLog

internal object FCMInitFailure : ((String?) -> Unit) {
    override fun invoke(reason: String?) {
        SB_DLog.e("MainActivity", "init FCM Failed : $reason")
    }
}
