/*
 * Shows a progress dialog, then fetches remote config through FBRemoteConfig with defaults from
 * remote_config_defaults. In the callback it copies the URLs into the activity, builds tabs, the
 * wing menu and sub-contents, marks the fetch done, and starts login with the dialog still open.
 */
package kr.co.zalnevik.bigmoney.main

import android.app.ProgressDialog
import kr.co.zalnevik.bigmoney.main.webview.SB_DLog

internal class FetchConfigRunnable(private val activity: MainActivity) : Runnable {
    override fun run() {
        // Kept on the activity so the callback below can change its message.
        activity.progressStart = ProgressDialog.show(activity, null, activity.getString(R.string.checkServerInfo))
        FBRemoteConfig.initRemoteConfig(activity, R.xml.remote_config_defaults).fetchConfig { remoteData ->
                    SB_DLog.e("MainActivity", "FB Fetch Finised")
                    // Back press stays blocked until this callback runs.
                    activity.blockToBackPress.set(false)
                    activity.stocknavi_site = remoteData.STOCKNAVI_SITE
                    activity.certificationURL = remoteData.START_CERT_URL
                    activity.initPremiumContentsUrls(remoteData)
                    activity.initTabButtons()
                    activity.initWingMenuButtons()
                    activity.initSubContents()

                    // Set only after every init call above has returned.
                    activity.isFetched.set(true)
                    activity.progressStart?.setMessage(activity.getString(R.string.checkUserInfo))
                    activity.requestLogin(true)
        }
    }
}
