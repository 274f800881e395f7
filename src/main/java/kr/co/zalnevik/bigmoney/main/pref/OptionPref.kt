/*
 * Keeps the user's push and rendering options in one private SharedPreferences file, reached
 * through static helpers on the companion object. Every getter opens the file on each call and
 * falls back to a fixed default when its key was never written. Every setter edits that same file
 * and saves with apply, which returns at once and writes to disk in the background.
 */
package kr.co.zalnevik.bigmoney.main.pref

import android.content.Context
import android.content.SharedPreferences

class OptionPref {

    companion object {

        private val PREF = "option"
        private val PREF_PUSH_USE = "option_push_use"
        private val PREF_PUSH_MODE = "option_push_mode"
        private val PREF_PUSH_DIALOG = "option_push_dialog" // 푸시 팝업을 사용여부 : true 사용함, false 사용하지 않음
        private val PREF_USE_HARD_ACCEL = "option_hard_accel" // 하드웨어 가속 사용(HardWare Acceleration)

        /**
         * Only the ordinal is stored, so reordering these constants changes what values already on
         * disk mean.
         */
        enum class PushMode {
            SOUND_VIB, // 0
            SOUND, // 1
            VIB,  // 2
            MUTE // 3
        }

        private fun getPref(context: Context): SharedPreferences {
            return context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        }

        fun getUsePush(context: Context): Boolean {
            return getPref(context).getBoolean(PREF_PUSH_USE, true)
        }

        fun setUsePush(context: Context, use: Boolean) {
            val pref = getPref(context).edit()
            pref.putBoolean(PREF_PUSH_USE, use)
            // apply updates the in-memory copy at once, so a getter called right after this
            // already sees the new value.
            pref.apply()
        }

        /**
         * Returns the raw stored ordinal rather than a PushMode, unchecked against the enum's
         * range; the default 0 matches SOUND_VIB.
         */
        fun getPushMode(context: Context): Int {
            return getPref(context).getInt(PREF_PUSH_MODE, 0)
        }

        fun setPushMode(context: Context, mode: PushMode) {
            val pref = getPref(context).edit()
            pref.putInt(PREF_PUSH_MODE, mode.ordinal)
            pref.apply()
        }

        // 푸시 Dialog 사용 여부를 반환한다.
        fun getPushDialogEnable(context: Context): Boolean {
            return getPref(context).getBoolean(PREF_PUSH_DIALOG, true)
        }

        // 푸시 Dialog 사용 여부를 설정한다.
        fun setPushDialogEnable(context: Context, enable: Boolean) {
            getPref(context).edit().putBoolean(PREF_PUSH_DIALOG, enable).apply()
        }

        // 하드웨어 가속 사용(HardWare Acceleration)
        fun getUseHardAccel(context: Context): Boolean {
            // Defaults to true, so hardware acceleration stays on until the user turns it off.
            return getPref(context).getBoolean(PREF_USE_HARD_ACCEL, true)
        }

        // 하드웨어 가속 사용 설정(HardWare Acceleration)
        fun setUseHardAccel(context: Context, enable: Boolean) {
            getPref(context).edit().putBoolean(PREF_USE_HARD_ACCEL, enable).apply()
        }
    }
}
