/*
 * Builds scale-in and scale-out popup animations around a screen point. It keeps a stack of the
 * opened points so that each close shrinks back toward where its popup grew from.
 * createPopupAnimation pushes a point and createCloseAnimationByOpenedPosition pops the newest
 * one, so opens and closes pair up last-in, first-out. The state lives in one shared instance from
 * getInstance.
 */
package kr.co.zalnevik.bigmoney.main.webview;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

import java.util.Vector;

public class AnimationFactory {
    final String TAG = "AnimationFactory";

    static AnimationFactory instance = null;

    /**
     * Stack of opened popup points; the last element belongs to the most recently opened popup
     * that has not been closed.
     */
    private Vector<PopupPoint> vecPopupPoint = new Vector<>();
    private Context context = null;
    private Resources resources = null;

    private AnimationFactory() {

    }

    public static AnimationFactory getInstance(Context context) {
        if( instance == null ) {
            instance = new AnimationFactory();
        }

        // Context and resources are replaced on every call, so each later create call uses the
        // values from the latest caller.
        instance.context = context.getApplicationContext();
        instance.resources = context.getResources();

        return instance;
    }

    public Animation createPopupAnimation(float x, float y, long duration) {
        Configuration configuration = resources.getConfiguration();
        SB_DLog.d(TAG, "create open Anim : " + orientationString(configuration.orientation));

        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        // Stores x as a fraction of the current width, so x = 540 on a 1080 px wide display stores
        // 0.5.
        float xScale = x / displayMetrics.widthPixels;

        vecPopupPoint.add(new PopupPoint(xScale, y, configuration.orientation));

        return createOpenScaleAnimationByPoint(x, y, duration);
    }

    public Animation createCloseAnimationByOpenedPosition(long duration) {
        Configuration configuration = context.getResources().getConfiguration();
        SB_DLog.d(TAG, "create close Anim : " + orientationString(configuration.orientation));

        // Vector.lastElement throws NoSuchElementException on an empty stack, so each close must
        // follow its own createPopupAnimation call.
        PopupPoint popupPoint = vecPopupPoint.lastElement();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();

        // Rebuilds x with the current width, so a stored 0.5 on a display that is now 1920 px wide
        // gives a pivot at 960, while y is reused in pixels as stored.
        float x = popupPoint.xScale * displayMetrics.widthPixels;
        float y = popupPoint.y;

        // Only logs the rotation; the pivot is computed the same way whether or not orientation
        // changed.
        if(configuration.orientation != popupPoint.orientation) {
            SB_DLog.d(TAG, "change orientation : " +
                    orientationString(popupPoint.orientation) + " -> " + orientationString(configuration.orientation));
        }

        // Pops the entry just read so the next close pairs with the popup opened before it.
        vecPopupPoint.remove(vecPopupPoint.size() - 1);

        return createCloseScaleAnimationByPoint(x, y, duration);
    }

    /**
     * Scale, position
     */
    private Animation createOpenScaleAnimationByPoint(float x, float y, long duration) {
        // Grows from zero to full size around the pivot (x, y), taken in pixels from the animated
        // view's own left and top edges.
        Animation animation = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, x, y);
        animation.setDuration(duration);
        animation.setInterpolator(context, android.R.anim.accelerate_decelerate_interpolator);

        return animation;
    }

    private Animation createCloseScaleAnimationByPoint(float x, float y, long duration) {
        Animation animation = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, x, y);
        animation.setDuration(duration);
        animation.setInterpolator(context, android.R.anim.accelerate_decelerate_interpolator);

        return animation;
    }

    /**
     * 화면 방향 텍스트 반환
     */
    private String orientationString(int orientation) {
        String text = "";
        if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
            text = "ORIENTATION_LANDSCAPE";
        } else if(orientation == Configuration.ORIENTATION_PORTRAIT) {
            text = "ORIENTATION_PORTRAIT";
        } else {
            text = "ORIENTATION_UNDIFINED";
        }

        return text;
    }

    /**
     * Popup point class <br>
     * x as a fraction of the screen width, y in px
     */
    class PopupPoint {
        public float xScale;
        public float y;
        public int orientation;

        public PopupPoint(float xScale, float y, int orientation) {
            this.xScale = xScale;
            this.y = y;
            this.orientation = orientation;
        }
    }
}
