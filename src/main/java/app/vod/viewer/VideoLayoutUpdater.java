/*
 * Runs once after the next layout pass of its container, removing itself first. It then lays out
 * the chat view for the current mode and refreshes the screen matrix from the broadcast view's new
 * size.
 */
package app.vod.viewer;

import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;

public class VideoLayoutUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
    public final LiveChatViewer host;
    public final View container;

    public VideoLayoutUpdater(LiveChatViewer viewer, View layoutContainer) {
        this.host = viewer;
        this.container = layoutContainer;
    }

    @Override
    public void onGlobalLayout() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            container.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        else
            container.getViewTreeObserver().removeGlobalOnLayoutListener(this);

        // chatPanelOpen chooses between the expanded chat layout and the default one.
        if (host.chatPanelOpen.get())
            host.expandChatView();
        else
            host.postInitChatView();

        // host.broadScreenView must already be non-null here, as VideoLayoutListener leaves it,
        // because its width and height are read directly.
        if (!host.screenMatrix.screenSizeChanged(host.broadScreenView.getWidth(), host.broadScreenView.getHeight(), host.keepAspect))
            host.screenMatrix.updateImageMatrix();
    }
}
