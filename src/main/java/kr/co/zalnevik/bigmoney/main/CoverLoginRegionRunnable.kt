/*
 * Animates a circular reveal that grows the login-region cover outward from its centre over 450
 * ms, after turning the viewProfile background red. Sizes are read when run is called, so a cover
 * that has not been laid out yet gives a zero radius.
 */
package kr.co.zalnevik.bigmoney.main

import android.animation.Animator
import android.graphics.Color
import android.view.ViewAnimationUtils
import androidx.constraintlayout.widget.ConstraintLayout

internal class CoverLoginRegionRunnable(private val activity: MainActivity) : Runnable {
    override fun run() {
        val coverWidth = activity.findViewById<ConstraintLayout>(R.id.loginRegionCover).width
        val coverHeight = activity.findViewById<ConstraintLayout>(R.id.loginRegionCover).height
        val cx = coverWidth / 2
        val cy = coverHeight / 2
        // The radius is the full diagonal measured from the centre: a 300×400 cover gives 500,
        // twice the 250 centre-to-corner distance, so the circle ends past every corner.
        val coverDistance = Math.hypot(coverWidth.toDouble(), coverHeight.toDouble()).toFloat()

        val coverAnimation = ViewAnimationUtils.createCircularReveal(
                activity.findViewById(R.id.loginRegionCover), cx, cy, 0f, coverDistance)
        activity.findViewById<ConstraintLayout>(R.id.viewProfile).setBackgroundColor(Color.RED)

        coverAnimation.duration = 450
        coverAnimation.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animator: Animator) {
                // Alpha is forced to 1 as the reveal begins, so a cover left transparent still
                // appears.
                activity.findViewById<ConstraintLayout>(R.id.loginRegionCover).alpha = 1f
            }

            override fun onAnimationEnd(animator: Animator) {

            }

            override fun onAnimationCancel(animator: Animator) {

            }

            override fun onAnimationRepeat(animator: Animator) {

            }
        })
        coverAnimation.start()
    }
}
