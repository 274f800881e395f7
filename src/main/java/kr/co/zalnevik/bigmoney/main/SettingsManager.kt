/*
 * Builds the settings screen once and keeps it in rootView: it inflates the settings layout, then
 * appends option rows into two containers, with push options first and app info after. Each switch
 * row takes its starting value from FCMManager or OptionPref and writes the new value back to the
 * same store when it is toggled. The push section depends on the OS level. From API 26 the
 * push-mode row opens the system notification settings for the app's default channel. Older
 * versions get a use-push switch and a push-mode row that opens a single-choice dialog over the
 * labels in items.
 */
package kr.co.zalnevik.bigmoney.main

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import kr.co.zalnevik.bigmoney.main.fcm.FCMManager
import kr.co.zalnevik.bigmoney.main.pref.OptionPref
import kr.co.zalnevik.bigmoney.main.pref.OptionPref.Companion.PushMode
import kr.co.zalnevik.bigmoney.main.ui.SwitchOption
import kr.co.zalnevik.bigmoney.main.webview.SB_DLog

class SettingsManager{
    private val TAG = "SettingsManager"

    /**
     * Stays null until init runs, and also serves as the flag that the screen has already been
     * built.
     */
    var rootView: ViewGroup? =null
    private var llPushOptionSocket: ViewGroup? =null
    private var llInfoOptionSocket: ViewGroup ?=null
    private var items: Array<String?>? =null     //Push Mode label 저장. ( 0: 알림음+진동 | 1:알림음 | 2: 진동 | 3: 무음 )
    /**
     * Holds the push-mode row built by whichever variant ran, so later lookups and the click
     * listener work on that row.
     */
    private var pushModeOption: ViewGroup?=null

