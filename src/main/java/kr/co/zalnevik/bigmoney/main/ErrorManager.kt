/*
 * Shows an error layout and snackbars for login and web view failures, counts repeated failures,
 * and passes retries and final failures to the Event callback. init must run first to supply the
 * views and callback. The web view and web page paths share a flag, so one failure is shown only
 * once. Each FinishCatched call hides the layout and resets its own counter.
 */
package kr.co.zalnevik.bigmoney.main

import android.app.Activity
import android.view.View
import android.widget.TextView
import com.google.android.material.snackbar.Snackbar
import kr.co.zalnevik.bigmoney.main.pref.AccountPref
import kr.co.zalnevik.bigmoney.main.webview.SB_DLog
import java.util.concurrent.atomic.AtomicBoolean

class ErrorManager {
	val TAG = "ErrorManager"

	interface Event {
		fun errorCatched()
		fun lastFailed_login()
		fun lastFailed_webview()

		fun retryLogin()
	}

	//region member
	private var rootErrorView: View? = null
	private var tvError: TextView? = null
	private var tvErrorCode: TextView? = null
	private var btnError: View? = null
	private var event: Event? = null

	/**
	 * Set by webviewErrorCatched and consumed by the next webpageErrorCatched, which then returns
	 * true without showing the error again.
	 */
	private val webviewErrorCatch = AtomicBoolean(false)
	/**
	 * Starts at -1, so the first web error after a reset shows only the layout; the third error
	 * reaches 2 and shows (2/5).
	 */
	private var webviewErrorCount: Int = -1

	private val DISCONNECT_LIMIT: Int = 5
	/**
	 * Counts login failures since the last loginErrorFinishCatched.
	 */
	private var loginDisconnectCount: Int = 0
	var showErrorCatched: Boolean = false
		private set
	//endregion

	//region public methods
	fun init(rootErrorLayout:View, tvError: TextView, tvErrorCode: TextView, btnError: View, event: Event) {
		this.rootErrorView = rootErrorLayout
		this.tvError = tvError
		this.tvErrorCode = tvErrorCode
		this.btnError = btnError

		this.event = event
		this.showErrorCatched = false
	}

	fun loginErrorCatched(snackedView: View) {
		event?.errorCatched()
		showErrorCatched = true
		showErrorLayout("계정정보 확인 실패", "", false)
		showLoginErrorSnack(snackedView)
	}

	fun loginErrorFinishCatched() {
		hideErrorLayout()
		loginDisconnectCount = 0
		showErrorCatched = false
	}

	fun webviewErrorCatched(snackedView: View, errorCode: String?) {
		webviewErrorCatch.set(true)
		event?.errorCatched()
		showErrorCatched = true
		showErrorLayout(snackedView.context.getString(R.string.webviewErrorMsg), errorCode, true)
		showWebviewErrorSnack(snackedView)
	}

	/**
	 * Returns true for a web view error that was just reported, clearing the flag, or for a url
	 * equal to errorPageUrl; otherwise returns false.
	 */
	fun webpageErrorCatched(act: Activity, snackedView: View, url: String?, errorPageUrl: String): Boolean {
		if (webviewErrorCatch.get()) {
			SB_DLog.e(TAG, "error url catched : webview catch first")
			webviewErrorCatch.set(false)
			return true
		}

		if (url != null && url == errorPageUrl) {
			SB_DLog.e(TAG, "error url catched : success")
			event?.errorCatched()
			showErrorCatched = true
			showErrorLayout(act.getString(R.string.webviewErrorMsg), null, true)
			showWebviewErrorSnack(snackedView)
			return true
		}

		SB_DLog.d(TAG, "error url catched : none")
		return false
	}

	fun webErrorFinishCatched() {
		hideErrorLayout()
		webviewErrorCount = -1
		showErrorCatched = false
	}
	//endregion

	//region private methods
	private fun showLoginErrorSnack(snackedView: View) {
		val context = snackedView.context
		AccountPref.setProductCode(context, "")
		loginDisconnectCount++

		val message = String.format("%s (%d/%d)", context.getString(R.string.retryLogin), loginDisconnectCount, DISCONNECT_LIMIT)
		val snackbar = Snackbar.make(snackedView, message, Snackbar.LENGTH_INDEFINITE)
		snackbar.setAction("확인") {
			// Checked at click time: the fifth failure shows (5/5), and its action opens the final
			// snackbar instead of retrying.
			if(loginDisconnectCount < DISCONNECT_LIMIT) {
				event?.retryLogin()
			} else {
				Snackbar.make(snackedView, R.string.lastFailedLogin, Snackbar.LENGTH_INDEFINITE)
					.setAction("종료") {
						event?.lastFailed_login()
					}
					.show()
			}

		}
		snackbar.show()
	}

	private fun showWebviewErrorSnack(snackedView: View) {
		webviewErrorCount++
		when(webviewErrorCount) {
			0 -> return
			in 1 until DISCONNECT_LIMIT -> {
				val message = String.format("%s (%d/%d)", snackedView.context.getString(R.string.retryWebviewError), webviewErrorCount, DISCONNECT_LIMIT)
				Snackbar.make(snackedView, message, Snackbar.LENGTH_LONG).show()
			}
			else -> {
				event?.lastFailed_webview()
			}
		}
	}

	private fun showErrorLayout(errorMsg: String, errorCode: String?, buttonShow : Boolean) {
		val rootErrorView = this.rootErrorView ?: return

		rootErrorView.visibility = View.VISIBLE
		tvError?.text = errorMsg
		tvErrorCode?.text = errorCode

		if(buttonShow) {
			btnError?.visibility = View.VISIBLE
			// The button calls retryLogin even for web errors, which are the only callers that
			// pass buttonShow as true.
			btnError?.setOnClickListener {
				event?.retryLogin()
			}
		} else {
			btnError?.visibility = View.GONE
		}
	}

	private fun hideErrorLayout() {
		rootErrorView?.visibility = View.GONE
	}
	//endregion
}
