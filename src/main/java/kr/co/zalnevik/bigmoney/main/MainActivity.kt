/*
 * Runs the app's main screen: a WebViewController-managed web area for the service pages, a second
 * WebView for the broadcast page, a bottom tab bar, a slide-in left wing menu, sub-content panels
 * and image popups. onCreate disables the tabs, starts the splash, builds the web view controller
 * and hands startup to StoreVersionParser.startVersionCheck with update, finish and config-fetch
 * callbacks. requestLogin ends in finishedValidLogin, which enables the tabs and runs any
 * navigation reserved from an earlier intent. Navigation requests from intents and local
 * broadcasts either run at once or wait in reservNaviData until the first login finishes. onResume
 * re-logs in after a pause, and the back key closes open layers in a fixed order before asking to
 * exit.
 */
package kr.co.zalnevik.bigmoney.main

import android.animation.Animator
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.GestureDetector
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.GestureDetectorCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import java.net.URLEncoder
import java.util.Timer
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kr.co.zalnevik.bigmoney.main.fcm.FCMManager
import kr.co.zalnevik.bigmoney.main.fcm.FCMRegData
import kr.co.zalnevik.bigmoney.main.helper.StoreVersionParser
import kr.co.zalnevik.bigmoney.main.pref.AccountPref
import kr.co.zalnevik.bigmoney.main.pref.OptionPref
import kr.co.zalnevik.bigmoney.main.subcontents.SubContentsManager
import kr.co.zalnevik.bigmoney.main.ui.SplashController
import kr.co.zalnevik.bigmoney.main.webview.AlertDialogHelper
import kr.co.zalnevik.bigmoney.main.webview.ChromeClient
import kr.co.zalnevik.bigmoney.main.webview.HttpHelper
import kr.co.zalnevik.bigmoney.main.webview.SB_DLog
import kr.co.zalnevik.bigmoney.main.webview.WebViewController
import kr.co.zalnevik.libanchorlive.utility.PermissionRequester
import org.json.JSONArray

class MainActivity : AppCompatActivity() {
    /**
     * Each title is used both as the heading passed to SubContentsManager and as the key into
     * mapSubContentsUrl, so renaming a title changes the lookup too. SETTINGS gets no URL entry;
     * it opens a layout through openSubContents_Settings instead.
     */
    enum class ContentsName(val title:String) {
        EVENT("이벤트"),
        NOTICE("공지사항"),
        TERMS("이용약관"),
        PRIVATE_TERMS("개인정보처리방침"),
        SETTINGS("설정"),
        SERVICE_INTRO("서비스 소개")
    }

    private lateinit var mDetector: GestureDetectorCompat
    private lateinit var subContentsManager: SubContentsManager
    /**
     * While this holds true, onKeyDown consumes the back key before any other check. onCreate
     * resets it to true on every creation.
     */
    var blockToBackPress: AtomicBoolean = AtomicBoolean(true)
    /**
     * finishedValidLogin dismisses this dialog, if one is set, once the first login completes.
     */
    var progressStart: ProgressDialog? = null

    private val splashController = SplashController()
    var needLoginUpdate = false                 // login 요청이 필요한 함수들에서 마다 true로 바꿔주자.
    /**
     * onNewIntent sets this when it starts a navigation right away, so the onResume that follows
     * skips its login reload and does not override that navigation. onResume always clears it at
     * the end.
     */
    var resumeLoginBlock = false
    /**
     * onResume re-logs in only once this is true; onCreate resets it to false, so nothing reloads
     * before startup has fetched its data.
     */
    val isFetched = AtomicBoolean(false)
    val errorManager = ErrorManager()


    /**
     * 30 * 60 * 1000 = 1,800,000 ms, i.e. 30 minutes, the delay before SessionTimerTask runs.
     */
    private val SESSION_MILLIS = 30*60*1000L
    /**
     * Also 30 minutes: onResume re-logs in when more than this has passed since loginCheckTime,
     * which onCreate sets to the creation time.
     */
    private val LOGIN_CHECK_MILLIS = 30*60*1000L
    private var sessionTimer: Timer? = null
    private var loginCheckTime = 0L

    /**
     * Maps each premium URL to an enabled flag. initPremiumContentsUrls refills it with true
     * values, and disableAllPremiumContentsUrls flips every value to false but keeps the keys.
     */
    var mapPremiumContentsUrl = HashMap<String, Boolean>()

    /**
     * The no-argument Handler binds to the looper of the thread that creates it, here the thread
     * building the activity. duplicateLoginSessionClear posts its delayed callbacks through it.
     */
    val handler: Handler = Handler()

    /**
     * One-shot return path for the next certification load. moveToStartCertificationPage prefers
     * it over lastSessionUrl and clears it once it is used.
     */
    var mNaviData = ""

    // Receiver
    private val localReceiver = LocalReceiver(this)

    // first login
    var isFinishedFirstLogin = AtomicBoolean(false)
    /**
     * Gates the first load of the broadcast WebView in callBroadApp. logoutProcess and a
     * login-refresh result set it back to true, so the next open reloads with the current account.
     */
    var needWebviewInit = true

    /**
     * Target of the form post in moveToStartCertificationPage.
     */
    var certificationURL = ""

    /**
     * Used twice in the certification post data: as the first ||-separated field of username and
     * as the site parameter.
     */
    var stocknavi_site = ""

    /**
     * When false, openPopup_EncourageLogin returns without showing anything.
     */
    var enablePopup_EncourageLogin = true
    /**
     * When false, openPopup_Notice skips the popup and calls its finished callback at once.
     */
    var enablePopup_Notice = true

    /**
     * Limits toastRemainDate to one toast. Only logoutProcess resets it.
     */
    private var showRemainDate = false

    /**
     * Page path saved by duplicateLoginSessionClear on pause, with the server domain removed. The
     * next certification load uses it as the return URL when mNaviData is empty.
     */
    private var lastSessionUrl = ""

    /**
     * Keyed by ContentsName titles and filled in initSubContents; openWebSubContents looks up its
     * URL here.
     */
    val mapSubContentsUrl = HashMap<String, String>()
    val settingsManager = SettingsManager()

    /**
     * Navigation held until the first login finishes. reservationToNavi overwrites it, so only the
     * latest request survives; finishedValidLogin runs it, and startNavigation clears it.
     */
    var reservNaviData = ""
    var reservNaviType = ""

    companion object {
        const val COMMAND = "command"
        const val COMMAND_OPEN_WINGMENU = "command_open_wingmenu"

        /**
         * These flags live in the companion, so they outlive a single activity instance; onCreate
         * resets both. While either is true, navigateTab drops tab navigation.
         */
        private var isOpenPaymentActivity = AtomicBoolean(false)
        private var isOpenLoginActivity = AtomicBoolean(false)

        /**
         * Request and result codes read in onActivityResult. Any payment result other than success
         * or failure is logged as a close.
         */
        const val ACT_REQUEST_PAYMENT = 1000
        const val ACT_RESULT_PAYMENT_SUCCESS = 1001
        const val ACT_RESULT_PAYMENT_FAILED = 1002
        const val ACT_RESULT_PAYMENT_CLOSE = 1003

        const val ACT_REQUEST_LOGIN = 1100
        const val ACT_RESULT_LOGIN_REFRESH = 1101


        /**
         * Intent extras keys. NAVI_TYPE_BIGMONEY is the empty string, and parseNaviData defaults a
         * missing type to "", so an intent without a type extra is handled as navigation to a web
         * path through the certification page.
         */
        const val KEY_NAVI_DATA = "navi_data"
        const val KEY_NAVI_TYPE = "navi_type"
        const val NAVI_TYPE_TABNAVI = "tab_navi"
        const val NAVI_TYPE_BIGMONEY = ""
        const val NAVI_TYPE_WEB = "url"
        const val NAVI_DATA_EVENT = "event"
        const val NAVI_DATA_KATOK = "katok"
        const val NAVI_DATA_BROAD = "broad"
        const val NAVI_DATA_PAYMENT = "payment"

        /**
         * A result of ACT_RESULT_UPDATE_LEVEL_OK for this request reloads the certification page.
         */
        const val ACT_TEST_UPDATE_LEVEL = 5000
        const val ACT_RESULT_UPDATE_LEVEL_OK = 5001

        const val TAG = "MainActivity"


        /**
         * The action "MainActivity" matches the IntentFilter that onCreate registers, so
         * LocalBroadcastManager delivers this intent to localReceiver. Both extras are always
         * present and default to "".
         */
        fun createBroadcastIntent(naviData:String = "", naviType:String = ""): Intent {
            val intent = Intent("MainActivity")
            intent.putExtra(KEY_NAVI_DATA, naviData)

            intent.putExtra(KEY_NAVI_TYPE, naviType)
            return intent
        }
    }



