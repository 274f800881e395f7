/*
 * Shows a message popup with one or two buttons, whose content comes either from the launch intent
 * built by createIntent or from a local broadcast built by createBroadcastIntent, both carrying
 * the same six extras. onCreate, the broadcast receiver and onConfigurationChanged all pass those
 * values into initContentsViews. That method either hands landingUrl to an external viewer and
 * finishes, or stores the values, picks a layout by push type, fills in the text or web view, and
 * wires the buttons. mPushType records the current layout so that setContentView runs only when
 * the type changes. The receiver is registered in onCreate and unregistered in onDestroy.
 */
package kr.co.zalnevik.bigmoney.main

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ScrollView
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import kr.co.zalnevik.bigmoney.main.webview.SB_DLog

class PopupActivity : Activity() {
    /**
     * These keys are shared by both intent builders and by both readers, onCreate and
     * localReceiver. TAG is also the broadcast action that the receiver's IntentFilter matches.
     */
    companion object {
        val TAG: String = "PopupActivity"
        val KEY_TITLE: String = "title"
        val KEY_MESSAGE: String = "msg"
        val KEY_NAVI_DATA: String = "navi"
        val KEY_PUSH_TYPE: String = "push_type"
        val KEY_LANDING_URL: String = "landing_url"
        val KEY_EXTERNALPAGE: String = "externalpage"

        /**
         * FLAG_ACTIVITY_NEW_TASK lets this intent be started from a Context that is not an
         * Activity. Omitted optional arguments become empty strings, so the non-null reads in
         * onCreate still succeed.
         */
        fun createIntent(
            context: Context,
            externalPageOpen: Boolean,
            title: String, msg: String,
            naviData: String = "", type: String = "", landingUrl: String = ""
        ): Intent {
            val intent = Intent(context, PopupActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

            intent.putExtra(KEY_EXTERNALPAGE, externalPageOpen)
            intent.putExtra(KEY_TITLE, title)
            intent.putExtra(KEY_MESSAGE, msg)
            intent.putExtra(KEY_NAVI_DATA, naviData)
            intent.putExtra(KEY_PUSH_TYPE, type)
            intent.putExtra(KEY_LANDING_URL, landingUrl)
            return intent
        }


        /**
         * Nothing is started by this intent; its action TAG matches the filter registered in
         * onCreate, so when it is sent through LocalBroadcastManager an open popup redraws in
         * place.
         */
        fun createBroadcastIntent(
            externalPageOpen: Boolean,
            title: String, msg: String,
            naviData: String = "", type: String = "", landingUrl: String = ""
        ): Intent {
            val intent = Intent(TAG)
            intent.putExtra(KEY_EXTERNALPAGE, externalPageOpen)
            intent.putExtra(KEY_TITLE, title)
            intent.putExtra(KEY_MESSAGE, msg)
            intent.putExtra(KEY_NAVI_DATA, naviData)
            intent.putExtra(KEY_PUSH_TYPE, type)
            intent.putExtra(KEY_LANDING_URL, landingUrl)
            return intent
        }
    }

    /**
     * These fields hold the last shown values so that onConfigurationChanged can redraw without
     * the original intent.
     */
    var mTitle: String = ""
    var mMsg: String = ""
    var mNaviData: String = ""
    /**
     * "--" matches none of the handled types, so the first initContentsViews call always sets a
     * layout.
     */
    var mPushType: String = "--"
    var mLandingUrl: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The receiver is registered before the first draw and removed in onDestroy, so it only
        // fires while this instance exists.
        LocalBroadcastManager.getInstance(this).registerReceiver(localReceiver, IntentFilter(TAG))


        val title = this.intent.getStringExtra(KEY_TITLE)
        val msg = this.intent.getStringExtra(KEY_MESSAGE)
        val navi = this.intent.getStringExtra(KEY_NAVI_DATA)
        val type: String? = this.intent.getStringExtra(KEY_PUSH_TYPE)
        val landingUrl = this.intent.getStringExtra(KEY_LANDING_URL)
        val externalPageOpen = this.intent.getBooleanExtra(KEY_EXTERNALPAGE, false)

        // Every extra must be present; any missing string throws here. createIntent always
        // supplies all of them.
        initContentsViews(
            externalPageOpen,
            title!!,
            msg!!,
            navi!!,
            type!!,
            landingUrl!!,
            this.resources.configuration.orientation
        )
    }

