/*
 * Turns incoming FCM data messages into a system notification and, when enabled, an in-app popup,
 * and forwards refreshed tokens to the server through FCMManager. onMessageReceived hands the data
 * map to parsePushData, which continues only when a title or message is present. sendNotification
 * then builds the notification, picks a rotating ID kept in a private SharedPreferences file,
 * attaches a tap PendingIntent, applies sound and vibration per OS version, opens the popup, posts
 * the notification and stores the next ID. Below Oreo, sound and vibration follow the OptionPref
 * push mode; on Oreo and later, defaults are set on the builder instead.
 */
package kr.co.zalnevik.bigmoney.main.fcm

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import kr.co.zalnevik.bigmoney.main.MainActivity
import kr.co.zalnevik.bigmoney.main.PopupActivity
import kr.co.zalnevik.bigmoney.main.R
import kr.co.zalnevik.bigmoney.main.pref.OptionPref
import kr.co.zalnevik.bigmoney.main.webview.SB_DLog

class SBFirebaseMessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // getData() returns only the data payload, so every field used below must arrive as a data
        // key.
        parsePushData(remoteMessage.getData())
    }

    private fun parsePushData(datas: Map<String, String>) {
        datas.keys.forEach { key ->
            Log.e(TAG, "push datas : $key = ${datas[key]}")
        }
        // Missing keys become empty strings, so a message with neither title nor message is
        // dropped without any notification.
        var title = datas["title"] ?: ""
        var message = datas["message"] ?: ""
        if (title.length > 0 || message.length > 0) {
            // The generic keys etc1, etc2 and etc3 map to navi, type and landingUrl in that order.
            val navi = datas["etc1"] ?: ""
            val type = datas["etc2"] ?: ""
            val landingUrl = datas["etc3"] ?: ""

            sendNotification(title, message, navi, type, landingUrl)
        }

    }

    override fun onNewToken(token: String) {
        Log.e(TAG, "Refreshed token: $token")

        // The second lambda is the completion callback and only logs; neither callback retries the
        // upload.
        FCMManager.instance.sendTokenToServer(
            applicationContext, token,
            { msg ->
                Log.e(TAG, msg)
                // The failure callback gets the error message, not a token.
                msg?.apply {
                    Log.d(TAG, "sendTokenToServer(background) : $msg")
                } ?: apply {
                    Log.d(TAG, "sendTokenToServer(background) : msg is null")
                }
            },
            {
                Log.d(TAG, "sendTokenToServer(background) : finish ")
            })

    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param messageBody FCM message body received.
     */
    private fun sendNotification(
        title: String,
        messageBody: String,
        navi: String,
        type: String,
        landingUrl: String
    ) {

        // Only below Oreo does this method honour the user's push option and return early; on Oreo
        // and later it does not check the option here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            if (notUsePush()) {
                SB_DLog.w(TAG, "push not use by option")
                return
            }
        }

        val CHANNEL_ID: String = FCMManager.SERVICES_CHANNEL

        val notiBuilder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.icon)
            .setAutoCancel(true)
            .setContentTitle(title)
            .setContentText(messageBody)



        // Bodies longer than 30 characters get an expandable BigTextStyle, so a 31-character body
        // expands while a 30-character one stays on a single line.
        if (messageBody.length > 30) {
            var builder = NotificationCompat.BigTextStyle(notiBuilder)
            builder.setSummaryText("더 보기 +")
            builder.setBigContentTitle(title)
            builder.bigText(messageBody)
            notiBuilder.setStyle(builder)
        }


        // IDs cycle through 3100..4100: the default is 3100, and a stored 4101 (written after
        // posting 4100) resets to 3100. After a wrap, a new notification replaces any
        // still-visible one with the same ID.
        val notiSeqPref = getSharedPreferences(TAG, Context.MODE_PRIVATE)
        var notiId = notiSeqPref.getInt(NOTI_SEQUENCE, 3100)
        if (notiId > 4100) notiId = 3100

        notiBuilder.apply {
            // The same notiId doubles as the PendingIntent request code, tying each tap intent to
            // its notification.
            setContentIntent(
                createPendingIntent(
                    this@SBFirebaseMessagingService,
                    notiId,
                    title = title,
                    messageBody,
                    navi,
                    type,
                    landingUrl
                )
            )
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                soundAndVibrate_O(notiBuilder)
            } else {
                soundAndVibrate()
            }
        }


        // The popup opens as soon as the message arrives, before the notification is posted and
        // regardless of any tap.
        openPopUpActivity(title, messageBody, navi, type, landingUrl)

        val notiManager: NotificationManager? =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notiManager?.notify(notiId /* ID of notification */, notiBuilder.build())
        SB_DLog.e(TAG, "TEST :: noti sequence $notiId")
        // The next ID is persisted with apply(), which updates memory at once and writes to disk
        // asynchronously.
        notiId++
        notiSeqPref
            .edit()
            .putInt(NOTI_SEQUENCE, notiId)
            .apply()


    }

    private fun notUsePush(): Boolean {

        return !OptionPref.getUsePush(this)

    }

    private fun soundAndVibrate_O(notiBuilder: NotificationCompat.Builder) {
        notiBuilder.priority = NotificationCompat.PRIORITY_HIGH // 오레오 이상에서
        notiBuilder.setDefaults(NotificationCompat.DEFAULT_SOUND or NotificationCompat.DEFAULT_VIBRATE)
        // The pattern {0, 1000} means no initial delay followed by 1000 ms of vibration.
        notiBuilder.setVibrate(longArrayOf(0, 1000))
    }

    private fun soundAndVibrate() {
        // The mode is compared with PushMode ordinals: SOUND_VIB enables both, SOUND only sound,
        // VIB only vibration, and any other value neither.
        val pushMode = OptionPref.getPushMode(this)


        if (pushMode == OptionPref.Companion.PushMode.SOUND_VIB.ordinal
            || pushMode == OptionPref.Companion.PushMode.SOUND.ordinal
        ) {
            playSound_Notification()
        } else {
            SB_DLog.e(TAG, "sound off")
        }



        if (pushMode == OptionPref.Companion.PushMode.SOUND_VIB.ordinal ||

            pushMode == OptionPref.Companion.PushMode.VIB.ordinal
        ) {
            vibrate()
        } else {
            SB_DLog.e(TAG, "vibrate off")
        }
    }

    private fun playSound_Notification() {
        // Plays the user's default notification ringtone once, directly, rather than through the
        // notification builder.
        var soundUri = RingtoneManager.getActualDefaultRingtoneUri(
            applicationContext,
            RingtoneManager.TYPE_NOTIFICATION
        )

        val rtone = RingtoneManager.getRingtone(applicationContext, soundUri)
        rtone.play()
        SB_DLog.e(TAG, "play sound")
    }

    private fun vibrate() {
        val v = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        // Vibrate for 500 milliseconds
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            v.vibrate(
                VibrationEffect.createOneShot(
                    500,
                    VibrationEffect.DEFAULT_AMPLITUDE
                )
            )
            SB_DLog.e(TAG, "vibrate by Oreo")
        } else {
            v.vibrate(500)
            SB_DLog.e(TAG, "vibrate by OldVersion")

        }
    }

    private fun createPendingIntent(
        context: Context,
        requestCode: Int,
        title: String,
        msg: String,
        navi: String,
        type: String,
        landingUrl: String
    ): PendingIntent {
        var intent: Intent
        //url 팝업으로 오픈
        if (type.equals("url") && navi.isEmpty()) {
            intent = PopupActivity.createIntent(
                this,
                true,
                title = title,
                msg,
                navi,
                type,
                landingUrl
            )
        } else {
            intent = Intent(this, MainActivity::class.java)
            intent.apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                putExtra("navi_data", navi)
                putExtra("navi_type", type)
            }
        }
        // The notification ID as request code gives each notification its own PendingIntent, so
        // a tap opens its own push.
        return PendingIntent.getActivity(
            context, requestCode, intent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    private fun openPopUpActivity(
        title: String,
        message: String,
        navi: String,
        type: String,
        landingUrl: String
    ) {

        // When the dialog option is on, the same data is both sent to a new PopupActivity and
        // broadcast locally, which reaches only receivers registered in this app's process.
        if (OptionPref.getPushDialogEnable(this)) {
            startActivity(
                PopupActivity.createIntent(
                    this,
                    false,
                    title = title,
                    message,
                    navi,
                    type,
                    landingUrl
                )
            )
            LocalBroadcastManager.getInstance(this).sendBroadcast(
                PopupActivity.createBroadcastIntent(
                    false,
                    title = title,
                    message,
                    navi,
                    type,
                    landingUrl
                )
            )
            SB_DLog.e(TAG, "openPopUpActivity opened")
        } else {
            SB_DLog.e(TAG, "openPopUpActivity unused")
        }

    }


    companion object {
        /**
         * TAG also names the SharedPreferences file that holds the notification sequence.
         */
        const val TAG: String = "MyFirebaseMsgService"
        const val NOTI_SEQUENCE = "notiSeq"
    }


}
