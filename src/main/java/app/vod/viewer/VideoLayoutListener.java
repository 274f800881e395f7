/*
 * Finishes wiring the LiveChatViewer's video area once the first layout pass has given the views
 * their sizes. It removes itself so that it runs only once. It then looks up and hides the on-air
 * image, binds the broadcast screen view to the screen matrix and decoder, and sizes the image
 * matrix from the view's measured width and height.
 */
package app.vod.viewer;

import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;

import kr.co.zalnevik.libanchorlive.utility.SB_DLog;

public class VideoLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final LiveChatViewer host;
    public final FrameLayout container;

    public VideoLayoutListener(LiveChatViewer viewer, FrameLayout layoutContainer) {
        this.host = viewer;
        this.container = layoutContainer;
    }

    @Override
    public void onGlobalLayout() {
        // removeOnGlobalLayoutListener exists from API 16; older versions use the deprecated
        // removeGlobalOnLayoutListener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            this.container.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        else
            this.container.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        container.setBackgroundColor(Color.WHITE);
        host.onAirImageView = (ImageView) host.rootLayout.findViewById(host.viewerData.resid_ivOnAirImageView);
        host.onAirImageView.setVisibility(View.INVISIBLE);
        host.broadScreenView = (ImageView) host.rootLayout.findViewById(host.viewerData.resid_ivBroadScreen);
        host.screenMatrix.setImageView(host.broadScreenView);
        // The decoder draws into the same ImageView the matrix was just given, so both act on one
        // view.
        host.screenDecoder.drawOn(host.broadScreenView);
        // When screenSizeChanged returns false, the matrix is refreshed explicitly, so it is
        // updated even when the size check reports no change.
        if (!host.screenMatrix.screenSizeChanged(host.broadScreenView.getWidth(), host.broadScreenView.getHeight(), host.keepAspect))
            host.screenMatrix.updateImageMatrix();
        SB_DLog.secretD("LiveViewer", "GlobalLayout called");
    }
}
