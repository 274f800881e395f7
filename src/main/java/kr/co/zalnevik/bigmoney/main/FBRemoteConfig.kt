/*
 * Loads the app's settings from Firebase Remote Config and keeps them as one FBData snapshot. Call
 * initRemoteConfig first: it initializes Firebase, sets the minimum fetch interval and registers
 * the bundled defaults. fetchConfig then fetches and activates remote values. Whether or not the
 * fetch succeeds, it builds a new FBData from the active values on the main thread, stores it in
 * fbData and passes it to the callback. Each value is looked up by the name of a KEY constant, so
 * those names must match the Remote Config parameter names.
 */
package kr.co.zalnevik.bigmoney.main

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.firebase.FirebaseApp
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import kr.co.zalnevik.bigmoney.main.webview.SB_DLog
import org.json.JSONArray

object FBRemoteConfig {
    val TAG = "FBRemoteConfig"
    /**
     * Holds empty-string defaults until the first fetchConfig delivers parsed values. After that
     * it is replaced, on the main thread, after each fetch.
     */
    var fbData = FBData()
    /**
     * Only the constant names matter here: KEY does not override toString, so toString() returns
     * the name used as the Remote Config parameter key.
     */
    enum class KEY {
        FREE_7DAYS_EVENT_URL,
        ALLOWED_PRODUCT_CODES,
        CALL_BROAD_LOGOUT_URL,
        CALL_BROAD_PROFILE,
        CALL_BROAD_RETURN_URL,
        CALL_BROAD_URL,
        SERVER_DOMAIN,
        SAVING_PASSWORD_IV,
        PREMIUM_CONTENTS_URLS,
        MEMBER_FIND_PW_URL,
        MEMBER_FIND_ID_URL,
        MEMBER_REGISTER_URL,
        MAX_PW_LENGTH,
        MAX_ID_LENGTH,
        POPUP_ENCOURAGE_LOGIN_URL,
        POPUP_NOTICE_URL,
        USE_TICKET_PRODUCT_CODE,
        POPUP_TRIAL_OVER_URL,
        POPUP_PUSH_AGREE_URL,
        PAYMENT_URL,
        REG_PUSH_URL,
        HOME_URL,
        START_CERT_URL,
        STOCKNAVI_SITE,
        ERROR_URL,
        DEFAULT_NAVI_DATA,
        LIVE_SCHEDULE_URL,
        LIVE_AUTH_URL,
        EVENT_PAGE_URL,
        NOTICE_PAGE_URL,
        TERMS_URL,
        PRIVATE_TERMS_URL,
        SERVICE_INTRO_URL,
        STOCKS_SEARCH_URL,
        CALL_CENTER,
        AUTH_USER_URL,
        AUTH_USER_ACCESSKEY,
        AUTH_USER_SECRETKEY
    }

    /**
     * The settings and defaults calls are started but not awaited. Returning this lets callers
     * chain fetchConfig.
     */
    fun initRemoteConfig(context: Context, resid_defaults: Int): FBRemoteConfig {
        FirebaseApp.initializeApp(context)
        // Debuggable builds may refetch every 10 seconds; other builds every 600 seconds (60 *
        // 10). Inside that window, fetchAndActivate reuses cached values instead of contacting the
        // server.
        val fetchIntervalSec: Long = if (SB_DLog.checkDebuggable(context)) 10 else (60 * 10).toLong()
        val remoteConfig = FirebaseRemoteConfig.getInstance()
        val configSettings = FirebaseRemoteConfigSettings.Builder().setMinimumFetchIntervalInSeconds(fetchIntervalSec).build()
        remoteConfig.setConfigSettingsAsync(configSettings)
        // resid_defaults is an XML resource id. Its entries supply values for keys the server does
        // not provide.
        remoteConfig.setDefaultsAsync(resid_defaults)

        return this
    }

