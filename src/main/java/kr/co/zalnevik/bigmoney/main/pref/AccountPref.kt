/*
 * Keeps account, login and subscription details in a private SharedPreferences file named
 * "account". Every function lives in the companion object, and nothing is cached, so each call
 * reads or edits the file directly. String getters default to an empty string when a key is
 * missing. getUserLevel derives premium or free status by combining the stored product code with
 * getRemainDate, which counts whole days left until the end of the stored end date.
 * removeAccountInfo clears login and product entries but leaves the UID, the push-agreement flag
 * and the was-premium flag in place.
 */
package kr.co.zalnevik.bigmoney.main.pref

import android.content.Context
import android.content.SharedPreferences

import java.text.SimpleDateFormat
import java.util.Locale

class AccountPref {

    companion object {
        private var PREF: String = "account"
        private var PREF_USER_ID: String = "userId"
        private var PREF_ENCRYPTED_PASSWORD: String = "encryptedPassword"
        private var PREF_USER_NUMBER: String = "userNumber"
        private var PREF_UID: String = "PREF_UID"

        private var PREF_START_DATE: String = "start_date"
        private var PREF_END_DATE: String = "end_date"
        private var PREF_PRODUCT_CODE: String = "productCode"
        private var PREF_PRODUCT_NAME: String = "productName"

        private var PREF_NICKNAME: String = "nickname"
        private var PREF_FIRST_AGREE_OF_PUSH = "firstagreeofpush"

        private var PREF_WAS_PREMIUM = "PREF_WAS_PREMIUM"

        /**
         * Writes through this file use apply(), so values are visible in memory at once and reach
         * disk asynchronously.
         */
        private fun getPref(context: Context): SharedPreferences {
            return context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        }

        fun getUserId(context: Context): String {
            return getPref(context).getString(PREF_USER_ID, "")!!
        }

        fun getEncryptedPassword(context: Context): String {
            return getPref(context).getString(PREF_ENCRYPTED_PASSWORD, "")!!
        }

        fun getUserNumber(context: Context): String {
            return getPref(context).getString(PREF_USER_NUMBER, "")!!
        }

        fun setUserNumber(context: Context, userNumber: String) {
            with(getPref(context).edit()) {
                putString(PREF_USER_NUMBER, userNumber)

                apply()
            }
        }

        fun getUID(context: Context): String {
            return getPref(context).getString(PREF_UID, "")!!
        }

        /**
         * The parameter is named userNumber, but the value is stored under PREF_UID and not
         * PREF_USER_NUMBER.
         */
        fun setUID(context: Context, userNumber: String) {
            with(getPref(context).edit()) {
                putString(PREF_UID, userNumber)

                apply()
            }
        }

        /**
         * Levels are string codes: "1" means premium and "-1" means free.
         */
        private var USERLEVEL_PREMIUM = "1"

        fun getUSERLEVEL_PREMIUM(): String {
            return USERLEVEL_PREMIUM
        }


        private var USERLEVEL_FREE = "-1"

        fun getUSERLEVEL_FREE(): String {
            return USERLEVEL_FREE
        }

        /**
         * Premium requires the stored product code to appear in productCodes and an end date not
         * yet passed. The last day (getRemainDate 0) still counts as premium.
         */
        fun getUserLevel(context: Context, productCodes: ArrayList<String>): String {
            // isPremium holds the matching code or null. An empty stored code matches only if
            // productCodes itself contains "".
            var isPremium = productCodes.firstOrNull { it == getProductCode(context) }
            if (getRemainDate(context) >= 0 && isPremium != null) {
                return getUSERLEVEL_PREMIUM()
            } else {
                return getUSERLEVEL_FREE()
            }
        }

        fun getProductCode(context: Context): String {
            return getPref(context).getString(PREF_PRODUCT_CODE, "")!!
        }

        fun setProductCode(context: Context, value: String) {
            with(getPref(context).edit()) {
                putString(PREF_PRODUCT_CODE, value)
                apply()
            }
        }

        fun getProductName(context: Context): String {
            return getPref(context).getString(PREF_PRODUCT_NAME, "")!!
        }

        fun getStartDate(context: Context): String {
            return getPref(context).getString(PREF_START_DATE, "")!!
        }


        fun getEndDate(context: Context): String {
            return getPref(context).getString(PREF_END_DATE, "")!!
        }

        /**
         * Returns -1 when no end date is stored or the end moment has passed; otherwise it returns
         * whole days left, rounded down. For example, 36 hours left gives 1, and 10 hours left
         * gives 0.
         */
        fun getRemainDate(context: Context): Int {
            var endDate = getEndDate(context)
            if (endDate.length == 0) return -1
            val formatter = SimpleDateFormat("yyyy-MM-dd-hh-mm-ss", Locale.KOREA)

            // The end date is expected as year-month-day separated by dashes; the appended time
            // places the deadline at the end of that day.
            var startDate = String.format("%s-23-59-59", endDate)
            // parse throws ParseException when the stored end date does not fit this pattern.
            val p = formatter.parse(startDate)
            var tmp = p.getTime() - System.currentTimeMillis()
            if (tmp < 0) return -1

            // 60 * 60 * 24 * 1000 is 86,400,000 ms per day; integer division drops any partial
            // day.
            return (tmp / (60 * 60 * 24 * 1000)).toInt()
        }

        fun saveAccountInfo(
            context: Context,
            userid: String,
            encryptedPassword: String,
            userNumber: String
        ) {
            // The three login fields are written in one batch, so they change together.
            with(getPref(context).edit()) {
                putString(PREF_USER_ID, userid)
                putString(PREF_ENCRYPTED_PASSWORD, encryptedPassword)
                putString(PREF_USER_NUMBER, userNumber)
                apply()
            }
        }

        fun saveUserProductInfo(
            context: Context,
            productCode: String,
            productName: String,
            startDate: String,
            endDate: String
        ) {
            with(getPref(context).edit()) {
                putString(PREF_PRODUCT_CODE, productCode)
                putString(PREF_PRODUCT_NAME, productName)
                putString(PREF_START_DATE, startDate)
                putString(PREF_END_DATE, endDate)
                apply()
            }
        }

        fun getNickname(context: Context): String {
            return getPref(context).getString(PREF_NICKNAME, "")!!
        }

        fun setNickname(context: Context, value: String) {
            with(getPref(context).edit()) {
                putString(PREF_NICKNAME, value)
                apply()
            }
        }

        fun getFirstAgreeOfPush(context: Context): Boolean {
            // The default is true, so a user who never answered counts as having agreed.
            return getPref(context).getBoolean(PREF_FIRST_AGREE_OF_PUSH, true)
        }

        fun setFirstAgreeOfPush(context: Context, value: Boolean) {
            with(getPref(context).edit()) {
                putBoolean(PREF_FIRST_AGREE_OF_PUSH, value)
                apply()
            }
        }

        /**
         * Only these eight keys are removed; the UID, the first-agree flag and the was-premium
         * flag survive logout.
         */
        fun removeAccountInfo(context: Context) {
            with(getPref(context).edit()) {
                remove(PREF_USER_ID)
                remove(PREF_ENCRYPTED_PASSWORD)
                remove(PREF_USER_NUMBER)
                remove(PREF_START_DATE)
                remove(PREF_END_DATE)
                remove(PREF_PRODUCT_CODE)
                remove(PREF_PRODUCT_NAME)
                remove(PREF_NICKNAME)
                apply()
            }
        }

        fun savePremiumLog( context: Context){
            with(getPref(context).edit()) {
                // Nothing in this class resets the flag, so once set it stays true until the app's
                // data is cleared.
                putBoolean(PREF_WAS_PREMIUM, true)
                apply()
            }
        }
        fun getWasPremium( context: Context): Boolean{
            return getPref(context).getBoolean(PREF_WAS_PREMIUM, false)
        }


    }


}
