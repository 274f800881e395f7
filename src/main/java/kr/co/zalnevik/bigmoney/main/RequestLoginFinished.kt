/*
 * Returns a handler that starts FCM registration only on first start, then opens the notice popup
 * and after it the encourage-login popup.
 */
package kr.co.zalnevik.bigmoney.main

fun RequestLoginFinished(activity: MainActivity, firstStart: Boolean): () -> Unit = {
    if (firstStart) {
        activity.initFCMAndRegistration()
    }

    activity.openPopup_Notice {
        activity.openPopup_EncourageLogin()
    }
}
