/*
 * Dialog click listener that finishes the activity whichever button was pressed.
 */
package kr.co.zalnevik.bigmoney.main

import android.content.DialogInterface
import kr.co.zalnevik.bigmoney.main.webview.WebViewController

internal class OnKeyDownExitConfirm(val wvCon: WebViewController, val activity: MainActivity) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        activity.finish()
    }
}
