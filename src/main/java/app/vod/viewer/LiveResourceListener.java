/*
 * Receives ScreenDecoder events for LiveChatViewer. Size changes go to the screen matrix on the UI
 * thread together with keepAspect. Decoded key frames pass their width to ALiveBroadManager's
 * hardware-acceleration check.
 */
package app.vod.viewer;

import kr.co.zalnevik.libanchorlive.ALiveBroadManager;
import kr.co.zalnevik.libanchorlive.utility.SB_DLog;

import screen.decode.ScreenDecoder;

public class LiveResourceListener implements ScreenDecoder.DecoderListener {
    public final LiveChatViewer viewer;

    public LiveResourceListener(LiveChatViewer liveViewer) {
        this.viewer = liveViewer;
    }

    @Override
    public void onSizeChanged(int width, int height) {
        SB_DLog.debugD("LiveViewer", "resourceSizeChanged - " + width + " / " + height);
        // The matrix update is posted through runOnUiThread, because the decoder's calling thread
        // is not taken to be the UI thread.
        viewer.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                viewer.screenMatrix.resourceSizeChanged(width, height, viewer.keepAspect);
            }
        });
    }

    @Override
    public void onKeyFrameDecoded(int width, int height) {
        // The width goes unchanged to the hardware-acceleration check, and the height is ignored.
        SB_DLog.debugD("LiveViewer", "receive keyframe width: " + width);
        ALiveBroadManager.checkHardWareAccel(viewer.activity, width);
    }
}
