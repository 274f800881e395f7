/*
 * Switches a VodViewer between chat mode and normal playback using the shared panelHidden flag.
 * When the flag is set, a tap calls showChatPanel. Otherwise the tap sets the flag, expands the
 * chat view and rearranges the controller, chat container and top panel. The mode button's image
 * is swapped to match the branch taken.
 */
package app.vod.viewer;

import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import kr.co.zalnevik.libanchorlive.R;

public class ChatModeListener implements View.OnClickListener {
    public final VodViewer viewer;
    public final ImageButton modeButton;

    public ChatModeListener(VodViewer viewerRef, ImageButton button) {
        this.viewer = viewerRef;
        this.modeButton = button;
    }

    @Override
    public void onClick(View view) {
        if(this.viewer.panelHidden.get()) {
            this.viewer.showChatPanel();
            this.modeButton.setImageResource(R.drawable.btn_chatmode);
        } else {
            // Entering chat mode is refused while controls are disabled, and the icon stays.
            if (!viewer.controlsEnabled) {
                Toast.makeText(this.viewer.activity, "잠시 후에 다시 시도하세요.", Toast.LENGTH_SHORT).show();
                return;
            } else {
                // The flag is set before the views change, so the next tap takes the showChatPanel
                // branch.
                this.viewer.panelHidden.set(true);
                this.viewer.cancelHideTimer();
                this.viewer.expandChatView();
                // Each view is looked up by a resource id taken from customData, so those ids must
                // exist in rootView.
                ImageButton hideButton = (ImageButton) this.viewer.rootView.findViewById(this.viewer.customData.resid_btnChatVisible);
                // The controller and the chat-visibility button are hidden, and the chat and top
                // panel are shown.
                hideButton.setVisibility(View.INVISIBLE);
                View controller = this.viewer.rootView.findViewById(this.viewer.customData.resid_llVodController);
                controller.setVisibility(View.INVISIBLE);
                View chat = this.viewer.rootView.findViewById(this.viewer.customData.resid_vChatContainer);
                chat.setVisibility(View.VISIBLE);
                View top = this.viewer.rootView.findViewById(this.viewer.customData.resid_llTopPanel);
                top.setVisibility(View.VISIBLE);
            }

            // Only the enabled path reaches this line, because the disabled path returns early.
            this.modeButton.setImageResource(R.drawable.btn_broadmode);
        }
    }
}
