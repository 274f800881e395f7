package app.vod.viewer;

import android.view.ViewTreeObserver;
import android.widget.TextView;

/**
 * One-shot listener on the room title: on its first layout it removes itself and selects the
 * title, so a title longer than the panel scrolls (the layout marks it marquee).
 */
public class RoomNameLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    private final LiveChatViewer host;
    private final TextView textView;

    public RoomNameLayoutListener(LiveChatViewer host, TextView textView) {
        this.host = host;
        this.textView = textView;
    }

    @Override
    public void onGlobalLayout() {
        textView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        textView.setSelected(true);
    }
}
