/*
 * Reverses the cover by shrinking a circular clip on loginRegionCover from the diagonal radius to
 * zero over 350 ms, after clearing the viewProfile background. It uses the same centre and radius
 * as CoverLoginRegionRunnable and hides the cover once the animation stops.
 */
package kr.co.zalnevik.bigmoney.main

import android.animation.Animator
import android.graphics.Color
import android.view.View
import android.view.ViewAnimationUtils
import androidx.constraintlayout.widget.ConstraintLayout

internal class DiscoverLoginRegionRunnable(private val activity: MainActivity) : Runnable {
    override fun run() {
        val coverWidth = activity.findViewById<ConstraintLayout>(R.id.loginRegionCover).width
        val coverHeight = activity.findViewById<ConstraintLayout>(R.id.loginRegionCover).height
        val cx = coverWidth / 2
        val cy = coverHeight / 2
        val coverDistance = Math.hypot(coverWidth.toDouble(), coverHeight.toDouble()).toFloat()

        val uncoverAnimation = ViewAnimationUtils.createCircularReveal(
                activity.findViewById(R.id.loginRegionCover), cx, cy, coverDistance, 0f)
        activity.findViewById<ConstraintLayout>(R.id.viewProfile).setBackgroundColor(Color.TRANSPARENT)

        uncoverAnimation.duration = 350
        uncoverAnimation.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animator: Animator) {

            }

            override fun onAnimationEnd(animator: Animator) {
                // The reveal clip is dropped when the animation finishes, which would show the
                // whole cover again, so the view is set GONE here.
                activity.findViewById<ConstraintLayout>(R.id.loginRegionCover).visibility = View.GONE
            }

            override fun onAnimationCancel(animator: Animator) {
                // Cancel also hides the cover, so an interrupted shrink never leaves it half
                // shown.
                activity.findViewById<ConstraintLayout>(R.id.loginRegionCover).visibility = View.GONE
            }

            override fun onAnimationRepeat(animator: Animator) {

            }
        })
        uncoverAnimation.start()
    }
}
