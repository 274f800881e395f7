/*
 * Lays out the chat container and the playback controller panel from the root view's current size,
 * then scales the controller's button and time text to match. Posted to the root view as a
 * Runnable, it finds each view through resource ids in the viewer's custom data and sizes most of
 * them through the viewer's setViewSize, which applies only positive sizes.
 */
package app.vod.viewer;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import kr.co.zalnevik.libanchorlive.utility.SB_DLog;

public class VodChatLayout implements Runnable {

    public final VodViewer viewer;

    public VodChatLayout(VodViewer viewer) {
        this.viewer = viewer;
    }

    @Override
    public void run() {
        float screenW  = viewer.rootView.getWidth();
        float screenH  = viewer.rootView.getHeight();
        // A zero width or height means the root has not been measured yet, so the pass returns
        // instead of sizing views from zero.
        if(screenH == 0 || screenW == 0){
            SB_DLog.secretE("VodViewer", "Init  MiniChatView Height  "+screenH+ " ... skip startViewer");
            return;
        }

        // The top panel height is estimated from the screen height rather than measured: a
        // 1600-pixel-tall root gives 75 + 40 = 115.
        float topPanelH = 75f + (float) StrictMath.sqrt(screenH);

        // ── Chat container ────────────────────────────────────────────────────
        View vChatView = viewer.rootView.findViewById(viewer.customData.resid_vChatContainer);
        vChatView.setBackgroundColor(Color.parseColor("#70000000"));

        float chatH = screenH * 0.33f;
        if (chatH < 150f) chatH = 150f;
        viewer.setViewSize(vChatView, ViewGroup.LayoutParams.MATCH_PARENT, (int) chatH);
        vChatView.requestLayout();

        // For a 1600 by 900 root the chat is 528 pixels (a third of the height, never below 150),
        // so 957 pixels remain. The panel is 720 wide (80 percent, capped at 800) and min(927,
        // 460) = 460 tall. It is centred horizontally and centred vertically in the band below the
        // estimated top panel.
        float remainH = screenH - topPanelH - chatH;
        float panelW = 0.80f * screenW;
        if (panelW > 800f) panelW = 800f;
        float panelH = remainH - 30f;
        if (panelH > 460f) panelH = 460f;

        // ── Playback controller panel ─────────────────────────────────────────
        View vControlPanel = viewer.rootView.findViewById(viewer.customData.resid_llVodController);
        viewer.setViewSize(vControlPanel, (int) panelW, (int) panelH);
        vControlPanel.setX((screenW - panelW) / 2f);
        vControlPanel.setY((remainH - panelH) / 2f + topPanelH);

        float buttonH = panelH * 0.33f;
        if (buttonH > 120f) buttonH = 120f;

        // Text grows by one unit for each 50 pixels of chat height above 150. A 528-pixel chat
        // gives 7.56, so button text 13.06 is capped at 13 and time text 12.06 at 12. At the
        // minimum chat height the sizes are 5.5 and 4.5.
        float textScale = (chatH - 150f) / 50f;
        float btnTextSize = 5.5f + textScale;
        if (btnTextSize > 13f) btnTextSize = 13f;

        Button vBtnVodList = (Button) viewer.rootView.findViewById(viewer.customData.resid_btnVodList);
        vBtnVodList.setTextSize(btnTextSize);
        viewer.setViewSize(vBtnVodList, ViewGroup.LayoutParams.MATCH_PARENT, (int) buttonH);

        Button vBtnPlaySpeed = (Button) viewer.rootView.findViewById(viewer.customData.resid_btnPlaySpeed);
        vBtnPlaySpeed.setTextSize(btnTextSize);
        viewer.setViewSize(vBtnPlaySpeed, ViewGroup.LayoutParams.MATCH_PARENT, (int) buttonH);

        float timeTextSize = 4.5f + textScale;
        if (timeTextSize > 12f) timeTextSize = 12f;
        ((TextView) viewer.rootView.findViewById(viewer.customData.resid_tvPlayTime)).setTextSize(timeTextSize);
        ((TextView) viewer.rootView.findViewById(viewer.customData.resid_tvTotalPlayTime)).setTextSize(timeTextSize);

        vControlPanel.requestLayout();
    }
}
