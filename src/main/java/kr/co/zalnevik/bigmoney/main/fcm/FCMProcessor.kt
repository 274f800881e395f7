/*
 * Registers the device for push messages and keeps push-related settings in a private preferences
 * file named by TAG. initFCM stores the registration data, creates the notification channel and
 * asks Play Services to become available. On success it initializes Firebase and fetches the
 * instance ID token, which it hands to sendTokenToServer. sendTokenToServer posts the token to the
 * server and stores it locally only after a success reply from a user who agreed to push. The
 * pref-based methods open the preferences file themselves when pref is null, so they also work
 * before initFCM has run.
 */
package kr.co.zalnevik.bigmoney.main.fcm

import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.SharedPreferences
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import android.util.Log

import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.FirebaseApp
import com.google.firebase.iid.FirebaseInstanceId

import java.net.URLEncoder

import kr.co.zalnevik.bigmoney.main.webview.SB_DLog

import org.json.JSONObject

class FCMProcessor{
    companion object {
        const val TAG = "FCMProcessor"
    }

    private val PREFKEY_TOKEN = "PREFKEY_TOKEN"
    private val PREFKEY_UID = "PREFKEY_UID"
    private val PREFKEY_AGREE = "PREFKEY_AGREE"

    /**
     * This is set only by initFCM; while it is null, sendTokenToServer builds no request and calls
     * neither callback.
     */
    private var fcmRegData: FCMRegData? = null
    private var pref: SharedPreferences? = null

    /**
     * This is true only when the latest savePushAgree call changed the stored value, and initFCM
     * resets it to false.
     */
    var isChangedPushAgree: Boolean = false

    /**
     * For one call, failed may be reached from the Play Services listeners, the token fetch or the
     * server reply, and finished is reached only after a success reply.
     */
    fun initFCM(act: Activity, regData: FCMRegData, failed: (String) -> Unit, finished: () -> Unit) {
        fcmRegData = regData
        isChangedPushAgree = false
        pref = act.getSharedPreferences(TAG, Context.MODE_PRIVATE)
        createNotiChannel(act)
        val availability = GoogleApiAvailability.getInstance()
        // The Firebase initialization and the token fetch happen only in the success listener;
        // cancel and failure each report their own message to failed.
        availability.makeGooglePlayServicesAvailable(act).addOnSuccessListener {
            Log.e(TAG, "GooglePlayServicesAvailable")
            FirebaseApp.initializeApp(act)
            val instanceId = FirebaseInstanceId.getInstance()
            instanceId.getInstanceId().addOnCompleteListener(OnCompleteListener { task ->
                if (!task.isSuccessful) {
                    Log.w(TAG, "getInstanceId failed", task.exception)
                    // When the task carries no exception, the message ends with the word null.
                    failed("getInstanceId Failed : ${task.exception?.localizedMessage ?: null}")
                    return@OnCompleteListener
                }
                Log.w(TAG, "getInstanceId otherFinish")
                // Get new Instance ID token
                val token = task.result?.token
                Log.e(TAG, "token : $token")
                // A non-null token goes on to the server; a null token is reported to failed, so
                // no request is sent.
                token?.let {
                    sendTokenToServer(act, it, failed, finished)
                } ?: let {
                    failed("FCM Init Failed : token is null")
                }
            })
        }.addOnCanceledListener {
            Log.e(TAG, "GooglePlayServices Unavailable : Canceled")
            failed("GooglePlayServices Unavailable : Canceled")
        }.addOnFailureListener {
            Log.e(TAG, "GooglePlayServices Unavailable : Failed")
            failed("GooglePlayServices Unavailable : Failed")
        }
    }

