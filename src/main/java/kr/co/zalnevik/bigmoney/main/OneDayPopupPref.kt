/*
 * Limits three popups (notice, trial over, encourage login) to one showing per day. For each popup
 * it stores the date it was last marked in a private SharedPreferences file. Callers check an
 * enable method before showing a popup and call the matching mark method once it is shown.
 */
package kr.co.zalnevik.bigmoney.main

import android.content.Context
import android.content.SharedPreferences

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class OneDayPopupPref {
    companion object {
        private val PREF = "noice_popup"
        private val PREF_NOTICE_DATE = "popup_notice_date"
        private val PREF_TRIAL_OVER_DATE = "popup_trial_over_date"
        private val PREF_ENCOURAGE_LOGIN_DATE = "popup_encourage_login_date"

        private fun getPref(context: Context): SharedPreferences = context.getSharedPreferences(PREF, Context.MODE_PRIVATE)

        /**
         * Only the month and day are formatted, so 15 March gives "0315" in any year.
         */
        private fun getCurrentDate(): String = SimpleDateFormat("MMdd", Locale.KOREA).format(Date(System.currentTimeMillis()))

        fun enableNoticePopup(context: Context): Boolean = enablePopup(context, PREF_NOTICE_DATE)
        fun markNoticePopupDate(context: Context) {
            markPopupDate(context, PREF_NOTICE_DATE)
        }

        fun enableTrialOverPopup(context: Context): Boolean = enablePopup(context, PREF_TRIAL_OVER_DATE)
        fun markTrialPopupDate(context: Context) {
            markPopupDate(context, PREF_TRIAL_OVER_DATE)
        }

        fun enableEncourageLoginPopup(context: Context): Boolean = enablePopup(context, PREF_ENCOURAGE_LOGIN_DATE)
        fun markEncourageLoginPopupDate(context: Context) {
            markPopupDate(context, PREF_ENCOURAGE_LOGIN_DATE)
        }

        // A popup is shown at most once per day: enabled unless already marked with today's date
        private fun enablePopup(context: Context, pref: String): Boolean {
            // A key that was never marked reads as the empty default, which never equals a
            // four-digit date, so the first check returns true.
            return getPref(context).getString(pref, "") != getCurrentDate()
        }

        private fun markPopupDate(context: Context, pref: String) {
            val currentDate = getCurrentDate()
            // The inner apply is Kotlin's scope function. The trailing apply() commits the edit
            // asynchronously.
            getPref(context).edit().apply {
                putString(pref, currentDate)
            }.apply()
        }
    }
}
