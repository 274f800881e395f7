/*
 * Supplies two device identifiers as static helpers. The first is a 12-character id that is
 * generated once and kept in private shared preferences, so later calls return the same value. The
 * second is the phone's line number with "+82" swapped for "0". The phone lookup returns an empty
 * string when READ_PHONE_STATE is not granted or the telephony call throws.
 */
package kr.co.zalnevik.bigmoney.main.fcm

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.telephony.TelephonyManager
import androidx.core.content.ContextCompat
import java.util.UUID

/**
 * 핵심 유틸리티
 */
class FCMUtil {

    companion object {

        val PREFKEY_UUID = "PREFKEY_UUID"
        const val TAG = "FCMUtil"

        /**
         * UUID 조회, 없으면 신규로 저장후 리턴하고
         * 있으면 기존 UUID 리턴합니다.
         */
        fun getUniqueId(context: Context): String {
            val prefs: SharedPreferences = context.getSharedPreferences("FCMUtil", Context.MODE_PRIVATE)
            // UUID 조회
            val UUIDvalue = prefs.getString(PREFKEY_UUID, null)
            // UUID가 없으면 랜덤 UUID의 마지막 12자리를 신규 저장
            return if (UUIDvalue == null) {
                val uuid = UUID.randomUUID().toString()
                // The last group of a standard UUID string is 12 hex digits, so the stored id has
                // no dashes; a UUID ending in "-3f2a9c1e7b40" yields "3f2a9c1e7b40".
                val UUIDval = uuid.substring(uuid.length - 12, uuid.length)
                // apply() writes to disk in the background, but the same prefs object already
                // returns the new value, so a second call reuses it.
                prefs.edit().putString(PREFKEY_UUID, UUIDval).apply()
                UUIDval
            } else {
                UUIDvalue
            }
        }

        fun getPhoneNumber(context: Context): String {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                return ""
            }
            val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

            try {
                // For example, "+821012345678" becomes "01012345678". A null line1Number makes
                // replace throw, which the catch below turns into an empty string.
                return telephonyManager.line1Number.replace("+82", "0")
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return ""
        }
    }
}
