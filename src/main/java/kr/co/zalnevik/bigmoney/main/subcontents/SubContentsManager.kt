/*
 * Drives one overlay panel that shows either web content, through a WebViewController placed in a
 * socket view, or a caller-supplied layout, scaling the panel in when opened and out when closed.
 * init must run before anything else, because it sets the hide callback, adds the empty-content
 * placeholder and creates the controller. The last opened name and any attached layout are shared
 * between the open and hide paths. Opening web content by name works as a toggle: a new name loads
 * the url, the same name while visible hides, and the same name while hidden shows it again.
 */
package kr.co.zalnevik.bigmoney.main.subcontents

import android.animation.Animator
import android.app.Activity
import android.content.Context
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AccelerateInterpolator
import android.webkit.WebView
import android.widget.TextView

import kr.co.zalnevik.bigmoney.main.pref.OptionPref
import kr.co.zalnevik.bigmoney.main.webview.WebViewController

class SubContentsManager(private val subContentsView: ViewGroup, private val subContentsSocket: ViewGroup, private val tvTitle: TextView, private val btnBack: View) {

    /**
     * Milliseconds of the last load or refresh, used for the 10-second rule in openWebContents.
     */
    private var refreshTime = 0L

    private var currentContentsName: String = ""

    var emptyWebContentsView: ViewGroup? = null
    /**
     * hideView throws if init has not set this yet.
     */
    lateinit var runHideView: Runnable

    var webViewController: WebViewController? = null

    /**
     * Set only by openLayoutContents; cleared when the panel hides or web content opens.
     */
    var layoutContents: ViewGroup? = null

    /**
     * The empty-contents view is added once and shown only while an "about:blank" url is open.
     */
    fun init(act: Activity, resid_empty_subcontents_layout: Int, runHideView: Runnable) {
        this.runHideView = runHideView

        // Kept in the socket but invisible until an "about:blank" url is opened.
        emptyWebContentsView = act.layoutInflater.inflate(resid_empty_subcontents_layout, null) as ViewGroup
        subContentsSocket.addView(emptyWebContentsView)
        emptyWebContentsView?.visibility = View.INVISIBLE
        webViewController = WebViewController(act, subContentsSocket, object : WebViewController.Event {
            override fun webPageFinished(view: WebView, url: String) {
            }

            override fun webPageStarted(view: WebView, url: String) {
            }

            override fun webPageReceiveError(view: WebView, failingUri: Uri, errorCode: Int, errorDescription: String) {
            }

            override fun webInitFinished(view: WebView) {
            }
        })
        btnBack.setOnClickListener {
            hideView()
        }
    }

    fun hideView() {
        runHideView.run()
        subContentsView.animate().scaleX(0f).scaleY(0f).setDuration(150)
                .setInterpolator(AccelerateInterpolator()).setListener(object : Animator.AnimatorListener {
                    // Cancel repeats the end cleanup, so an interrupted hide still leaves the
                    // panel invisible and the layout detached.
                    override fun onAnimationCancel(animation: Animator?) {
                        subContentsView.visibility = View.INVISIBLE
                        if (layoutContents != null) subContentsSocket.removeView(layoutContents)
                        layoutContents = null
                    }

                    override fun onAnimationEnd(animation: Animator?) {
                        subContentsView.visibility = View.INVISIBLE
                        if (layoutContents != null) subContentsSocket.removeView(layoutContents)
                        layoutContents = null
                    }

                    override fun onAnimationRepeat(animation: Animator?) {
                    }

                    override fun onAnimationStart(animation: Animator?) {
                    }

                })
    }

    fun onBackPressed(): Boolean {
        // True means the back press was used to close the panel.
        return if (subContentsView.visibility == View.VISIBLE) {
            hideView()
            true
        } else {
            false
        }
    }

    fun openWebContents(context: Context, url: String, postData: ByteArray?, contentsName: String) {
        tvTitle.text = contentsName
        // Detach any layout from openLayoutContents so it cannot cover the web content.
        if (layoutContents != null) {
            subContentsSocket.removeView(layoutContents)
            layoutContents = null
        }

        // A different name always reloads; openLayoutContents also sets this name, so a later web
        // open with that same name takes the toggle branches below.
        if (currentContentsName != contentsName) {
            currentContentsName = contentsName
            subContentsView.visibility = View.VISIBLE
            refreshTime = System.currentTimeMillis()

            if (url == "about:blank") {
                emptyWebContentsView?.let {
                    it.visibility = View.VISIBLE
                    // 마지막 글자에 받침이 있으면 '이', 없으면 '가'를 붙임
                    (it.getChildAt(1) as TextView).text = if ((contentsName[contentsName.length - 1] - 0xAC00).toInt() % 28 > 0) {
                        contentsName + "이 없습니다"
                    } else {
                        contentsName + "가 없습니다"
                    }
                }
                // GONE frees the controller's space so the placeholder fills the panel.
                webViewController?.setVisibility(View.GONE)
            } else {
                emptyWebContentsView?.visibility = View.INVISIBLE
                webViewController?.setVisibility(View.VISIBLE)
                webViewController?.loadUrl_FirstWebView(context, url, postData, OptionPref.getUseHardAccel(context))
            }

            animateOpenView()
        } else if (subContentsView.visibility == View.VISIBLE) {
            hideView()
        } else {
            subContentsView.visibility = View.VISIBLE

            // 이전 데이터 새로고침 10초
            if (System.currentTimeMillis() - refreshTime > 10 * 1000) {
                refreshTime = System.currentTimeMillis()
                webViewController?.refreshWebPage()
            }

            animateOpenView()
        }
    }

    fun openLayoutContents(layout: ViewGroup?, contentsName: String) {
        tvTitle.text = contentsName
        currentContentsName = contentsName
        subContentsView.visibility = View.VISIBLE
        // While a layout is attached, a new one is not added, but the title and name still change.
        if (layout != null && layoutContents == null) {
            subContentsSocket.addView(layout)
            layoutContents = layout
        }
        animateOpenView()
    }

    private fun animateOpenView() {
        // Starting from zero makes every open grow from nothing, even when the panel was already
        // visible.
        subContentsView.scaleX = 0f
        subContentsView.scaleY = 0f
        subContentsView.animate().scaleX(1f).scaleY(1f).setDuration(250)
                .setInterpolator(AccelerateDecelerateInterpolator()).setListener(object : Animator.AnimatorListener {
                    override fun onAnimationCancel(animation: Animator?) {
                    }

                    override fun onAnimationEnd(animation: Animator?) {
                    }

                    override fun onAnimationRepeat(animation: Animator?) {
                    }

                    override fun onAnimationStart(animation: Animator?) {
                    }

                })
    }

    fun isNotOpenedView(): Boolean {
        // INVISIBLE and GONE both count as not opened.
        return subContentsView.visibility != View.VISIBLE
    }
}
