package kr.co.zalnevik.bigmoney.main

/**
 * finishedValidLogin and the reset of the failed-login count run on every call; the other steps
 * run only on first start.
 */
fun RequestLoginSuccess(activity: MainActivity, firstStart: Boolean): () -> Unit = {
    if (firstStart) {
        activity.refreshUser()
        activity.openPopup_Notice {
            activity.openPopup_EncourageLogin()
        }

        activity.initFCMAndRegistration()
    }
    activity.finishedValidLogin()
    activity.errorManager.loginErrorFinishCatched()
}
