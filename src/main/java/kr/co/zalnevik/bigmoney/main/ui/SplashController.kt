/*
 * Shows a view as a splash screen and fades it out once a minimum display time has passed.
 * startSplash stores the view, the timing values and a start flag. stopSplash then measures the
 * elapsed nanoseconds and either fades out at once or posts the fade to the main looper for the
 * remaining time. When the fade ends, the view is set to GONE. Calling stopSplash before
 * startSplash does nothing.
 */
package kr.co.zalnevik.bigmoney.main.ui

import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation

import java.util.concurrent.atomic.AtomicBoolean

class SplashController {
    private var splash: View? = null
    private var minTime = 0L
    private var fadeoutDuration = 0L
    private var startTime = 0L
    private val NANO_MILLIS = 1_000_000L
    private var verifyStart = AtomicBoolean(false)

    fun startSplash(view: View, resid_bg: Int, minTimeMillis: Long = 2000L, fadeoutDuration: Long = 800L) {
        startSplash(view, minTimeMillis, fadeoutDuration)
        splash?.setBackgroundResource(resid_bg)
    }

    fun startSplash(view: View, minTimeMillis: Long = 2000L, fadeoutDuration: Long = 800L) {
        splash = view
        splash?.visibility = View.VISIBLE
        splash?.alpha = 1f
        // Kept in nanoseconds so it can be compared with System.nanoTime differences; for example,
        // 2000 ms becomes 2_000_000_000.
        minTime = minTimeMillis * NANO_MILLIS
        this.fadeoutDuration = fadeoutDuration
        startTime = System.nanoTime()
        verifyStart.set(true)
    }

    fun stopSplash() {
        // Only the first stop after a start goes ahead; repeated calls do nothing until
        // startSplash runs again.
        if(verifyStart.get()) {
            verifyStart.set(false)
            val elapsed = (System.nanoTime() - startTime)
            if(elapsed < minTime) {
                // Converts back to milliseconds for postDelayed; for example, 500 ms elapsed with
                // a 2000 ms minimum gives a 1500 ms delay.
                val delay = (minTime - elapsed) / NANO_MILLIS
                Handler(Looper.getMainLooper()).postDelayed( {
                    fadeout()
                }, delay )
            } else {
                fadeout()
            }
        }
    }

    private fun fadeout() {
        val fadeout = AlphaAnimation(1f, 0f).apply {
            duration = fadeoutDuration
            setAnimationListener(object: Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation?) {
                }
                override fun onAnimationEnd(animation: Animation?) {
                    // The animation only changes drawing, so hiding the view at the end keeps the
                    // invisible splash from staying in the layout.
                    splash?.visibility = View.GONE
                }
                override fun onAnimationRepeat(animation: Animation?) {
                }
            })
        }
        splash?.startAnimation(fadeout)
    }
}