    /**
     * This redraws with the stored values and the new orientation. Passing false keeps a rotation
     * from reopening the external page. Because mPushType is unchanged, the layout is kept and
     * only the text and heights are recomputed.
     */
    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)

        newConfig?.run {
            initContentsViews(
                false,
                mTitle, mMsg, mNaviData, mPushType, mLandingUrl, this.orientation
            )
        }
    }

    override fun onPause() {
        super.onPause()

        // Passing zeros for both animations suppresses the transition when the popup pauses or
        // closes.
        this.overridePendingTransition(0, 0)
    }

    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(localReceiver)
    }

    /**
     * Unlike onCreate, missing extras here default to "" or false instead of throwing. An empty
     * type then selects the "" layout branch.
     */
    private val localReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            SB_DLog.e(TAG, "Local Received")
            intent?.run {
                initContentsViews(
                    this.extras?.getBoolean(KEY_EXTERNALPAGE, false) ?: false,
                    this.extras?.getString(KEY_TITLE) ?: "",
                    this.extras?.getString(KEY_MESSAGE) ?: "",
                    this.extras?.getString(KEY_NAVI_DATA) ?: "",
                    this.extras?.getString(KEY_PUSH_TYPE) ?: "",
                    this.extras?.getString(KEY_LANDING_URL) ?: "",
                    this@PopupActivity.resources.configuration.orientation
                )
            }
        }
    }

    fun initContentsViews(
        externalPageOpen: Boolean,
        title: String,
        msg: String,
        navi: String,
        type: String,
        landingUrl: String,
        orientation: Int
    ) {
        // The stored fields are updated only on this path, so an external open leaves the previous
        // values in place.
        if (externalPageOpen == false) {
            mTitle = title
            mMsg = msg
            mNaviData = navi
            mLandingUrl = landingUrl
            // A type outside these three branches still updates the text fields, but it changes
            // neither the layout, the buttons nor mPushType.
            when (type) {
                "tab_navi" -> {
                    // The comparison uses the type string, not the layout. Going from "" to
                    // "tab_navi" therefore reapplies activity_popup, which resets the views before
                    // they are refilled.
                    if (mPushType != type) {
                        this.setContentView(R.layout.activity_popup)
                        mPushType = type
                    }
                    initText(title, msg, orientation)
                    initButtons(navi, type, landingUrl)
                }

                "url" -> {
                    if (mPushType != type) {
                        this.setContentView(R.layout.activity_popup_url)
                        mPushType = type
                    }
                    // The url layout shows no title or message; only the web view, loaded with
                    // landingUrl, carries the content.
                    initWebView(landingUrl)
                    initButtons(navi, type, landingUrl)
                }

                "" -> {
                    if (mPushType != type) {
                        this.setContentView(R.layout.activity_popup)
                        mPushType = type
                    }
                    initText(title, msg, orientation)
                    initButtons(navi, type, landingUrl)
                }
            }
        } else {
            // The popup never shows in this case, because it finishes right after passing
            // landingUrl to an ACTION_VIEW intent.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(landingUrl)))
            this@PopupActivity.finish()
        }
    }

    fun initText(title: String, msg: String, orientation: Int) {
        this.findViewById<TextView>(R.id.tvPopupTitle).text = title
        this.findViewById<TextView>(R.id.tvPopupMsg).text = msg

        // Orientation decides both the line threshold and the fixed height. Landscape uses 10
        // lines with popupHeight_L, and portrait uses 20 lines with popupHeight_P.
        var maxLine = 0
        var dimenHeight = 0
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            maxLine = 10
            dimenHeight = this.resources.getDimension(R.dimen.popupHeight_L).toInt()
        } else {
            maxLine = 20
            dimenHeight = this.resources.getDimension(R.dimen.popupHeight_P).toInt()
        }

        // Short messages wrap their height; long ones get a fixed, scrollable height
        this.findViewById<TextView>(R.id.tvPopupMsg).post {
            // The post runs after layout, when lineCount reflects the wrapped text. For example, a
            // 25-line message in portrait gives 25 >= 20, so the scroll view gets the fixed
            // popupHeight_P height.
            if (this.findViewById<TextView>(R.id.tvPopupMsg).lineCount < maxLine) {
                this.findViewById<ScrollView>(R.id.scrollPopupMsg).layoutParams.let {
                    it.height = ViewGroup.LayoutParams.WRAP_CONTENT
                    // Assigning layoutParams back requests a new layout, so the height change
                    // takes effect.
                    this.findViewById<ScrollView>(R.id.scrollPopupMsg).layoutParams = it
                }
            } else {
                this.findViewById<ScrollView>(R.id.scrollPopupMsg).layoutParams.let {
                    it.height = dimenHeight
                    this.findViewById<ScrollView>(R.id.scrollPopupMsg).layoutParams = it
                }
            }
        }
    }

    fun initWebView(url: String) {
        this.findViewById<WebView>(R.id.popupWebView).loadUrl(url)
    }

    /**
     * The button mode is chosen from naviType and from which of naviData and landingUrl are
     * non-empty, and then both buttons are rewired. Any previous click listeners are replaced.
     */
    fun initButtons(naviData: String = "", naviType: String, landingUrl: String) {
        val type: BUTTON_TYPE
        when (naviType) {
            "tab_navi" -> {
                type = if (naviData.length > 0) BUTTON_TYPE.NAVIGATE else BUTTON_TYPE.NORMAL
            }

            "url" -> {
                // A non-empty naviData takes priority over landingUrl. For example, naviData ""
                // with a non-empty landingUrl selects OPEN_EXTERNAL_WEB, while both empty selects
                // NORMAL.
                if (naviData.length > 0) {
                    type = BUTTON_TYPE.NAVIGATE
                } else if (naviData.length == 0 && landingUrl.length == 0) {
                    type = BUTTON_TYPE.NORMAL
                } else {
                    type = BUTTON_TYPE.OPEN_EXTERNAL_WEB
                }
            }

            "" -> {
                type = if (naviData.length == 0) BUTTON_TYPE.NORMAL else BUTTON_TYPE.NAVIGATE
            }
            else -> type = BUTTON_TYPE.NORMAL
        }

        // In every mode the right button just finishes the popup; only the left button's label and
        // action differ.
        when (type) {
            BUTTON_TYPE.NORMAL -> {
                this.findViewById<TextView>(R.id.btnPopupRight).visibility = View.VISIBLE
                this.findViewById<TextView>(R.id.btnPopupRight).text = "닫기"
                this.findViewById<TextView>(R.id.btnPopupRight).setOnClickListener {
                    this.finish()
                }
                this.findViewById<TextView>(R.id.btnPopupLeft).visibility = View.VISIBLE
                this.findViewById<TextView>(R.id.btnPopupLeft).text = "앱 실행"
                this.findViewById<TextView>(R.id.btnPopupLeft).setOnClickListener {
                    val intent = Intent(
                        this@PopupActivity,
                        MainActivity::class.java
                    )
                    // NEW_TASK is set here as well, so MainActivity starts in its own task rather
                    // than under this popup.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    // finish() only marks the activity to close, so the startActivity call after
                    // it still runs.
                    this@PopupActivity.finish()
                    startActivity(intent)
                }
            }

            BUTTON_TYPE.NAVIGATE -> {
                this.findViewById<TextView>(R.id.btnPopupRight).visibility = View.VISIBLE
                this.findViewById<TextView>(R.id.btnPopupRight).text = "닫기"
                this.findViewById<TextView>(R.id.btnPopupRight).setOnClickListener {
                    this.finish()
                }
                this.findViewById<TextView>(R.id.btnPopupLeft).visibility = View.VISIBLE
                this.findViewById<TextView>(R.id.btnPopupLeft).text = "이동"
                this.findViewById<TextView>(R.id.btnPopupLeft).setOnClickListener {
                    val intent = Intent(
                        this@PopupActivity,
                        MainActivity::class.java
                    )
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    // MainActivity receives the navi data and type both as launch extras and
                    // through its own local broadcast, built by
                    // MainActivity.createBroadcastIntent.
                    intent.putExtra("navi_data", naviData)
                    intent.putExtra("navi_type", naviType)
                    this@PopupActivity.finish()
                    startActivity(intent)
                    LocalBroadcastManager.getInstance(this).sendBroadcast(
                        MainActivity.createBroadcastIntent(naviData, naviType)
                    )
                }
            }

            BUTTON_TYPE.OPEN_EXTERNAL_WEB -> {
                this.findViewById<TextView>(R.id.btnPopupRight).visibility = View.VISIBLE
                this.findViewById<TextView>(R.id.btnPopupRight).text = "닫기"
                this.findViewById<TextView>(R.id.btnPopupRight).setOnClickListener {
                    this.finish()
                }
                this.findViewById<TextView>(R.id.btnPopupLeft).visibility = View.VISIBLE
                this.findViewById<TextView>(R.id.btnPopupLeft).text = "열기"
                this.findViewById<TextView>(R.id.btnPopupLeft).setOnClickListener {
                    this@PopupActivity.finish()
                    // This mode is reached only with an empty naviData and a non-empty landingUrl,
                    // so landingUrl always holds text here.
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(landingUrl))
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(intent)
                }
            }

            else -> {

            }
        }
    }

    /**
     * These are the three left-button behaviours chosen in initButtons: plain app launch,
     * navigation with data, and opening landingUrl externally.
     */
    enum class BUTTON_TYPE {
        NORMAL, NAVIGATE, OPEN_EXTERNAL_WEB
    }
}
