/*
 * A stateless singleton whose run only passes "update : Yes" to SB_DLog.e.
 */
package kr.co.zalnevik.bigmoney.main

import kr.co.zalnevik.bigmoney.main.webview.SB_DLog

internal object UpdateYesRunnable : Runnable {
    override fun run() {
        SB_DLog.e("MainActivity", "update : Yes")
    }
}
