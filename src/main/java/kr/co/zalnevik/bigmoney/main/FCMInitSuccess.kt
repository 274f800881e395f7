/*
 * Callback for successful FCM setup that only writes a log line.
 */
package kr.co.zalnevik.bigmoney.main

import kr.co.zalnevik.bigmoney.main.webview.SB_DLog

internal object FCMInitSuccess : (() -> Unit) {
    override fun invoke() {
        SB_DLog.e("MainActivity", "init FCM Success ")
    }
}
