/*
 * Handles a tap on the home tab. While the broadcast container is visible, it sends the broadcast
 * WebView to the remote-config return URL. Otherwise it closes the menu and sub contents and
 * clears the session, with the move to the start certification page passed as the clear's
 * callback.
 */
package kr.co.zalnevik.bigmoney.main

import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.LinearLayout

internal class HomeTabListener(private val activity: MainActivity) : View.OnClickListener {
    override fun onClick(view: View?) {
        val visibility = activity.findViewById<FrameLayout>(R.id.flBroadContainer).visibility

        if (visibility == View.VISIBLE) {
            activity.findViewById<WebView>(R.id.wvBroad).loadUrl(FBRemoteConfig.fbData.CALL_BROAD_RETURN_URL)
        } else {
            activity.closeWingMenu()
            activity.hideSubContents()
            activity.duplicateLoginSessionClear(false) { activity.moveToStartCertificationPage() }

            // The home button stays disabled until a page finishes loading, when
            // WebViewEventHandler.webPageFinished turns it back on.
            activity.findViewById<LinearLayout>(R.id.btnHome).isEnabled = false
        }
    }
}
