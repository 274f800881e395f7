/*
 * Turns touch events passed to onTouchEvent into swipe navigation. Scroll distances are summed
 * from each down event. On a fling, if the horizontal sum exceeds 300 and the vertical sum stays
 * within 200 either way, GestureEvent.backward is called for a rightward swipe and forward for a
 * leftward one. Every single tap calls showImageFromGallery.
 */
package kr.co.zalnevik.bigmoney.main.webview;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.core.view.GestureDetectorCompat;

public class WebViewGestureDetector
{
    final String TAG = "PageMoveGestureDetector";

    private GestureDetectorCompat gestureDetectorCompat;
    private GestureDetector.OnGestureListener onGestureListener = new GestureDetector.OnGestureListener() {
        // Both limits are compared with the summed scroll distances, not with the fling velocity
        // arguments.
        final float SCROLL_VELOCITY_CONDITION_X = 300;      // x축 페이지 이동 조건
        final float SCROLL_BLOCK_CONDITION = 200;           // y축 페이지 이동 차단 조건
        float scrollAccumulateValueX = 0;// x축 누적 스크롤 값
        float scrollAccumulateValueY = 0; // y축 누적 스크롤 값
        @Override
        public boolean onDown(MotionEvent e) {
            // Resets both sums so that each gesture starts counting from zero.
            scrollAccumulateValueX = 0;
            scrollAccumulateValueY = 0;
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {

            // Fires on every single tap, with no position check.
            gestureEvent.showImageFromGallery();
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // distanceX is the old position minus the new one, so it is negated: a finger moving
            // right by 50 gives distanceX -50 and adds +50 here. Y keeps its sign, since only its
            // absolute value is used.
            scrollAccumulateValueX += -distanceX;
            scrollAccumulateValueY += distanceY;
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {

        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            // y축 누적 스크롤이 조건을 넘으면 페이지 이동 차단
            if(Math.abs(scrollAccumulateValueY) > SCROLL_BLOCK_CONDITION)
            {
                SB_DLog.d(TAG, "fling over the scroll condition - Y axis  : " + scrollAccumulateValueY + "/" + SCROLL_BLOCK_CONDITION);
                return false;
            }


            if(scrollAccumulateValueX > SCROLL_VELOCITY_CONDITION_X)
            {
                // webview back
                SB_DLog.d(TAG, "backward : " + scrollAccumulateValueX);
                boolean bExist = gestureEvent.backward();
                if(!bExist)
                {
                    SB_DLog.d(TAG, "not exist back page");
                }

            }else if(scrollAccumulateValueX < -SCROLL_VELOCITY_CONDITION_X)
            {
                // webview forward
                SB_DLog.d(TAG, "forward" + scrollAccumulateValueX);
                boolean bExist = gestureEvent.forward();
                if(!bExist)
                {
                    SB_DLog.d(TAG, "not exist forward page");
                }
            }
            // Always returns false, so the fling is never reported as consumed.
            return false;
        }
    };

    public interface GestureEvent
    {
        void showImageFromGallery();
        boolean backward();
        boolean forward();
    }
    private GestureEvent gestureEvent;

    public WebViewGestureDetector(Context context, GestureEvent event)
    {
        gestureDetectorCompat = new GestureDetectorCompat(context, onGestureListener);
        gestureEvent = event;
    }

    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetectorCompat.onTouchEvent(event);
    }

}
