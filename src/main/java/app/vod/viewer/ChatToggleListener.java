/*
 * Calls showPanel on each tap, then flips the VodViewer chat container between VISIBLE and
 * INVISIBLE. The button icon and the viewer's chatHidden flag are kept in step with the new state.
 */
package app.vod.viewer;

import android.view.View;
import android.widget.ImageButton;

import kr.co.zalnevik.libanchorlive.R;

public class ChatToggleListener implements View.OnClickListener {
    public final VodViewer viewer;

    public ChatToggleListener(VodViewer viewerRef) {
        this.viewer = viewerRef;
    }

    @Override
    public void onClick(View view) {
        viewer.showPanel();
        View chatContainer = viewer.rootView.findViewById(viewer.customData.resid_vChatContainer);
        ImageButton hideChatButton = (ImageButton) viewer.rootView.findViewById(viewer.customData.resid_btnChatVisible);
        int visibility = chatContainer.getVisibility();
        // The current visibility decides the new state, so any value other than VISIBLE, including
        // GONE, leads to showing the container.
        if (visibility == View.VISIBLE) {
            // INVISIBLE keeps the container's layout space, unlike GONE.
            chatContainer.setVisibility(View.INVISIBLE);
            hideChatButton.setImageResource(R.drawable.btn_visiblechat);
            viewer.chatHidden = true;
        } else {
            chatContainer.setVisibility(View.VISIBLE);
            hideChatButton.setImageResource(R.drawable.btn_hidechat);
            viewer.chatHidden = false;
        }
        chatContainer.requestLayout();
    }
}