    fun init(context: Context, layoutInflater: LayoutInflater){
        // Only the first call builds the views. Later calls do nothing, so rows are never appended
        // twice and callers keep getting the same rootView.
        if(rootView == null){
            rootView = layoutInflater.inflate(R.layout.settings, null) as ViewGroup

            llPushOptionSocket = rootView?.findViewById(R.id.llPushOptionSocket) // push setting div
            llInfoOptionSocket = rootView?.findViewById(R.id.llInfoOptionSocket)

            // The labels must exist before the push-mode row is built, because that row and its
            // dialog index this array with the stored mode.
            items = arrayOf(context.getString(R.string.pushMode_sound_vib)
                    ,context.getString(R.string.pushMode_sound)
                    ,context.getString(R.string.pushMode_vib)
                    ,context.getString(R.string.pushMode_mute))

            // Rows appear in the socket in the order of these calls, so reordering the calls
            // reorders the screen.
            addAgreePushOption(context, layoutInflater)
            // On API 26 and above the use-push switch is left out, and the push-mode row opens the
            // system notification page instead of the in-app dialog.
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
                // API 26
                addPushModeOption_Oreo(context, layoutInflater)
                addPushDialogOption(context, layoutInflater)
            } else {
                addUsePushOption(context, layoutInflater)
                addPushModeOption(context, layoutInflater)
                addPushDialogOption(context, layoutInflater)
            }
            addAppInfoOption(context, layoutInflater)
        }
    }

    // 서비스 푸시 설정
    private fun addAgreePushOption(context: Context, inflater: LayoutInflater){
        // The switch starts at the agreement stored by FCMManager, and each toggle saves the new
        // value back there.
        val agree: Boolean = FCMManager.instance.getPushAgree(context)
        val option: SwitchOption = SwitchOption.create(inflater, R.layout.option_switch, R.id.switchButton,
                R.id.tvTitle, R.id.tvSubtitle)
        val title = context.getString(R.string.agreePushTitle)
        val subTitle = context.getString(R.string.agreePushSubTitle)
        option.setInfo(title, subTitle, agree)
        option.setCallback({ // 스위치 버튼이 눌려졌을때
            SB_DLog.d(TAG, "switch On : agree push")
            FCMManager.instance.savePushAgree(context, true)
        }, {
            SB_DLog.d(TAG, "switch off : disagree push ")
            FCMManager.instance.savePushAgree(context, false)
        })
        llPushOptionSocket?.addView(option.rootView)
    }
    // Push 설정
    private fun addUsePushOption(context: Context, inflater: LayoutInflater){
        // Shown only below API 26, and backed by the use-push flag in OptionPref.
        val use: Boolean = OptionPref.getUsePush(context)
        val pushDialogOption : SwitchOption = SwitchOption.create(inflater, R.layout.option_switch, R.id.switchButton, R.id.tvTitle, R.id.tvSubtitle)

        val title = context.getString(R.string.usePushTitle)
        val subTitle = context.getString(R.string.usePushSubTitle)
        pushDialogOption.setInfo(title, subTitle, use)
        pushDialogOption.setCallback({ // 스위치 버튼이 눌려졌을때
            SB_DLog.d(TAG, "switch On : use push")
            OptionPref.setUsePush(context, true)
        }, {
            SB_DLog.d(TAG, "switch off : unuse push ")
            OptionPref.setUsePush(context, false)
        })
        llPushOptionSocket?.addView(pushDialogOption.rootView)
    }
    private fun addPushModeOption(context: Context, inflater: LayoutInflater){
        // Below API 26 this row hides the subtitle and shows the current mode label, which is the
        // reverse of the Oreo variant.
        pushModeOption = inflater.inflate(R.layout.option_push_mode, null) as ViewGroup
        if (pushModeOption != null) {
            llPushOptionSocket?.addView(pushModeOption)
            val pushModeOptionSub = pushModeOption!!.findViewById<TextView>(R.id.pushModeSubtitle)
            pushModeOptionSub.visibility = View.GONE
            val llPushModeDisplay = pushModeOption!!.findViewById<LinearLayout>(R.id.llPushModeDisplay)
            llPushModeDisplay.visibility = View.VISIBLE
            pushModeOption!!.setOnClickListener(View.OnClickListener { view: View? ->
                SB_DLog.e(TAG, "push mode touch : Marshmallow")
                openPushModeDialog(context)
            })
            // The stored mode is used directly as an index into items. For example, mode 2 shows
            // the third label, the vibration-only text.
            val mode = OptionPref.getPushMode(context)
            // The label is looked up through the socket, so this only finds it because the row was
            // added to the socket above.
            val tvPushMode = llPushOptionSocket?.findViewById<TextView>(R.id.tvPushMode)
            tvPushMode?.text = items!![mode]
        }
    }

    // push mode : oreo 전용
    private fun addPushModeOption_Oreo(context: Context, inflater: LayoutInflater){
        pushModeOption = inflater.inflate(R.layout.option_push_mode, null) as ViewGroup
        if (pushModeOption != null) {
            llPushOptionSocket?.addView(pushModeOption)
            val pushModeOptionSub = pushModeOption!!.findViewById<TextView>(R.id.pushModeSubtitle)
            // Here the subtitle is shown and the mode label stays hidden, because this path never
            // reads the stored mode.
            pushModeOptionSub.visibility = View.VISIBLE
            val llPushModeDisplay = pushModeOption!!.findViewById<LinearLayout>(R.id.llPushModeDisplay)
            llPushModeDisplay.visibility = View.GONE
            pushModeOption!!.setOnClickListener(View.OnClickListener { view: View? ->
                SB_DLog.e(TAG, "push mode touch : Oreo")
                goToNotificationSettings(context)
            })
        }
    }
    // push dialog
    private fun addPushDialogOption(context: Context, inflater: LayoutInflater){
        // Added on both OS paths, and backed by the push-dialog flag in OptionPref.
        val use: Boolean = OptionPref.getPushDialogEnable(context)
        val pushDialogOption : SwitchOption = SwitchOption.create(inflater, R.layout.option_switch, R.id.switchButton, R.id.tvTitle, R.id.tvSubtitle)

        val title = context.getString(R.string.pushDialogTitle)
        val subTitle = context.getString(R.string.pushDialogSubTitle)
        pushDialogOption.setInfo(title, subTitle, use)
        pushDialogOption.setCallback({ // 스위치 버튼이 눌려졌을때
            SB_DLog.d(TAG, "switch On : use push dialog")
            OptionPref.setPushDialogEnable(context, true)
        }, {
            SB_DLog.d(TAG, "switch off : unuse push dialog ")
            OptionPref.setPushDialogEnable(context, false)
        })
        llPushOptionSocket?.addView(pushDialogOption.rootView)
    }
    private fun addAppInfoOption(context: Context, inflater: LayoutInflater){
        val option: SwitchOption = SwitchOption.create(inflater, R.layout.option_switch, R.id.switchButton, R.id.tvTitle, R.id.tvSubtitle)
        var title = context.getString(R.string.appVersionTitle)
        // The version row only displays information: its text is a fixed string and its switch
        // starts off. The hardware-acceleration row below, by contrast, reads and saves
        // OptionPref.
        option.setInfo(title, "1.0.11", false, false)
        llInfoOptionSocket?.addView(option.rootView)
        val hardAccel = OptionPref.getUseHardAccel(context)
        val hardAccelOption: SwitchOption = SwitchOption.create(inflater, R.layout.option_switch, R.id.switchButton, R.id.tvTitle, R.id.tvSubtitle)
        title = context.getString(R.string.hardAccelTitle)
        val subTitle = context.getString(R.string.hardAccelSubTitle)
        hardAccelOption.setInfo(title, subTitle, hardAccel, true)
        hardAccelOption.setCallback({
            SB_DLog.d(TAG, "switch On : use HardAccel")
            OptionPref.setUseHardAccel(context, true) // 스위치 버튼이 눌려졌을때
        }, {
            SB_DLog.d(TAG, "switch Off : unuse HardAccel")
            OptionPref.setUseHardAccel(context, false)
        })
        llInfoOptionSocket?.addView(hardAccelOption.rootView)
    }
    // 노티설정 저장 , Oreo 미만에서만 사용
    private fun openPushModeDialog(context: Context) {
        // The stored mode preselects the matching radio item, which relies on items being in the
        // same order as the mode indexes.
        val currentMode = OptionPref.getPushMode(context)
        val builder =
            AlertDialog.Builder(context)
        builder.setTitle(context.getString(R.string.settings_pushOption_title))
        builder.setSingleChoiceItems(items, currentMode,
            DialogInterface.OnClickListener { dialog: DialogInterface, which: Int ->
                var mode = PushMode.SOUND_VIB
                // Maps the tapped position to a PushMode. Any position outside 0 to 3 keeps the
                // SOUND_VIB default.
                when (which){
                    0 -> {
                        mode = PushMode.SOUND_VIB
                    }
                    1 -> {
                        mode = PushMode.SOUND
                    }
                    2 -> {
                        mode = PushMode.VIB
                    }
                    3 -> {
                        mode = PushMode.MUTE
                    }
                }


                // Choosing an item saves it and closes the dialog at once, so there is no confirm
                // step. The single button has an empty listener and only dismisses the dialog.
                OptionPref.setPushMode(context, mode)
                SB_DLog.w(TAG, "save push mode : " + mode.name)
                dialog.dismiss()
                // Updates the row label so the screen matches the saved mode without rebuilding
                // the views. For example, tapping position 3 saves MUTE and shows items[3].
                val tvPushMode = llPushOptionSocket?.findViewById<TextView>(R.id.tvPushMode)
                tvPushMode?.text = items!![which]
            }).setPositiveButton("취소", DialogInterface.OnClickListener { dialogInterface: DialogInterface?, i: Int -> })
        builder.show()
    }

    /**
     * Opens the system page for this app's default notification channel, passing the package name
     * and channel id. Below API 26 it does nothing, since this intent action and these extras
     * exist only from that level.
     */
    fun goToNotificationSettings(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                .putExtra(Settings.EXTRA_CHANNEL_ID, context.getString(R.string.default_notification_channel_id));
            context.startActivity(intent)
        }
    }
}
