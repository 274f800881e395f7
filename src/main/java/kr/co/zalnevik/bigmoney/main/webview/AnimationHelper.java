/*
 * Static helpers that animate views by changing clip radius, layout gravity and size, alpha,
 * position and scale. The circular reveal and bounds-transition helpers act only on Lollipop and
 * newer and do nothing on older versions. Several helpers work through Animation subclasses that
 * rewrite the view's layout height or its Y and scale on each frame. They truncate interpolated
 * positions to whole pixels.
 */
package kr.co.zalnevik.bigmoney.main.webview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Build;
import android.transition.ArcMotion;
import android.transition.ChangeBounds;
import android.transition.TransitionManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;

public class AnimationHelper {

    /**
     * Circular animation - Close
     * @param rootView
     */
    public static void startCircularClipOut(View rootView) {
        // Starts from the view's width rather than from the larger of width and height, then
        // shrinks the clip to a point at the center.
        float startRadius = rootView.getWidth();
        float endRadius = 0.0f;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            int centerX = rootView.getWidth() / 2;
            int centerY = rootView.getHeight() / 2;

            Animator animator = ViewAnimationUtils.createCircularReveal(rootView, centerX, centerY, startRadius, endRadius);

            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);

                    // Hides the view once the clip reaches zero, so it stays hidden instead of
                    // reappearing at full size.
                    rootView.setVisibility(View.INVISIBLE);
                }
            });

            animator.start();
        }
    }

    /**
     * Circular animation - Open
     * @param rootView
     */
    public static void startCircularClipIn(View rootView) {
        float startRadius = 0.0f;
        float endRadius = Math.max(rootView.getWidth(), rootView.getHeight());

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int centerX = rootView.getWidth() / 2;
            int centerY = rootView.getHeight() / 2;

            Animator animator = ViewAnimationUtils.createCircularReveal(rootView, centerX, centerY, startRadius, endRadius);

            // Made visible before start so the reveal is seen growing from radius 0 at the center
            // out to max(width, height).
            rootView.setVisibility(View.VISIBLE);
            animator.start();
        }
    }

    /**
     * Renderer 개체 이동 애니메이션
     */
    public static void startCenterPopAndSideMove(ViewGroup parent, View view,
                                                 final int desireWidth, final int desireHeight) {

        // On older versions the view's visibility and layout params are left untouched.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            view.setVisibility(View.VISIBLE);

            ChangeBounds changeBounds = new ChangeBounds();

            //poping up effect
            changeBounds.setPathMotion(new ArcMotion());
            changeBounds.setDuration(800);
            // Must run before the layout params change, so ChangeBounds records the current bounds
            // and animates along an arc to the new ones over 800 ms.
            TransitionManager.beginDelayedTransition(parent, changeBounds);

            // The cast requires the view's params to be FrameLayout.LayoutParams; other types
            // throw ClassCastException.
            FrameLayout.LayoutParams newParams = (FrameLayout.LayoutParams) view.getLayoutParams();

            //move to end-bottom
            newParams.gravity = Gravity.END;
            // Combines with END so the view settles in the bottom-end corner at the requested
            // size.
            newParams.gravity |= Gravity.BOTTOM;
            newParams.width = desireWidth;
            newParams.height = desireHeight;

            view.setLayoutParams(newParams);
        }
    }

    /**
     * Renderer 개체 원점 복원
     * @param view
     * @param desireWidth
     * @param desireHeight
     */
    public static void revertValueByCenterPopAndSideMove(View view,
                                                         final int desireWidth, final int desireHeight) {

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            // No transition is started here, so the view moves back to center at the given size
            // without animating unless the caller began one.
            FrameLayout.LayoutParams newParams = (FrameLayout.LayoutParams) view.getLayoutParams();

            //move to center
            newParams.gravity = Gravity.CENTER;
            newParams.width = desireWidth;
            newParams.height = desireHeight;

            view.setLayoutParams(newParams);
        }
    }

    public static void fadeByVisibility(final View view, final int visibility) {
        float startAlpha;
        float endAlpha;

        // Any value other than VISIBLE, such as INVISIBLE or GONE, is treated as a fade-out from 1
        // to 0 over 280 ms.
        if(visibility == View.VISIBLE) {
            startAlpha = 0.0f;
            endAlpha = 1.0f;
        } else {
            startAlpha = 1.0f;
            endAlpha = 0.0f;
        }

        AlphaAnimation alphaAnimation = new AlphaAnimation(startAlpha, endAlpha);
        alphaAnimation.setDuration(280);
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The view is shown first so that a fade-out is actually visible while alpha
                // drops.
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Applies the requested visibility only when the fade finishes.
                view.setVisibility(visibility);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        view.startAnimation(alphaAnimation);
    }

    public static void fabPopupAnimation(View fab, float startY, float endY) {
        FAB_PopupAnimation animation = new FAB_PopupAnimation(fab, startY, endY);
        // 300 ms total, of which FAB_PopupAnimation spends the first 40% rising and growing and
        // the rest bouncing.
        animation.setDuration(300);
        fab.startAnimation(animation);
    }

    public static void fabPopdownAnimation(View fab, float startY, float endY,
                                           Animation.AnimationListener listener) {

        FAB_PopdownAnimation animation = new FAB_PopdownAnimation(fab, startY, endY);
        // Shorter than the popup, and the caller's listener can react when the view has shrunk to
        // nothing.
        animation.setDuration(120);
        animation.setAnimationListener(listener);
        fab.startAnimation(animation);
    }

    /**
     * 하단 바 확장 애니메이션 구현
     * @param view 타겟 View
     * @param startValue 시작 값
     * @param endValue 끝 값
     * @param listener Animation callback
     * @param duration 지속 시간
     */
    public static void expandBottomAnimation(View view, float startValue, float endValue,
                                Animation.AnimationListener listener, long duration) {

        // Shown before the first frame so height changes are visible from the start value.
        view.setVisibility(View.VISIBLE);

        Animation animation = new ExtendBottomAnimation(view, startValue, endValue);
        // Keeps the end state after the animation so the bottom bar does not snap back.
        animation.setFillAfter(true);
        animation.setDuration(duration);
        animation.setAnimationListener(listener);
        view.startAnimation(animation);
    }

    /**
     * Bottom extending animation.
     */
    static class ExtendBottomAnimation extends Animation {
        View view = null;
        float startHeight = 0.0f;
        float endHeight = 0.0f;

        public ExtendBottomAnimation(View view, float startHeight, float endHeight) {
            this.view = view;
            this.startHeight = startHeight;
            this.endHeight = endHeight;
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // The height is recomputed each frame, so start 0, end 200 and time 0.5 give
            // layoutParams.height = 100.
            int height = lerp(startHeight, endHeight, interpolatedTime);

            /* size animation */
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            layoutParams.height = height;
            // The new height only takes effect after a layout pass, which requestLayout asks for.
            view.requestLayout();
        }

        @Override
        public boolean willChangeBounds() {
            return true;
        }

        // Linear interpolator
        int lerp(float startValue, float endValue, float percent) {
            // The result is truncated toward zero, so 99.9 becomes 99.
            return (int) (startValue * (1.0 - percent) + endValue * percent);
        }
    }

    /**
     * FAB popdown animation
     */
    static class FAB_PopdownAnimation extends Animation {
        View view = null;
        float startY = 0.0f;
        float endY = 0.0f;

        public FAB_PopdownAnimation(View view, float startY, float endY) {
            this.view = view;
            this.startY = startY;
            this.endY = endY;
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // Moves linearly and shrinks together, so startY 800, endY 1000 and time 0.25 give y =
            // 850 and scale 0.75, reaching scale 0 at the end.
            float y = lerp(startY, endY, interpolatedTime);
            view.setY(y);

            float scale = 1.0f - interpolatedTime;
            view.setScaleX(scale);
            view.setScaleY(scale);

            view.requestLayout();
        }

        @Override
        public boolean willChangeBounds() {
            return true;
        }

        // Linear interpolator
        int lerp(float startValue, float endValue, float percent) {
            return (int) (startValue * (1.0 - percent) + endValue * percent);
        }
    }

    /**
     * FAB popup animation
     */
    static class FAB_PopupAnimation extends Animation {
        /**
         * Splits the time into a 40% rise phase and a 60% bounce phase; the two add up to 1 so
         * each phase maps to 0..1.
         */
        final float ANIMATING_PERCENT = 0.4f;
        final float EXTRA_PERCENT = 0.6f;

        View view = null;
        float startY = 0.0f;
        float endY = 0.0f;
        float bounceY;

        public FAB_PopupAnimation(View view, float startY, float endY) {
            this.view = view;
            this.startY = startY;
            this.endY = endY;

            // Y grows downward, so the bounce peak is 40 px above the resting position.
            this.bounceY = endY - 40.0f;
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            if(interpolatedTime <= ANIMATING_PERCENT) {
                // Rescales the first 40% to 0..1, so interpolatedTime 0.2 gives time 0.5; with
                // startY 1000 and endY 800, y = 1000 * 0.75 + 800 * 0.25 = 950 and scale is 0.5.
                float time = interpolatedTime / ANIMATING_PERCENT;
                float y = lerp(startY, endY, time);

                view.setY(y);
                view.setScaleX(time);
                view.setScaleY(time);
            } else {
                // Rescales the remaining 60% to 0..1, so interpolatedTime 0.7 gives time 0.5, sine
                // near 1, and y near bounceY (760 for endY 800) before settling back.
                float time = (interpolatedTime - ANIMATING_PERCENT) / EXTRA_PERCENT;
                float y = bounce(endY, bounceY, time);

                view.setY(y);
                view.setScaleX(1.0f);
                view.setScaleY(1.0f);
            }

            view.requestLayout();
        }

        @Override
        public boolean willChangeBounds() {
            return true;
        }

        // Square interpolator
        int lerp(float startValue, float endValue, float percent) {
            // Squaring makes the motion start slowly and speed up toward endValue.
            float per_square = percent * percent;

            return (int) (startValue * (1.0 - per_square) + endValue * per_square);
        }

        // sine interpolator
        int bounce(float startValue, float endValue, float percent) {
            // The sine rises from 0 to about 1 at percent 0.5 and falls back to about 0 at 1, so
            // the view lifts toward endValue and returns to startValue.
            float radian = 3.14f * percent;

            double sine = Math.sin(radian);
            return (int) (startValue * (1.0 - sine) + endValue * sine);
        }
    }
}
