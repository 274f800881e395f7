/*
 * Shows a title-less, keep-screen-on troubleshooting screen and hands its layout's view ids to the
 * SettingsCaller singleton to set up.
 */
package kr.co.zalnevik.bigmoney.main

import android.app.Activity
import android.os.Bundle
import android.view.Window
import android.view.WindowManager
import kr.co.zalnevik.bigmoney.main.helper.SettingsCaller

class ProblemSolvingActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The window feature must be requested before setContentView, or Android throws once the
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        this.setContentView(R.layout.activity_problem_solving)
        SettingsCaller.getInstance().init(
            this,
            R.id.llDataSaverWarp,
            R.id.btnDataSaver,
            R.id.llBatteryOptWarp,
            R.id.btnBatteryOpt,
            R.id.llSettingsWrap,
            R.id.tvSettings,
            kr.co.zalnevik.sugeubmaster.R.id.btnSettings
        )
    }

}
