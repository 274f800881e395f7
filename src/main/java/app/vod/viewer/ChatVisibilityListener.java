/*
 * Toggles the LiveChatViewer chat container on each tap, updating the toggle icon and
 * chatContainerHidden, then calls showPanel. Unlike the VOD toggle, hiding the chat also dismisses
 * the soft keyboard, and showPanel runs after the change rather than before it.
 */
package app.vod.viewer;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;

import kr.co.zalnevik.libanchorlive.R;

public class ChatVisibilityListener implements View.OnClickListener {
    public final LiveChatViewer host;

    public ChatVisibilityListener(LiveChatViewer viewer) {
        this.host = viewer;
    }

    @Override
    public void onClick(View view) {
        View chatContainer = this.host.rootLayout.findViewById(this.host.viewerData.resid_vChatContainer);
        ImageButton hideChatButton = (ImageButton) this.host.rootLayout.findViewById(this.host.viewerData.resid_btnChatVisible);
        int visibility = chatContainer.getVisibility();

        if (visibility == View.VISIBLE) {
            // The keyboard is closed before the container turns invisible, so it is not left open
            // over a hidden chat area.
            final InputMethodManager imm = (InputMethodManager) host.activity.getSystemService(
                    Context.INPUT_METHOD_SERVICE
            );
            // The container's window token targets the window that holds the chat views, and flag
            // 0 adds no extra conditions.
            imm.hideSoftInputFromWindow(chatContainer.getWindowToken(), 0);
            chatContainer.setVisibility(View.INVISIBLE);
            hideChatButton.setImageResource(R.drawable.btn_visiblechat);
            this.host.chatContainerHidden = true;
        } else {
            chatContainer.setVisibility(View.VISIBLE);
            hideChatButton.setImageResource(R.drawable.btn_hidechat);
            this.host.chatContainerHidden = false;
        }

        chatContainer.requestLayout();
        this.host.showPanel();
    }
}
