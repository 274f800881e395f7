/*
 * Touch listener that consumes every touch on its view while the owner's chatScrollPending flag is
 * true, and passes touches on otherwise.
 */
package app.vod.viewer;

import android.view.MotionEvent;
import android.view.View;

public class TouchBlockListener implements View.OnTouchListener {
    public final VodViewer owner;

    public TouchBlockListener(VodViewer owner) {
        this.owner = owner;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return owner.chatScrollPending;
    }
}
