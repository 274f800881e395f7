/*
 * Tracks the chat list's scroll position and touch state for LiveChatViewer. autoScroll is set
 * while the end of the list is in view. uiBusy and the delayed flushPendingMessages runnable hold
 * back pending messages while the user drags.
 */
package app.vod.viewer;

import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;

import kr.co.zalnevik.libanchorlive.utility.SB_DLog;

public class ListScrollListener implements OnScrollListener {
    public final LiveChatViewer host;

    public ListScrollListener(LiveChatViewer viewer) {
        this.host = viewer;
    }

    @Override
    public void onScroll(AbsListView listView, int firstVisibleItem, int visibleItemCount,
                  int totalItemCount) {
        // An empty list leaves autoScroll as it was.
        if (totalItemCount > 0) {
            // A list within two items of the end counts as the bottom: with 50 items, first 40 and
            // 8 visible, 48 >= 48 sets autoScroll.
            if(firstVisibleItem + visibleItemCount >= totalItemCount - 2)
                host.autoScroll = true;
            else
                host.autoScroll = false;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        switch (scrollState) {
            case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                SB_DLog.debugD("test", "start scrolling");
                host.uiBusy = true;
                // Removing the posted flush keeps pending messages from being applied while the
                // finger is moving.
                host.uiHandler.removeCallbacks(host.flushPendingMessages);
                break;
            case OnScrollListener.SCROLL_STATE_IDLE:
                SB_DLog.debugD("test", "idle scrolling");
                // The flush is deferred one second after the list settles. SCROLL_STATE_FLING
                // changes nothing.
                host.uiHandler.postDelayed(host.flushPendingMessages, 1000);
                host.uiBusy = false;
                break;
        }
    }
}