    /**
     * Reading this property while the field is null finishes and restarts the activity but still
     * returns null, so every caller uses ?. on it. initWebView sets the field during onCreate.
     */
    private var webViewController: WebViewController? = null
        get() {
            if(field == null) restartActivity()
            return field
        }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Reset the companion flags because they survive the previous instance; a stale true would
        // block navigateTab forever.
        isOpenPaymentActivity.set(false)
        isOpenLoginActivity.set(false)
        isFinishedFirstLogin.set(false)
        blockToBackPress.set(true)
        mDetector = GestureDetectorCompat(this, WingMenuGestureListener(this))

        // A random UUID is created once and saved through AccountPref, so later launches reuse the
        // same UID for certification fallback and push registration.
        var userId = AccountPref.getUID(this)
        if(userId.isEmpty()) {
            userId = UUID.randomUUID().toString()
            AccountPref.setUID(this, userId)
        }

        SB_DLog.checkDebuggable(this)

        // At creation the first login has not finished, so any navigation in the launch intent is
        // only reserved; finishedValidLogin runs it later.
        parseNaviData(intent){ naviData: String, naviType:String -> reservationToNavi(naviData, naviType) }

        LocalBroadcastManager.getInstance(this).registerReceiver(localReceiver, IntentFilter("MainActivity"))

        // Clear state that onResume and moveToStartCertificationPage read, so a recreated activity
        // starts without a pending reload or return path.
        needLoginUpdate = false
        isFetched.set(false)
        loginCheckTime = System.currentTimeMillis()
        mNaviData = ""
        lastSessionUrl = ""

        // Tabs stay disabled until finishedValidLogin enables them, so nothing can be tapped
        // before login. btnBroad and btnTopMenu are not in the enable and disable lists.
        disableTabButtons()

        errorManager.init(findViewById(R.id.errorLayout),
                          findViewById(R.id.tvError),
                          findViewById(R.id.tvErrorCode),
                          findViewById(R.id.btnError),
                          ErrorEventHandler(this))

        splashController.startSplash(findViewById(R.id.splash))