    /**
     * 토큰값을 서버로 전송
     */
    fun sendTokenToServer(context: Context, token: String, failed: (String) -> Unit, finished: () -> Unit) {
        // currentToken is updated before the regData check, so it changes even when no request is
        // made.
        currentToken = token
        fcmRegData?.let { regData ->
            val uid = regData.uid
            val userId = regData.userId
            val productCode = regData.productCode
            val deviceString = regData.deviceString
            // agreePush becomes the numeric ad field: true gives 1, false gives 0.
            val urlAd = if(regData.agreePush) 1 else 0

            var jsonParam = JSONObject()
            jsonParam.put("uid", uid)
            jsonParam.put("userid", userId)
            jsonParam.put("product_code", productCode)
            jsonParam.put("device", deviceString)
            jsonParam.put("os", "android")
            jsonParam.put("reg_id", currentToken)
            jsonParam.put("ad", urlAd)

            // The whole JSON is URL-encoded into one form field json=...; plainParam is the
            // unencoded copy, used only for logging.
            val param = String.format("json=%s", URLEncoder.encode(jsonParam.toString(),"utf-8"))
            val plainParam = String.format("json=%s", jsonParam.toString())
            SB_DLog.e(TAG, "regParam : " + plainParam)
            SB_DLog.e(TAG, "regParam encode: " + param)

            // fcm 등록
            HttpTask(regData.urlAddUser, 5000)
                    .setFailed(failed)
                    .setFinished {
                        // The finished handler receives a nullable body; a null body is reported
                        // as failed("null").
                        if(it == null) failed("null")
                        else {
                            Log.e(TAG, it);
                            // A body that is not JSON, or has no result or msg key, goes to
                            // failed.
                            try {
                                val jsonObj = JSONObject(it)
                                // get throws when result is missing, and the catch below turns
                                // that into a failed call; only a result equal to the string
                                // success counts as success.
                                val result = jsonObj.get("result");
                                if (result == "success") {
                                    // finished is called on success whether or not the token was
                                    // saved, so callers cannot tell from it alone whether a token
                                    // was stored.
                                    if(regData.agreePush)
                                        saveToken(context, token)
                                    else
                                        Log.e(TAG, "not agree push: no save token")
                                    finished();
                                }
                                else
                                    failed(jsonObj.get("msg").toString());
                            } catch (e: Exception) {
                                e.printStackTrace()
                                failed("FCM Reg Failed : ${e.localizedMessage}")
                            }
                        }
                    }
                    .execute("POST", param);
        }
    }

    /**
     * A null token is ignored; apply writes asynchronously, so the value may not be on disk when
     * this returns.
     */
    fun saveToken(context: Context, token: String?) {
        token?.let {
            pref ?: let {
                pref = context.getSharedPreferences(TAG, Context.MODE_PRIVATE)
            }
            pref?.let {
                val editor = it.edit()
                editor.putString(PREFKEY_TOKEN, token)
                editor.apply()
                Log.e(TAG, "save token : ${token}")
            }
        }
    }

    private var currentToken: String? = null

    fun removeToken(context: Context) {

        // deleteInstanceId blocks, so it runs on a new thread; the local token removal below does
        // not wait for it.
        Thread {
            val instanceId = FirebaseInstanceId.getInstance()
            instanceId.deleteInstanceId()
        }.start()

        pref ?: let {
            pref = context.getSharedPreferences(TAG, Context.MODE_PRIVATE)
        }
        pref?.let {
            val editor = it.edit()
            editor.remove(PREFKEY_TOKEN)
            editor.apply()
            Log.e(TAG, "remove token")
        }
    }

    /**
     * This compares against the stored value, which defaults to false. With nothing stored,
     * agree=true writes true and sets the flag; a second call with true writes nothing and clears
     * the flag.
     */
    fun savePushAgree(context: Context, agree: Boolean) {
        pref ?: let {
            pref = context.getSharedPreferences(TAG, Context.MODE_PRIVATE)
        }
        pref?.let {
            val lastPref = it.getBoolean(PREFKEY_AGREE, false)
            if(lastPref != agree) {
                val editor = it.edit()
                editor.putBoolean(PREFKEY_AGREE, agree)
                editor.apply()
                Log.e(TAG, "savePushAgree ${agree}")
                isChangedPushAgree = true
            } else {
                isChangedPushAgree = false
            }
        }
    }

    /**
     * Without a stored value this returns false; pref is non-null at the return because it is
     * assigned just above when missing.
     */
    fun getPushAgree(context: Context): Boolean {
        pref ?: run {
            pref = context.getSharedPreferences(TAG, Context.MODE_PRIVATE)
        }
        return pref!!.getBoolean(PREFKEY_AGREE, false)
    }

    /**
     * This runs only on API 26 and later and creates the channel only when no channel with this ID
     * exists, so an existing channel keeps its current settings.
     */
    private fun createNotiChannel(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val mNotificationManager =
                    context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            val notificationChannel = mNotificationManager.getNotificationChannel(FCMManager.SERVICES_CHANNEL)
            if (notificationChannel == null) {
                val channel = NotificationChannel(FCMManager.SERVICES_CHANNEL,
                        "서비스 알림",
                        NotificationManager.IMPORTANCE_HIGH)

                val audioAttributes = AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build()

                channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                        audioAttributes)
                channel.enableVibration(true)
                // The pattern waits 0 ms and then vibrates for 1000 ms.
                channel.vibrationPattern = longArrayOf(0, 1000)
                channel.setShowBadge(false)

                mNotificationManager.createNotificationChannel(channel)
            }
        }
    }
}
