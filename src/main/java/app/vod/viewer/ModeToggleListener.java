/*
 * Switches LiveChatViewer between chat mode and broadcast mode on each tap. While chatPanelOpen is
 * set, it calls restoreChatPanel and shows the chatmode icon; otherwise it calls showChatPanel and
 * shows the broadmode icon. This listener does not change the flag itself.
 */
package app.vod.viewer;

import android.view.View;
import android.widget.ImageButton;

import kr.co.zalnevik.libanchorlive.R;

public class ModeToggleListener implements View.OnClickListener {
    public final LiveChatViewer host;
    public final ImageButton modeButton;

    public ModeToggleListener(LiveChatViewer viewer, ImageButton button) {
        this.host = viewer;
        this.modeButton = button;
    }

    @Override
    public void onClick(View view) {
        if (host.chatPanelOpen.get()) {
            host.restoreChatPanel();
            modeButton.setImageResource(R.drawable.btn_chatmode);
        } else {
            host.showChatPanel();
            modeButton.setImageResource(R.drawable.btn_broadmode);
        }
    }
}