        // The web view controller must exist before the version check callbacks run, because later
        // steps reach it through webViewController.
        initWebView()
        StoreVersionParser.startVersionCheck(this, UpdateYesRunnable, {finish()}, FetchConfigRunnable(this))
        initBroadWebView(findViewById<WebView>(R.id.wvBroad))
    }

    /**
     * PREMIUM_CONTENTS_URLS must be JSON array text; JSONArray throws JSONException otherwise.
     * Each element's string form becomes a key mapped to true, so ["/a","/b"] gives {"/a": true,
     * "/b": true}. The map is cleared first, so URLs removed from the config disappear.
     */
    fun initPremiumContentsUrls(fbData: FBRemoteConfig.FBData) {
        mapPremiumContentsUrl.clear()
        val urlsJson = JSONArray(fbData.PREMIUM_CONTENTS_URLS)
        for (i in 0 until urlsJson.length()) {
            mapPremiumContentsUrl[urlsJson.get(i).toString()] = true
        }
        Log.e(TAG, "premiumContentsUrls: $mapPremiumContentsUrl")
    }

    /**
     * Assigning to an existing key is not a structural change to a HashMap, so updating values
     * inside this loop does not throw ConcurrentModificationException.
     */
    fun disableAllPremiumContentsUrls() {
        for (url in this.mapPremiumContentsUrl) {
            mapPremiumContentsUrl[url.key] = false
        }
    }


    /**
     * The bottom menu height comes from a dimen resource per orientation, and the params are
     * assigned back so the layout is redone. A null or undefined orientation matches neither
     * branch and leaves the height as it is.
     */
    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)

        if(newConfig?.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            val tabLayoutParams = findViewById<ConstraintLayout>(R.id.llBottomMenu).layoutParams
            tabLayoutParams.height = resources.getDimension(R.dimen.bottomMenuHeight_L).toInt()
            findViewById<ConstraintLayout>(R.id.llBottomMenu).layoutParams = tabLayoutParams
        }
        else if(newConfig?.orientation == Configuration.ORIENTATION_PORTRAIT) {
            val tabLayoutParams = findViewById<ConstraintLayout>(R.id.llBottomMenu).layoutParams
            tabLayoutParams.height = resources.getDimension(R.dimen.bottomMenuHeight_P).toInt()
            findViewById<ConstraintLayout>(R.id.llBottomMenu).layoutParams = tabLayoutParams
        }
    }


    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Reset first; it is set again only if this intent starts a navigation right away.
        this.resumeLoginBlock = false

        if(intent != null) {
            // Before the first login the request is reserved and replaces any earlier one. After
            // it, startNavigation runs now and resumeLoginBlock stops the next onResume from
            // reloading over it.
            parseNaviData(intent){naviData: String, naviType:String ->
                if(isFinishedFirstLogin.get()) {
                    this.resumeLoginBlock = true
                    startNavigation(naviData, naviType)
                }
                else {
                    reservationToNavi(naviData, naviType)
                }
            }
        }
    }


    override fun onResume() {
        super.onResume()

        SB_DLog.e(TAG, "onResume ")
        // onPause always sets needLoginUpdate, so every resume after a pause forces
        // requestLogin(true) once isFetched is true. The 30-minute branch is checked only when
        // needLoginUpdate is false.
        if(isFetched.get() && !resumeLoginBlock) {
            if(needLoginUpdate) {
                needLoginUpdate = false
                SB_DLog.e(TAG, "forced Login")
                requestLogin(true)
            }
            else if(System.currentTimeMillis() - loginCheckTime> LOGIN_CHECK_MILLIS) {
                SB_DLog.e(TAG, "time elapse Login : ${LOGIN_CHECK_MILLIS}ms")
                requestLogin()
            }
        }
        resumeLoginBlock = false
    }

    override fun onPause() {
        super.onPause()

        SB_DLog.e(TAG, "onPause ")
        // Mark a login reload for the next onResume, then clear the page session and record its
        // path. OnPauseDone runs 500 ms later through handler.
        needLoginUpdate = true
        duplicateLoginSessionClear(postDelayed = OnPauseDone)
    }


    override fun onDestroy() {
        // Undo the onCreate registration and cancel any pending session task before the views go
        // away.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(localReceiver)
        stopSessionTimer()
        webViewController?.destroy()
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Results go straight to PermissionRequester; super is not called.
        PermissionRequester.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults)
    }


    //=======================================
    // tab buttons
    //=======================================
    fun initTabButtons() {
        // The listeners are installed here rather than in onCreate, and enableTabButtons and
        // disableTabButtons only toggle their enabled state.
        findViewById<LinearLayout>(R.id.btnHome).setOnClickListener(HomeTabListener(this))
        findViewById<LinearLayout>(R.id.btnRefresh).setOnClickListener{
            // While the broadcast container is visible, refresh reloads only that WebView and
            // shows its spinner. Otherwise it closes the overlays and refreshes the main page.
            if (findViewById<FrameLayout>(R.id.flBroadContainer).visibility == View.VISIBLE) {
                val progress: ProgressBar = findViewById(R.id.progress_wvBroad)
                progress.visibility = View.VISIBLE
                findViewById<WebView>(R.id.wvBroad).reload()
                return@setOnClickListener
            }

            closeWingMenu()
            hideSubContents()

            Log.e(TAG, "btn refresh")
            webViewController?.refreshWebPage()

            // Refresh stays disabled after a main-page refresh until something enables it again,
            // for example enableTabButtons.
            findViewById<LinearLayout>(R.id.btnRefresh).isEnabled = false
        }
        findViewById<LinearLayout>(R.id.btnBroad).setOnClickListener{
            callBroadApp()
        }
        findViewById<LinearLayout>(R.id.btnPayment).setOnClickListener{
            hideSubContents()
            moveToPaymentPage()
            // moveToPaymentPage already sets this flag when it opens the page; setting it again
            // here sets it even when the payment URL is empty.
            needLoginUpdate = true
        }
        findViewById<LinearLayout>(R.id.btnEvent).setOnClickListener{
            val openLink = FBRemoteConfig.fbData.EVENT_PAGE_URL

            // The prefix check ignores case. A value of [browser] followed by a URL opens that URL
            // outside the app; any other value opens the EVENT sub-content, whose URL
            // initSubContents maps from the same config field.
            if (openLink.startsWith("[browser]", true)) {
                HttpHelper.openWebPage(this, openLink.replace("[browser]", ""))
                return@setOnClickListener
            }

            openWebSubContents(ContentsName.EVENT.title)
        }

        findViewById<FrameLayout>(R.id.btnTopMenu).setOnClickListener {
            if(this.isOpenedWingMenu()) {
                closeWingMenu()
            }
            else {
                openWingMenu()
            }
        }

        findViewById<FrameLayout>(R.id.btnTopSearch).setOnClickListener {
            closeWingMenu()
            hideSubContents()
            moveToStocksSearchPage()
        }

        findViewById<Button>(R.id.btnServiceIntro).setOnClickListener{
            openWebSubContents(ContentsName.SERVICE_INTRO.title)
        }
    }

    /**
     * Mirrors disableTabButtons for the same six views.
     */
    private fun enableTabButtons() {
        findViewById<LinearLayout>(R.id.btnHome).isEnabled = true
        findViewById<LinearLayout>(R.id.btnRefresh).isEnabled = true
        findViewById<LinearLayout>(R.id.btnPayment).isEnabled = true
        findViewById<LinearLayout>(R.id.btnEvent).isEnabled = true
        findViewById<FrameLayout>(R.id.btnTopSearch).isEnabled = true
        findViewById<Button>(R.id.btnServiceIntro).isEnabled = true
    }

    fun disableTabButtons() {
        findViewById<LinearLayout>(R.id.btnHome).isEnabled = false
        findViewById<LinearLayout>(R.id.btnRefresh).isEnabled = false
        findViewById<LinearLayout>(R.id.btnPayment).isEnabled = false
        findViewById<LinearLayout>(R.id.btnEvent).isEnabled = false
        findViewById<FrameLayout>(R.id.btnTopSearch).isEnabled = false
        findViewById<Button>(R.id.btnServiceIntro).isEnabled = false
        // Disabling also slides the wing menu shut, which does nothing if it is already closed.
        closeWingMenu()
    }


    //=======================================
    // 좌측 날개 탭 메뉴 - Event
    //=======================================
    fun initWingMenuButtons() {
        findViewById<Button>(R.id.btnRequestLogin).setOnClickListener {
            // The login region is faded in as a cover before LoginActivity starts;
            // onActivityResult for ACT_REQUEST_LOGIN runs the reverse animation.
            animationCoverLoginRegion()
            moveToLoginActivity()
        }

        findViewById<LinearLayout>(R.id.btnNotice).setOnClickListener{ openWebSubContents(ContentsName.NOTICE.title) }
        findViewById<LinearLayout>(R.id.btnSettings).setOnClickListener{ openSubContents_Settings() }
        findViewById<LinearLayout>(R.id.btnSeeTerms).setOnClickListener{ openWebSubContents(ContentsName.TERMS.title) }
        findViewById<LinearLayout>(R.id.btnSeePrivateTerm).setOnClickListener{ openWebSubContents(ContentsName.PRIVATE_TERMS.title) }

        findViewById<Button>(R.id.btnLogout).setOnClickListener(LogoutListener(this))
        // Tapping the dimmed space beside the menu closes it.
        findViewById<View>(R.id.wingMenuSpace).setOnClickListener{ closeWingMenu() }
    }


    private fun initWingMenuViews() {
        // Rebuilt on every menu open and close, and by finishedValidLogin, so the panel follows
        // the current login state.
        if(LoginActivity.isLoginedUser(this)) {
            // login
            findViewById<ConstraintLayout>(R.id.viewNeedLogin).visibility = View.GONE
            findViewById<Button>(R.id.btnRequestLogin).isEnabled = false

            findViewById<ConstraintLayout>(R.id.viewProfile).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvProfileNickname).text = (LoginActivity.getNickname(this))
            findViewById<Button>(R.id.btnLogout).visibility = View.VISIBLE
            findViewById<Button>(R.id.btnLogout).isEnabled = true

            changePaymentText()
        }
        else {
            // Alpha is set back to 1 so the panel shows fully even if it was faded before.
            findViewById<ConstraintLayout>(R.id.viewNeedLogin).alpha = 1f
            findViewById<ConstraintLayout>(R.id.viewNeedLogin).visibility = View.VISIBLE
            findViewById<Button>(R.id.btnRequestLogin).isEnabled = true

            findViewById<ConstraintLayout>(R.id.viewProfile).visibility = View.GONE
            findViewById<Button>(R.id.btnLogout).visibility = View.GONE
            findViewById<Button>(R.id.btnLogout).isEnabled = false

        }
    }

    //=======================================
    // 좌측 날개 탭 메뉴 - 이용권 외
    //=======================================
    private fun changePaymentText() {
        // initWingMenu에서 로그인 되었다는 가정하에 호출
        val builder = SpannableStringBuilder()

        // Only a premium level shows product details. For a product named P with 5 days left, the
        // text is P followed by two spaces (the second %s already starts with one) and the voucher
        // word, then a new line with the day count and the start and end dates. Each part gets its
        // own color span.
        if(AccountPref.getUserLevel(this, FBRemoteConfig.fbData.ALLOWED_PRODUCT_CODES) == AccountPref.getUSERLEVEL_PREMIUM()) {
            val startDate = AccountPref.getStartDate(this)
            val endDate = AccountPref.getEndDate(this)
            val nameProduct = "%s %s".format(AccountPref.getProductName(this), " 이용권");
            val remainDay = "${AccountPref.getRemainDate(this)}일 남음 ($startDate ~ $endDate)"

            builder
                .append(nameProduct, ForegroundColorSpan(ContextCompat.getColor(this, R.color.loginBlue2)), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                .append("\n")
                .append(remainDay, ForegroundColorSpan(ContextCompat.getColor(this, R.color.loginTextGray2)), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        else {
            val text = "이용중인 상품이 없습니다."
            builder.append(text, ForegroundColorSpan(ContextCompat.getColor(this, R.color.loginTextGray2)), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        findViewById<TextView>(R.id.tvPaymentDate).text = builder
    }

    //=======================================
    // 좌측 날개 탭 메뉴 - 메뉴 스크린
    //=======================================
    private fun isOpenedWingMenu() : Boolean {
        // Open means viewWingMenu is VISIBLE. animateWingMenu makes it visible at the start and
        // hides it only when the close animation ends, so this stays true while the menu is
        // closing.
        return findViewById<ConstraintLayout>(R.id.viewWingMenu).visibility == View.VISIBLE
    }

    private fun openWingMenu() {
        if(isOpenedWingMenu()) {
            Log.e(TAG, "Already WingMenu is Opened. Animation skip")
            return
        }
        // The profile and login views are refreshed before they slide in, so they reflect the
        // current login state.
        initWingMenuViews()

        // -scrWidth -> 0f
        val startX:Float = 0f
        // A width of 0, for example before layout, gives no visible slide.
        val destX:Float = -findViewById<ConstraintLayout>(R.id.wingMenuContents).width.toFloat()
        val destAlpha: Float = 1f
        val startVisible = View.VISIBLE
        val destVisible = View.VISIBLE
        val duration: Long = 250


        // destX is passed as the start and startX as the end, so the panel moves from -width to 0.
        // With a width of 800 it slides from x = -800 to 0 over 250 ms, and the space fades from 0
        // to 1.
        animateWingMenu(destX, startX, destAlpha, startVisible, destVisible, duration)
    }

    fun closeWingMenu(animation:Boolean = true) {
        if(!isOpenedWingMenu()) {
            Log.e(TAG, "Already WingMenu is closed. Animation skip")
            return
        }
        initWingMenuViews()

        // 0f -> -scrWidth
        val width = findViewById<ConstraintLayout>(R.id.wingMenuContents).width.toFloat()
        val startX:Float = 0f
        val destX:Float = -width
        val destAlpha: Float = 0f
        val startVisible = View.VISIBLE
        val destVisible = View.GONE
        val duration: Long = 250

        // With animation the panel slides from 0 to -width, the space fades from 1 to 0, and
        // viewWingMenu becomes GONE only in onAnimationEnd. Without it, the end state is applied
        // at once, which logoutProcess uses.
        if(animation) {
            animateWingMenu(startX, destX, destAlpha, startVisible, destVisible, duration)
        }
        else {
            // 즉시 완료 상태로 Viewgroup을 강제 변경 후 return
            findViewById<ConstraintLayout>(R.id.viewWingMenu).visibility = destVisible
            findViewById<ConstraintLayout>(R.id.wingMenuContents).x = destX

            findViewById<View>(R.id.wingMenuSpace).alpha = destAlpha
        }
    }

    private fun animateWingMenu(
        startX:Float,
        destX:Float,
        destAlpha: Float,
        startVisible: Int,
        destVisible: Int,
        duration: Long
    ) {
        // The start position and visibility are set before animating, so a new call restarts from
        // a known state.
        findViewById<ConstraintLayout>(R.id.wingMenuContents).clearAnimation()
        findViewById<ConstraintLayout>(R.id.wingMenuContents).x = startX
        findViewById<ConstraintLayout>(R.id.viewWingMenu).visibility = startVisible

        findViewById<ConstraintLayout>(R.id.wingMenuContents).animate()
            .translationX(destX)
            .setDuration(duration)
            .setInterpolator(AccelerateDecelerateInterpolator())
            .setListener(object : Animator.AnimatorListener{
                override fun onAnimationStart(animator: Animator) { }

                override fun onAnimationRepeat(animator: Animator) { }

                override fun onAnimationEnd(animator: Animator) {
                    findViewById<ConstraintLayout>(R.id.viewWingMenu).visibility = destVisible
                    findViewById<ConstraintLayout>(R.id.wingMenuContents).x = destX
                }

                override fun onAnimationCancel(animator: Animator) {
                    findViewById<ConstraintLayout>(R.id.viewWingMenu).visibility = destVisible
                    findViewById<ConstraintLayout>(R.id.wingMenuContents).x = destX
                }
            })

        // <View> space
        findViewById<View>(R.id.wingMenuSpace).alpha = 1f - destAlpha
        findViewById<View>(R.id.wingMenuSpace).animate().alpha(destAlpha).setDuration(duration).setInterpolator(AccelerateDecelerateInterpolator())
    }


    private fun animationCoverLoginRegion() {
        // The cover becomes visible at alpha 0, and the runnable is posted so it runs after the
        // view has been laid out.
        val loginRegion = findViewById<ConstraintLayout>(R.id.loginRegionCover)
        loginRegion.visibility = View.VISIBLE
        loginRegion.alpha = 0f
        loginRegion.post(CoverLoginRegionRunnable(this))
    }

    private fun animationDiscoverLoginRegion() {
        // Alpha is left as the cover animation set it; the posted runnable handles the reverse.
        val loginRegion = findViewById<ConstraintLayout>(R.id.loginRegionCover)
        loginRegion.visibility = View.VISIBLE
        loginRegion.post(DiscoverLoginRegionRunnable(this))
    }

    private fun callBroadApp() {
        // Without a stored user id, confirming the alert opens the wing menu, where the login
        // button is.
        if(AccountPref.getUserId(this).isEmpty()) {
            AlertDialogHelper.openAlertConfirm(this,"로그인이 필요한 서비스 입니다") { _, _ -> openWingMenu() }
            return
        }

        val url = FBRemoteConfig.fbData.CALL_BROAD_URL
        val returnUrl = FBRemoteConfig.fbData.CALL_BROAD_RETURN_URL

        // An empty CALL_BROAD_URL selects the plain web mode, which loads CALL_BROAD_RETURN_URL
        // with a GET. An empty return URL as well shows a not-ready alert.
        val useWebBroad = url.isEmpty()
        if(useWebBroad) {
            if(returnUrl.isEmpty()) {
                AlertDialogHelper.openSimpleAlert(this, "서비스 준비중입니다.")
                return
            }

            // 브로드 오픈
            closeWingMenu()
            hideSubContents()

            // Loaded only once per needWebviewInit cycle; later taps just toggle the container
            // without reloading.
            if(needWebviewInit) {
                needWebviewInit = false
                findViewById<WebView>(R.id.wvBroad).loadUrl(returnUrl)
            }

            if (findViewById<FrameLayout>(R.id.flBroadContainer).visibility == View.VISIBLE) {
                hideBroadContainer()
            }
            else {
                showBroadContainer()
            }
            return
        }

        // 브로드 오픈
        closeWingMenu()
        hideSubContents()

        if(needWebviewInit) {
            needWebviewInit = false
            val userId = AccountPref.getUserId(this)
            val encryptedPassword = AccountPref.getEncryptedPassword(this)
            val originPassword = LoginActivity.decryptSavingPassword(encryptedPassword)
            // Form body for postUrl. Each value is URL-encoded as UTF-8, so a space becomes + and
            // & becomes %26. The password is the stored one after
            // LoginActivity.decryptSavingPassword.
            val postParam: String = "userid=" + URLEncoder.encode(userId, "UTF-8") +
                                    "&password=" + URLEncoder.encode(originPassword, "UTF-8") +
                                    "&returnurl=" + URLEncoder.encode(FBRemoteConfig.fbData.CALL_BROAD_RETURN_URL, "UTF-8") +
                                    "&profile=" + URLEncoder.encode(FBRemoteConfig.fbData.CALL_BROAD_PROFILE, "UTF-8")
            Log.e(TAG, "callbroad: $url")
            findViewById<WebView>(R.id.wvBroad).postUrl(url, postParam.toByteArray())
        }

        // Both modes end by toggling the container, so the same button opens and closes the
        // broadcast view.
        if (findViewById<FrameLayout>(R.id.flBroadContainer).visibility == View.VISIBLE) {
            hideBroadContainer()
        }
        else {
            showBroadContainer()
        }
    }


    fun showBroadContainer() {
        findViewById<FrameLayout>(R.id.flBroadContainer).visibility = View.VISIBLE
        // Child 0 of btnBroad must be the icon and child 1 a TextView, or the cast throws
        // ClassCastException.
        findViewById<LinearLayout>(R.id.btnBroad).getChildAt(0).setBackgroundResource(R.drawable.btn_broad_focused)
        (findViewById<LinearLayout>(R.id.btnBroad).getChildAt(1) as TextView).text = "수급마스터"
    }

    fun hideBroadContainer() {
        findViewById<FrameLayout>(R.id.flBroadContainer).visibility = View.GONE
        findViewById<LinearLayout>(R.id.btnBroad).getChildAt(0).setBackgroundResource(R.drawable.btn_broad)
        (findViewById<LinearLayout>(R.id.btnBroad).getChildAt(1) as TextView).text = "방송"
    }

    //======================
    //  Broad WebView
    //======================

    fun initBroadWebView(webView: WebView) {
        // JavaScript and DOM storage are enabled for the broadcast page. Zoom is allowed but the
        // on-screen controls are hidden, and text zoom is fixed at 100 percent.
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.settings.setSupportMultipleWindows(false)

        webView.settings.setSupportZoom(true)
        webView.settings.builtInZoomControls = true
        webView.settings.displayZoomControls = false
        webView.settings.textZoom = 100
        webView.settings.javaScriptCanOpenWindowsAutomatically = true

        webView.settings.useWideViewPort = true
        // Together with the wide viewport, a scale of 1 percent starts the page at the smallest
        // scale the WebView allows.
        webView.setInitialScale(1)
        webView.webViewClient = object: WebViewClient() {
            // Only shows the spinner. The superclass returns false, so the WebView loads the URL
            // itself, and onPageFinished hides the spinner again.
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                val progress: ProgressBar = findViewById(R.id.progress_wvBroad)
                progress.visibility = View.VISIBLE
                Log.e(TAG, "wvBroad start = ${view?.url}")
                return super.shouldOverrideUrlLoading(view, request)
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                val progress: ProgressBar = findViewById(R.id.progress_wvBroad)
                progress.visibility = View.GONE
                Log.e(TAG, "wvBroad finish = ${view?.url}")
                super.onPageFinished(view, url)
            }
        }

        webView.webChromeClient = ChromeClient(this,
                                               "download",
                                               object: ChromeClient.CallBack {
                                                   // Popups reuse wvBroad itself, so a new window
                                                   // replaces the current broadcast page, and removal
                                                   // does nothing.
                                                   override fun createPopupWebView(context: Context?): WebView {
                                                       return findViewById<WebView>(R.id.wvBroad)
                                                   }

                                                   override fun removePopupWebView(
                                                       window: WebView?,
                                                       completion: Runnable?
                                                   ) { }
                                               })

    }


    //=======================================
    // 로그인 및 로그아웃
    //=======================================
    fun requestLogin(firstStart:Boolean = false) {
        // Image popups are closed first so a re-login does not stack new popups on old ones.
        this.closeAllImagePopup()

        // For a guest, the certification page loads and startup finishes at once, then the
        // push-consent popup (if pending) runs before RequestLoginFinished.
        if(!LoginActivity.isLoginedUser(this)) {
            refreshUser()
            finishedValidLogin()
            errorManager.loginErrorFinishCatched()

            openPopup_firstAgreeOfPush(RequestLoginFinished(this, firstStart))
            return
        }

        val id = AccountPref.getUserId(this)
        val encryptedPw = AccountPref.getEncryptedPassword(this)
        val listener = RequestLoginSuccess(this, firstStart)

        // For a logged-in user, the stored encrypted password is sent again; the success and error
        // listeners continue the flow.
        LoginActivity.requestLoginWithEncryptedPassword(this, id, encryptedPw, listener, RequestLoginError(this))
    }


    fun refreshUser() {
        // Loads the certification page, then removes the splash.
        moveToStartCertificationPage()
        splashController.stopSplash()
    }

    fun finishedValidLogin() {
        progressStart?.dismiss()

        // Marks the first login done, which switches onNewIntent from reserving navigation to
        // running it.
        isFinishedFirstLogin.set(true)
        enableTabButtons()
        initWingMenuViews()

        // navigate action by NewIntent
        if(reservNaviData.isNotEmpty()) {
            // startNavigation clears the reservation, so it runs only once.
            startNavigation(reservNaviData, reservNaviType)

        }
        // Shows at most one remaining-days toast per login.
        toastRemainDate()
    }

    fun logoutProcess() {
        // Forces a fresh broadcast load for the next user.
        needWebviewInit = true

        val logoutUrl = FBRemoteConfig.fbData.CALL_BROAD_LOGOUT_URL

        // Loaded only if the broadcast view has loaded a page before and a logout URL is
        // configured.
        if(findViewById<WebView>(R.id.wvBroad).url != null && logoutUrl.isNotEmpty()) {
            findViewById<WebView>(R.id.wvBroad).loadUrl(logoutUrl)
            Log.e(TAG, "call logout broad : $logoutUrl")
        }

        hideBroadContainer()

        showRemainDate = false
        // Order matters: the account is cleared first, so the push registration and the
        // certification reload that follow use the logged-out state.
        LoginActivity.logout(this)
        initFCMAndRegistration()
        refreshUser()
        closeWingMenu(false)
        hideSubContents()
    }


    private fun toastRemainDate() {
        if(LoginActivity.isLoginedUser(this)) {
            if(!showRemainDate) {
                val remainDate = AccountPref.getRemainDate(this)
                // 1 to 3 days left shows a countdown toast and 0 shows an ends-today toast; both
                // set the flag. Any other value shows nothing and leaves the flag false, so a
                // later call can still toast.
                if(remainDate in 1..3) {
                    Toast.makeText(this, getString(R.string.paymentName) + "의 기간이 ${remainDate}" + " 일 남았습니다.", Toast.LENGTH_LONG).show()
                    showRemainDate = true
                }
                else if(remainDate == 0) {
                    Toast.makeText(this, getString(R.string.paymentName) + "의 기간이 오늘까지 입니다.", Toast.LENGTH_LONG).show()
                    showRemainDate = true
                }
            }
        }
    }

    private fun openPopup_firstAgreeOfPush(finished: () -> Unit) {
        // The pref flag is true until saveFirstPushUserInfo clears it, so consent is asked once.
        // Otherwise finished runs at once.
        if(AccountPref.getFirstAgreeOfPush(this)) {
            val noticeImageUrl = FBRemoteConfig.fbData.POPUP_PUSH_AGREE_URL

            firstAgreePopup?.closePopup()
            firstAgreePopup = NoticePopup()
            firstAgreePopup?.let {
                it.openPopup_OneImageTwoButton(layoutInflater, findViewById(R.id.popupSocket), noticeImageUrl)
                it.addListener_LeftButton("동의안함", FirstAgreeLeftClick(it, this, finished))
                it.addListener_RightButton("동의함", FirstAgreeRightClick(it, this, finished))
            }
        }
        else {
            finished()
        }
    }

    fun saveFirstPushUserInfo(agreePush: Boolean) {
        // The first-ask flag is cleared before the choice is saved, so the popup does not return
        // even if saving fails.
        AccountPref.setFirstAgreeOfPush(this, false)

        FCMManager.instance.savePushAgree(this, agreePush)
    }

    /**
     * A non-null field means that popup is currently shown. firstAgreePopup is not in
     * isImagePopupOpened or closeAllImagePopup, so back does not close it.
     */
    var firstAgreePopup: NoticePopup? = null
    var noticePopup: NoticePopup? = null
    var encourageLoginPopup: NoticePopup? = null
    var trialPopup: NoticePopup? = null

    //=======================
    // 트라이얼 종료 팝업
    //=======================
    fun openPopup_TrialVersionIsOver() {
        val noticeImageUrl = FBRemoteConfig.fbData.POPUP_TRIAL_OVER_URL

        // No image URL means no popup.
        if(!(noticeImageUrl.length > 0)) {
            return
        }

        // Any earlier trial popup is closed before a new one replaces it.
        trialPopup?.closePopup()
        trialPopup = NoticePopup()
        trialPopup?.let {
            it.openPopup_OneImageTwoButton(layoutInflater, findViewById(R.id.popupSocket), noticeImageUrl)
            it.addListener_LeftButton("닫기", TrialLeftClick(it, this))
            it.addListener_RightButton("서비스 연장하기", TrialRightClick(it, this))
        }
    }


    //=======================
    // 무료버전 로그인 권유
    //=======================
    fun openPopup_EncourageLogin() {
        if(enablePopup_EncourageLogin.not()) {
            return
        }

        val openUrl = FBRemoteConfig.fbData.FREE_7DAYS_EVENT_URL
        val level = AccountPref.getUserLevel(this, FBRemoteConfig.fbData.ALLOWED_PRODUCT_CODES)

        // Shown only when an event URL is configured and the user level is free; the right button
        // receives that event URL.
        if(openUrl.length <= 0 || level != AccountPref.getUSERLEVEL_FREE()) {
            return
        }

        encourageLoginPopup?.closePopup()
        encourageLoginPopup = NoticePopup()
        encourageLoginPopup?.let {
            val imgUrl = FBRemoteConfig.fbData.POPUP_ENCOURAGE_LOGIN_URL

            it.openPopup_OneImageTwoButton(layoutInflater, findViewById(R.id.popupSocket), imgUrl)
            it.addListener_LeftButton("닫기", EncourageLeftClick(it, this))
            it.addListener_RightButton("체험하기", EncourageRightClick(it, this, openUrl))
        }
    }

    //=======================
    // 오늘 하루 보지 않기 팝업
    //=======================
    fun openPopup_Notice(finished: () -> Unit) {
        // finished must run on every path: here, in the else branch, or from the button handlers
        // it is passed to.
        if(enablePopup_Notice.not()) {
            finished()
            return
        }

        val noticeImageUrl = FBRemoteConfig.fbData.POPUP_NOTICE_URL

        // Needs a configured image and OneDayPopupPref allowing it.
        if((noticeImageUrl.length > 0) && OneDayPopupPref.enableNoticePopup(this)) {
            noticePopup?.closePopup()
            noticePopup = NoticePopup()
            noticePopup?.let {
                it.openPopup_OneImageTwoButton(layoutInflater, findViewById(R.id.popupSocket), noticeImageUrl)
                it.addListener_LeftButton(getString(R.string.popupOneDay), NoticeLeftClick(it, this, finished))
                it.addListener_RightButton("닫기", NoticeRightClick(it, this, finished))
            }
        }
        else {
            finished()
        }
    }

    private fun isImagePopupOpened(): Boolean {
        // Relies on closeAllImagePopup setting the fields to null; onKeyDown uses this to close
        // popups before exiting.
        return this.encourageLoginPopup != null|| this.trialPopup != null || this.noticePopup != null
    }

    private fun closeAllImagePopup() {
        this.encourageLoginPopup?.closePopup()
        this.encourageLoginPopup = null
        this.trialPopup?.closePopup()
        this.trialPopup = null
        this.noticePopup?.closePopup()
        this.noticePopup = null
    }



    //=======================================
    // 동시접속 관련
    //=======================================
    @JavascriptInterface
    fun duplicateLogin() {
        // Exposed to page JavaScript through @JavascriptInterface. Confirming the alert ends the
        // activity.
        AlertDialogHelper.openAlertConfirm(this,"다른 기기에서 접속이 감지 되었습니다.\n\n앱을 종료합니다.", false) { _, _-> finish() }
    }

    fun duplicateLoginSessionClear(useLastUrl: Boolean = true, postDelayed: () -> Unit) {
        // The page's sessionClear() script runs before the path is recorded.
        webViewController?.callJavascript("javascript:sessionClear()")
        SB_DLog.e(TAG, "javascript:sessionClear()")

        if(useLastUrl) {
            webViewController?.let {
                // Stores the path only. For a current URL made of SERVER_DOMAIN plus
                // /mts/stock?x=1, lastSessionUrl becomes /mts/stock?x=1. A server error page is
                // dropped so re-login does not return to it.
                lastSessionUrl = it.currentPageUrl.removePrefix(FBRemoteConfig.fbData.SERVER_DOMAIN)
                if(lastSessionUrl.contains("/mts/error/server")) lastSessionUrl = ""
                SB_DLog.e(TAG, "duplicateLoginSessionClear : lastSessionUrl = $lastSessionUrl")
            }
        }
        // The callback runs 500 ms later on handler's thread. startNavigation passes useLastUrl =
        // false so lastSessionUrl is left alone.
        handler.postDelayed({ postDelayed() }, 500)
    }




    //=======================================
    // 웹View 초기설정
    //=======================================
    private fun initWebView() {
        webViewController = WebViewController(this, findViewById(R.id.flWebviewContainer), WebViewEventHandler(this))
    }



    //=======================================
    // SessionTimer 설정
    //=======================================
    fun startSessionTimer() {
        // A cancelled java.util.Timer cannot be scheduled again, so a new Timer replaces it, and
        // only one task is ever pending. SessionTimerTask runs on the Timer's own thread after 30
        // minutes.
        sessionTimer?.cancel()
        sessionTimer = Timer()

        SB_DLog.e(TAG, "start SessionTimer : ${SESSION_MILLIS}ms")
        sessionTimer?.schedule(SessionTimerTask(this), SESSION_MILLIS)
    }

    fun stopSessionTimer() {
        SB_DLog.e(TAG, "Stop SessionTimer")
        // The cancelled Timer stays in the field; startSessionTimer replaces it.
        sessionTimer?.cancel()
    }


    //=======================================
    // 첫번째 Certification url로 이동
    //=======================================
    fun moveToStartCertificationPage() {
        // The return URL comes from mNaviData, then lastSessionUrl, then DEFAULT_NAVI_DATA.
        // Whichever is used first is cleared, so each value serves one load.
        var returnUrl = ""
        if(mNaviData.isNotEmpty()) {
            returnUrl = mNaviData
            mNaviData = ""
        }
        else if(lastSessionUrl.isNotEmpty()) {
            returnUrl = lastSessionUrl
            lastSessionUrl = ""
        }
        else {
            returnUrl = FBRemoteConfig.fbData.DEFAULT_NAVI_DATA
        }

        var webCertUID = AccountPref.getUserNumber(this)
        // With no stored user number, the device UID is used and saved as the user number.
        if(webCertUID.isEmpty()) {
            webCertUID = AccountPref.getUID(this)
            AccountPref.setUserNumber(this, webCertUID)
        }
        Log.e(TAG, "webCertUID : $webCertUID")
        var level = AccountPref.getUserLevel(this, FBRemoteConfig.fbData.ALLOWED_PRODUCT_CODES)
        // With site s, level 2 and uid abc, username is s||2||abc. Only returnUrl is encoded:
        // Uri.encode keeps "/", so /mts/a b becomes /mts/a%20b. The password field is empty.
        var username = "%s||%s||%s".format(stocknavi_site, level, webCertUID)
        val postData = "username=$username&password=&site=$stocknavi_site&appGb=1&returnUrl=${Uri.encode(returnUrl, "/")}&codeGb=CODE_GB_PLACEHOLDER"

        SB_DLog.e(TAG, "post param : $postData")

        var url = ""
        webViewController?.currentPageUrl?.let{
            url = it
        }

        // With no page loaded yet, the first-load call is used and given the hardware acceleration
        // option; later loads post to the same URL.
        if(url == "") {
            webViewController?.loadUrl_FirstWebView(this, certificationURL, postData.toByteArray(), OptionPref.getUseHardAccel(this))
        }
        else {
            webViewController?.loadUrl(certificationURL, postData.toByteArray())
        }
    }

    private fun moveToStocksSearchPage() {
        // A GET to the configured search URL in the main web view.
        webViewController?.loadUrl(FBRemoteConfig.fbData.STOCKS_SEARCH_URL, null)
    }




    //==================================
    // Sub Contents
    //==================================

    fun initSubContents() {
        // Must run before any sub-content call; subContentsManager is lateinit and throws
        // UninitializedPropertyAccessException if used first.
        subContentsManager = SubContentsManager(findViewById(R.id.viewSubContents),
                                                findViewById(R.id.subContentsSocket),
                                                findViewById(R.id.tvSubContensTitle),
                                                findViewById(R.id.btnBackForSubContents))


        // When a sub-content view closes, a changed push-agree setting triggers a fresh push
        // registration, and the change flag is cleared first so it runs once.
        subContentsManager.init(this, R.layout.empty_subcontents_layout) {
            if(FCMManager.instance.isChangedPushAgree) {
                FCMManager.instance.isChangedPushAgree = false
                initFCMAndRegistration()
            }
        }

        // URLs are copied from the config when this runs; later config changes need another call.
        mapSubContentsUrl.put(ContentsName.EVENT.title, FBRemoteConfig.fbData.EVENT_PAGE_URL)
        mapSubContentsUrl.put(ContentsName.NOTICE.title, FBRemoteConfig.fbData.NOTICE_PAGE_URL)
        mapSubContentsUrl.put(ContentsName.TERMS.title, FBRemoteConfig.fbData.TERMS_URL)
        mapSubContentsUrl.put(ContentsName.PRIVATE_TERMS.title, FBRemoteConfig.fbData.PRIVATE_TERMS_URL)
        mapSubContentsUrl.put(ContentsName.SERVICE_INTRO.title, FBRemoteConfig.fbData.SERVICE_INTRO_URL)
    }

    private fun openWebSubContents(contentsName: String, postData:ByteArray? = null) {
        // Posted so it runs after the current click has finished.
        findViewById<ConstraintLayout>(R.id.toplayout).post {

            closeWingMenu()

            val url = mapSubContentsUrl[contentsName]

            if(url != null) {
                subContentsManager.openWebContents(this, url, postData, contentsName)
            }
            else {
                // An unmapped name, such as SETTINGS, only shows a toast.
                Toast.makeText(this, "컨텐츠 이름을 찾을 수 없습니다", Toast.LENGTH_LONG).show()
            }
        }
    }


    private fun openSubContents_Settings() {
        findViewById<ConstraintLayout>(R.id.toplayout).post {
            closeWingMenu()

            // The settings view is rebuilt each time it opens.
            settingsManager.init(this, layoutInflater)
            subContentsManager.openLayoutContents(settingsManager.rootView, ContentsName.SETTINGS.title)
        }
    }

    fun hideSubContents() {
        subContentsManager.hideView()
    }





    //==================================
    // FCM 설정
    //==================================
    fun initFCMAndRegistration() {
        // additionalMsg is model,SDK level,app version; a model M on API 30 gives M,30 followed by
        // the version string. Push agreement and account data come from the stored prefs.
        val uid = AccountPref.getUID(this)
        SB_DLog.e(TAG, "init FCM uid : $uid")
        val serverUrl = FBRemoteConfig.fbData.REG_PUSH_URL
        val id = AccountPref.getUserId(this)
        val productCode = AccountPref.getProductCode(this)
        val additionalMsg = "%s,%s,%s".format(Build.MODEL, Build.VERSION.SDK_INT, "1.0.11")
        val pushAgree = FCMManager.instance.getPushAgree(this)
        val regData = FCMRegData(serverUrl, uid, id, productCode, additionalMsg, pushAgree)

        FCMManager.instance.initFCM(this, regData, FCMInitFailure, FCMInitSuccess)
    }

    //==================================
    // 결제 페이지
    //==================================
    fun moveToPaymentPage() {
        val paymentUrl = FBRemoteConfig.fbData.PAYMENT_URL

        // An empty payment URL shows a not-ready alert.
        if(paymentUrl.length == 0) {
            AlertDialogHelper.openSimpleAlert(this, "서비스 준비중입니다.")
            return
        }

        HttpHelper.openWebPage(this, paymentUrl)
        // The payment page opens outside this screen; the flag makes the next onResume re-log in
        // to pick up a purchase.
        needLoginUpdate = true
    }


    //==================================
    // 로그인 페이지 이동
    //==================================
    private fun moveToLoginActivity() {
        // The session timer pauses while logging in; onActivityResult restarts it.
        stopSessionTimer()

        findViewById<ConstraintLayout>(R.id.toplayout).post {
            val loc = IntArray(2)
            findViewById<ConstraintLayout>(R.id.loginRegion).getLocationOnScreen(loc)
            // Center of the login region on screen. At (100, 400) with size 200x80, the reveal
            // point is (200, 440). The post makes sure the layout is measured.
            val revealX = loc[0] + (findViewById<ConstraintLayout>(R.id.loginRegion).width) / 2
            val revealY = loc[1] + (findViewById<ConstraintLayout>(R.id.loginRegion).height) / 2

            LoginActivity.startActivity(this, ACT_REQUEST_LOGIN, revealX, revealY)
            // While set, navigateTab drops requests; onActivityResult clears it.
            isOpenLoginActivity.set(true)
        }
    }



    /*******************************
     *  Event - Deligate
     *******************************/
    fun reservationToNavi(naviData:String, naviType:String) {
        reservNaviData = naviData
        reservNaviType = naviType
    }


    fun startNavigation(naviData: String, naviType: String) {
        // navigation 결과를 mNaviData에 저장해서 moveToStartCertificationPage()로 쏴주자
        reservNaviData = ""
        // The reservation is cleared first, so finishedValidLogin cannot replay it.
        reservNaviType = ""

        // An empty type sends naviData as a web path through a session clear and certification
        // reload. Any other type is treated as a tab name.
        if(naviType == NAVI_TYPE_BIGMONEY) {
            mNaviData = naviData
            duplicateLoginSessionClear(false) { moveToStartCertificationPage() }
        }
        else {
            navigateTab(naviData)
        }
    }

    //=========================
    // Navigation 로직
    //=========================
    private fun navigateTab(naviData: String) {
        // Empty data is ignored.
        if(naviData.length <= 0) {
            return
        }

        val otherActivityOpen = isOpenPaymentActivity.get() || isOpenLoginActivity.get()
        // Requests that arrive while payment or login is open are dropped, not reserved.
        if(otherActivityOpen) {
            SB_DLog.e(TAG, "다른 액티비티 실행 중 네비 시도")
            return
        }


        // Runs one second later on the main looper. An event opens only if no sub-content view is
        // open, and the broadcast view only if hidden, because callBroadApp toggles it. Unknown
        // values such as katok match no branch and do nothing.
        Handler(Looper.getMainLooper()).postDelayed({
            when(naviData) {
                NAVI_DATA_EVENT -> {
                    val title = MainActivity.ContentsName.EVENT.title
                    if(subContentsManager.isNotOpenedView()) { openWebSubContents(title) }
                }
                NAVI_DATA_BROAD -> {
                    if (findViewById<FrameLayout>(R.id.flBroadContainer).visibility != View.VISIBLE) {
                        callBroadApp()
                    }
                }
                NAVI_DATA_PAYMENT -> {
                    moveToPaymentPage()
                }
            }
        }, 1000)
    }

    // Intent parse
    fun parseNaviData(intent: Intent, finished:(String, String) -> Unit) {
        // Missing extras give "" for both values, and finished is always called. With both empty
        // after the first login, startNavigation takes the empty-type path and reloads the
        // certification page with an empty mNaviData.
        var naviData = ""
        var naviType = ""
        val bundle = intent.extras
        if(bundle != null) {
            naviData = bundle.getString(KEY_NAVI_DATA, "")
            naviType = bundle.getString(KEY_NAVI_TYPE, "")
        }
        SB_DLog.e(TAG, "naviData : $naviData / naviType : $naviType")

        finished(naviData, naviType)
    }


    fun parseCommandData(intent: Intent) {
        // A missing extra gives null, which matches no command.
        val command = intent.getStringExtra(COMMAND)
        if(command == COMMAND_OPEN_WINGMENU) {
            openWingMenu()
        }
    }

    //=====================
    // 예외처리
    //=====================
    private fun restartActivity() {
        // finish runs before the new instance starts; onCreate of that instance resets the shared
        // flags.
        finish()
        val intent = Intent(this, MainActivity::class.java)
        startActivity(intent)
        Toast.makeText(this, "오류로 인해 앱을 재시작 합니다", Toast.LENGTH_SHORT).show()
    }


    //=====================
    // 백버튼 처리
    //=====================
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Back handling order: blocked state, wing menu, broadcast view history, sub-content,
        // image popups, error screen, then web history or an exit prompt.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            if(blockToBackPress.get()) {
                return true
            }
            if(isOpenedWingMenu()) {
                closeWingMenu()
                return false
            }

            // broad container
            if (findViewById<FrameLayout>(R.id.flBroadContainer).visibility == View.VISIBLE) {
                if (findViewById<WebView>(R.id.wvBroad).canGoBack()) {
                    findViewById<WebView>(R.id.wvBroad).goBack()
                }
                else {
                    hideBroadContainer()
                }
                return false
            }

            // sub contents
            if(subContentsManager.onBackPressed()) {
                return false
            }
            if(isImagePopupOpened()) {
                closeAllImagePopup()
                return false
            }
            if(errorManager.showErrorCatched) {
                AlertDialogHelper.openAlertTwoButton(this,
                                                     "종료 하시겠습니까?",
                                                     { _, _-> finish() },
                                                     null)
                return false
            }
            else {
                webViewController?.let { controller ->
                    val currentWebView = controller.currentWebView
                    if(currentWebView != null) {
                        val history = currentWebView.copyBackForwardList()
                        Log.e(TAG, "web index : ${history.currentIndex}")

                        val homeUrl = FBRemoteConfig.fbData.SERVER_DOMAIN + FBRemoteConfig.fbData.HOME_URL
                        // Exit is offered at the start of history with a single open web view, or
                        // on the home URL. Otherwise the controller goes back and the key is
                        // consumed.
                        if((history.currentIndex <= 0 && (controller.currentOpenWebViewCount == 1)) ||
                            currentWebView.url == homeUrl) {
                            AlertDialogHelper.openAlertTwoButton(this,
                                                                 "종료 하시겠습니까?",
                                                                 OnKeyDownExitConfirm(controller, this),
                                                                 null)
                            return false
                        }
                        controller.goBack()
                        return true
                    }

                    // No current web view means restarting the activity.
                    restartActivity()
                }
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    //=====================================
    // onActivityResult
    //=====================================
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The controller sees every result first, whatever the request code.
        webViewController?.workOnActivityResult(requestCode, resultCode, data)

        SB_DLog.e(TAG, "onActivityResult ")
        if(requestCode == ACT_REQUEST_PAYMENT) {
            when(resultCode) {
                ACT_RESULT_PAYMENT_SUCCESS -> {
                    needLoginUpdate = true
                    // A successful payment forces an immediate re-login so the new level applies.
                    requestLogin(true)
                }
                ACT_RESULT_PAYMENT_FAILED ->  SB_DLog.e(TAG, "payment failed")
                else -> SB_DLog.e(TAG, "payment close")
            }

            isOpenPaymentActivity.set(false)
        }

        else if(requestCode == ACT_REQUEST_LOGIN) {
            if(resultCode == ACT_RESULT_LOGIN_REFRESH) {
                // A login refresh marks the broadcast view for reload and rebuilds the premium URL
                // map. Uncovering, clearing the flag and restarting the timer happen for any login
                // result.
                this.needWebviewInit = true
                this.initPremiumContentsUrls(FBRemoteConfig.fbData)
            }

            animationDiscoverLoginRegion()
            isOpenLoginActivity.set(false)
            startSessionTimer()
        }

        else if(requestCode == ACT_TEST_UPDATE_LEVEL) {
            if(resultCode == ACT_RESULT_UPDATE_LEVEL_OK) {
                moveToStartCertificationPage()
            }
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {

        // The detector sees events that reached the activity without a view consuming them.
        mDetector.onTouchEvent(event)
        // Be sure to call the superclass implementation
        return super.onTouchEvent(event)
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Views receive the event first. The detector then sees every event, and its result
        // becomes the return value.
        super.dispatchTouchEvent(ev)
        return mDetector.onTouchEvent(ev)
    }

    private class WingMenuGestureListener(val activity: MainActivity): GestureDetector.SimpleOnGestureListener() {
        override fun onDown(event: MotionEvent): Boolean {
            // Returning true on down lets the detector go on and report flings.
            return true
        }

        override fun onFling(event1: MotionEvent, event2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            // event1 - 시작, event2 - 끝 지점
            if(event1.x - event2.x > 300) {
                if(activity.isOpenedWingMenu()) {
                    activity.closeWingMenu()
                    return false
                }
            }
            else if(event1.x < 65) {
                if(event1.x - event2.x < -300) {
                    if(!activity.isOpenedWingMenu()) {
                        activity.openWingMenu()
                        return false
                    }
                }
            }
            return true
        }
    }

    private fun testRedDisplay() {
        // Only builds that checkDebuggable accepts show the user id and level overlay.
        if(SB_DLog.checkDebuggable(this)) {
            findViewById<TextView>(R.id.tvDebugUserInfo).visibility = View.VISIBLE

            var userId = AccountPref.getUserId(this)
            var level = AccountPref.getUserLevel(this, FBRemoteConfig.fbData.ALLOWED_PRODUCT_CODES)
            findViewById<TextView>(R.id.tvDebugUserInfo).text = "Key: ${userId} / Lev: $level"
        }
        else {
            findViewById<TextView>(R.id.tvDebugUserInfo).visibility = View.GONE
        }
    }
}