    /**
     * The callback runs once per call, on the main thread, whatever the fetch outcome.
     */
    fun fetchConfig(finished: (FBData) -> Unit) {
        val remoteConfig = FirebaseRemoteConfig.getInstance()

        remoteConfig.fetchAndActivate()
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    // True when this call activated newly fetched values; false when the fetched
                    // values were already active.
                    val updated = task.result
                    SB_DLog.e(TAG, "fetchAncActivte updated = $updated")
                } else {
                    SB_DLog.e(TAG, "fetch Failed")
                }
                // Parse and deliver the values on the main thread
                Handler(Looper.getMainLooper()).post {
                    // Parsing also happens after a failed fetch, so the callback then gets the
                    // values that were already active, or the defaults.
                    fbData = FBData.parseConfig(remoteConfig)
                    finished(fbData)
                }
            }
    }


    /**
     * Field names mirror the KEY constants, but values are bound by position in parseConfig. Apart
     * from the product code list, every value is kept as the raw string, so callers must convert
     * numeric-looking entries such as MAX_PW_LENGTH themselves. START_CERT_URL is a var, so
     * holders of a snapshot can change that one field.
     */
    data class FBData(
        val ALLOWED_PRODUCT_CODES: ArrayList<String> = arrayListOf(),
        val FREE_7DAYS_EVENT_URL: String = "",
        val CALL_BROAD_LOGOUT_URL: String = "",
        val CALL_BROAD_PROFILE: String = "",
        val CALL_BROAD_RETURN_URL: String = "",
        val CALL_BROAD_URL: String = "",
        val SERVER_DOMAIN: String = "",
        val SAVING_PASSWORD_IV: String = "",
        val PREMIUM_CONTENTS_URLS: String = "",
        val MEMBER_FIND_PW_URL: String = "",
        val MEMBER_FIND_ID_URL: String = "",
        val MEMBER_REGISTER_URL: String = "",
        val MAX_PW_LENGTH: String = "",
        val MAX_ID_LENGTH: String = "",
        val POPUP_ENCOURAGE_LOGIN_URL: String = "",
        val POPUP_NOTICE_URL: String = "",
        val USE_TICKET_PRODUCT_CODE: String = "",
        val POPUP_TRIAL_OVER_URL: String = "",
        val POPUP_PUSH_AGREE_URL: String = "",
        val PAYMENT_URL: String = "",
        val REG_PUSH_URL: String = "",
        val HOME_URL: String = "",
        var START_CERT_URL: String = "",
        val STOCKNAVI_SITE: String = "",
        val ERROR_URL: String = "",
        val DEFAULT_NAVI_DATA: String = "",
        val LIVE_SCHEDULE_URL: String = "",
        val LIVE_AUTH_URL: String = "",
        val EVENT_PAGE_URL: String = "",
        val NOTICE_PAGE_URL: String = "",
        val TERMS_URL: String = "",
        val PRIVATE_TERMS_URL: String = "",
        val SERVICE_INTRO_URL: String = "",
        val STOCKS_SEARCH_URL: String = "",
        val CALL_CENTER: String = "",
        val AUTH_USER_URL: String = "",
        val AUTH_USER_ACCESSKEY: String = "",
        val AUTH_USER_SECRETKEY: String = ""
    )
    {
        companion object {
            /**
             * Reads every key from the currently active config; it performs no fetch itself.
             */
            fun parseConfig(remoteConfig: FirebaseRemoteConfig): FBData {
                // Any parse failure is caught, so this list may come back empty or partly filled.
                // For example, ["A","B"] gives [A, B]. Text that is not a JSON array gives an
                // empty list. ["A", 5] gives [A], because the cast of 5 to String throws after "A"
                // was added.
                var ALLOWED_PRODUCT_CODES: ArrayList<String> = arrayListOf()
                try {
                    val JsonStr = remoteConfig.getString(KEY.ALLOWED_PRODUCT_CODES.toString())
                    val codes = JSONArray(JsonStr)
                    for (i in 0 until codes.length()) ALLOWED_PRODUCT_CODES.add(codes.get(i) as String)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                // Arguments are positional and all but the first are String. Their order must
                // match the FBData constructor exactly: a swapped line would compile and silently
                // put a value in the wrong field.
                return FBData(
                    ALLOWED_PRODUCT_CODES,
                    remoteConfig.getString(KEY.FREE_7DAYS_EVENT_URL.toString()),
                    remoteConfig.getString(KEY.CALL_BROAD_LOGOUT_URL.toString()),
                    remoteConfig.getString(KEY.CALL_BROAD_PROFILE.toString()),
                    remoteConfig.getString(KEY.CALL_BROAD_RETURN_URL.toString()),
                    remoteConfig.getString(KEY.CALL_BROAD_URL.toString()),
                    remoteConfig.getString(KEY.SERVER_DOMAIN.toString()),
                    remoteConfig.getString(KEY.SAVING_PASSWORD_IV.toString()),
                    remoteConfig.getString(KEY.PREMIUM_CONTENTS_URLS.toString()),
                    remoteConfig.getString(KEY.MEMBER_FIND_PW_URL.toString()),
                    remoteConfig.getString(KEY.MEMBER_FIND_ID_URL.toString()),
                    remoteConfig.getString(KEY.MEMBER_REGISTER_URL.toString()),
                    remoteConfig.getString(KEY.MAX_PW_LENGTH.toString()),
                    remoteConfig.getString(KEY.MAX_ID_LENGTH.toString()),
                    remoteConfig.getString(KEY.POPUP_ENCOURAGE_LOGIN_URL.toString()),
                    remoteConfig.getString(KEY.POPUP_NOTICE_URL.toString()),
                    remoteConfig.getString(KEY.USE_TICKET_PRODUCT_CODE.toString()),
                    remoteConfig.getString(KEY.POPUP_TRIAL_OVER_URL.toString()),
                    remoteConfig.getString(KEY.POPUP_PUSH_AGREE_URL.toString()),
                    remoteConfig.getString(KEY.PAYMENT_URL.toString()),
                    remoteConfig.getString(KEY.REG_PUSH_URL.toString()),
                    remoteConfig.getString(KEY.HOME_URL.toString()),
                    remoteConfig.getString(KEY.START_CERT_URL.toString()),
                    remoteConfig.getString(KEY.STOCKNAVI_SITE.toString()),
                    remoteConfig.getString(KEY.ERROR_URL.toString()),
                    remoteConfig.getString(KEY.DEFAULT_NAVI_DATA.toString()),
                    remoteConfig.getString(KEY.LIVE_SCHEDULE_URL.toString()),
                    remoteConfig.getString(KEY.LIVE_AUTH_URL.toString()),
                    remoteConfig.getString(KEY.EVENT_PAGE_URL.toString()),
                    remoteConfig.getString(KEY.NOTICE_PAGE_URL.toString()),
                    remoteConfig.getString(KEY.TERMS_URL.toString()),
                    remoteConfig.getString(KEY.PRIVATE_TERMS_URL.toString()),
                    remoteConfig.getString(KEY.SERVICE_INTRO_URL.toString()),
                    remoteConfig.getString(KEY.STOCKS_SEARCH_URL.toString()),
                    remoteConfig.getString(KEY.CALL_CENTER.toString()),
                    remoteConfig.getString(KEY.AUTH_USER_URL.toString()),
                    remoteConfig.getString(KEY.AUTH_USER_ACCESSKEY.toString()),
                    remoteConfig.getString(KEY.AUTH_USER_SECRETKEY.toString())
                )
            }
        }
    }
}
