/*
 * Refreshes the chat list on the UI thread while media is still connected: jumping to the last row
 * under auto-scroll, otherwise invalidating the adapter, then clearing the viewer's pending-update
 * flag.
 */
package app.vod.viewer;

public class ChatListRefreshTask implements Runnable {
    private final LiveChatViewer owner;

    public ChatListRefreshTask(LiveChatViewer viewer) {
        owner = viewer;
    }

    @Override
    public void run() {
        if (owner.mediaConnected.get()) {
            if (owner.autoScroll) {
                owner.chatListView.setSelection(owner.chatAdapter.getCount() - 1);
            } else {
                owner.chatAdapter.notifyDataSetInvalidated();
            }
            owner.updatePending = false;
        }
    }
}
