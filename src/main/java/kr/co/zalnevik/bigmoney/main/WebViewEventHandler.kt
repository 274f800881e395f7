/*
 * Reacts to WebViewController's page events for the main activity. It exposes the activity to page
 * scripts. On page start it checks enabled premium URLs for a former premium user now at the free
 * level. On page finish it either hands the page to ErrorManager as an error or restarts the
 * session timer, and either way it re-enables the home and refresh buttons.
 */
package kr.co.zalnevik.bigmoney.main

import android.net.Uri
import android.util.Log
import android.webkit.WebView
import android.widget.LinearLayout
import kr.co.zalnevik.bigmoney.main.pref.AccountPref
import kr.co.zalnevik.bigmoney.main.webview.SB_DLog
import kr.co.zalnevik.bigmoney.main.webview.WebViewController

internal class WebViewEventHandler(private val activity: MainActivity) : WebViewController.Event {
    override fun webInitFinished(webView: WebView?) {
        // Page scripts can reach the activity's exposed methods through the object named Android.
        webView?.addJavascriptInterface(activity, "Android")
    }

    override fun webPageStarted(webView: WebView?, url: String?) {
        SB_DLog.d("MainActivity", "webPageStarted url: $url")
        if (url != null) {
            var needClearPremiumContentsUrls = false
            for (popup in activity.mapPremiumContentsUrl) {
                // Only entries whose value is true count, and they match by substring: for
                // example, the key "premium" matches any URL containing it.
                if (popup.value && url.contains(popup.key)) {
                    val userLevel = AccountPref.getUserLevel(activity, FBRemoteConfig.fbData.ALLOWED_PRODUCT_CODES)
                    if (LoginActivity.isLoginedUser(activity)
                            && userLevel == AccountPref.getUSERLEVEL_FREE()
                            && AccountPref.getWasPremium(activity)) {
                        needClearPremiumContentsUrls = true
                        // The trial-over popup opens 2.5 seconds later on the activity's handler;
                        // each matching entry that meets the condition posts its own popup.
                        activity.handler.postDelayed({ activity.openPopup_TrialVersionIsOver() },2500)
                    }

                    Log.e("MainActivity", "popup = $popup")
                }
            }
            // This runs once after the loop, however many entries matched.
            if (needClearPremiumContentsUrls) {
                activity.disableAllPremiumContentsUrls()
            }
        }
    }

    override fun webPageFinished(webView: WebView?, url: String?) {
        SB_DLog.d("MainActivity", "webPageFinished url: $url")
        // When webpageErrorCatched returns false, the page counts as good: the session timer
        // starts again and ErrorManager's web error state is finished.
        if (!activity.errorManager.webpageErrorCatched(activity, activity.findViewById(R.id.llBottomMenu), url, FBRemoteConfig.fbData.ERROR_URL)) {
            activity.startSessionTimer()

            activity.errorManager.webErrorFinishCatched()
        }

        // These run after both error and success, so the home button that HomeTabListener disabled
        // comes back after any finished load.
        activity.findViewById<LinearLayout>(R.id.btnHome).isEnabled = true
        activity.findViewById<LinearLayout>(R.id.btnRefresh).isEnabled = true
    }

    override fun webPageReceiveError(webView: WebView?, url: Uri?, errorCode: Int, description: String?) {
        SB_DLog.e("MainActivity", "webPageReceiveError url: $url / $description")
        // Every load error, whatever its errorCode, goes to ErrorManager with only the
        // description.
        activity.errorManager.webviewErrorCatched(activity.findViewById(R.id.llBottomMenu), description)
    }
}
