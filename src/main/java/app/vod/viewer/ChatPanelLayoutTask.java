/*
 * Sizes the chat container as a share of the root layout's height once layout has produced that
 * height, and gives it a translucent black background; the viewer posts it through
 * rootLayout.post.
 */
package app.vod.viewer;

import android.content.res.Configuration;
import android.graphics.Color;
import android.view.View;

import kr.co.zalnevik.libanchorlive.utility.SB_DLog;

public class ChatPanelLayoutTask implements Runnable {
    private final LiveChatViewer owner;

    public ChatPanelLayoutTask(LiveChatViewer viewer) {
        owner = viewer;
    }

    @Override
    public void run() {
        float screenHeight = owner.rootLayout.getHeight();
        // A zero height means layout has not run yet, so nothing is sized.
        if (screenHeight == 0) {
            SB_DLog.secretE("LiveViewer", (new StringBuilder()).append("Init  MiniChatView Height  ").append(screenHeight).append(" ... skip startViewer").toString());
            return;
        }
        View chatContainer = owner.rootLayout.findViewById(owner.viewerData.resid_vChatContainer);
        chatContainer.setBackgroundColor(Color.parseColor("#70000000"));
        float ratio = 0.33F;
        if (owner.activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            ratio = 0.38F;
        // Portrait uses a third and landscape 0.38, with a 300 px floor: a 800 px portrait root
        // gives 264, so 300 is used, while 1920 gives 633.
        if (screenHeight * ratio < 300F) {
            ratio = 300F;
            owner.setViewSize(chatContainer, -1, (int) ratio);
        } else {
            owner.setViewSize(chatContainer, -1, (int) (screenHeight * ratio));
        }
        chatContainer.requestLayout();
    }
}
