/*
 * Tracks whether the chat list is near its bottom and holds new messages while the user drags it.
 * When scrolling goes idle, it moves everything queued in pendingMessages into chatMessages. It
 * scrolls to the end if anything moved.
 */
package app.vod.viewer;

import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;

public class VodScrollListener implements OnScrollListener {
    
    public final VodViewer owner;
    public VodScrollListener(VodViewer owner) {
        this.owner = owner;
    }
    @Override
    public void onScroll(AbsListView elemView, int startElement, int visibleElementCount,
            int totalElementCount) {
        // An empty list leaves scrollToEnd unchanged.
        if (totalElementCount > 0) {

            // With 50 items, first visible 40 and 8 visible, 48 >= 48, so being within two rows of
            // the end counts as the end.
            if (startElement + visibleElementCount >= totalElementCount - 2) { // 끝단인 경우
                owner.scrollToEnd = true;
            } else {
                owner.scrollToEnd = false;
            }
        }
    }

    // 스크롤 상태 변경 감지
    @Override
    public void onScrollStateChanged(AbsListView view, int state) {
        switch (state) {
            case OnScrollListener.SCROLL_STATE_IDLE: {
                int cnt = 0;
                while (!owner.pendingMessages.isEmpty()) {
                    owner.chatMessages.add(owner.pendingMessages.poll());
                    cnt++;
                }
                if (cnt > 0) {
                    owner.scrollChatToEnd();
                }
                // Fling states leave chatScrolling as it is. Only idle clears it and touch
                // dragging sets it.
                owner.chatScrolling = false;
                break;
            }
            case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL: 
                owner.chatScrolling = true;
                break;
        }
    }   
}
