/*
 * Advances VOD playback on each tick message. It refreshes the seek bar and time label, replays
 * chat rows and screen frames whose tick has passed, and renders the stream. The viewer is held
 * through a weak reference and must be a VodViewer; once it has been collected, messages are
 * ignored. Each message reads and writes VodViewer fields directly on the handler's thread, so
 * that state is shared with the viewer.
 */
package app.live.net;

import android.os.Handler;
import android.os.Message;

import app.live.model.ViewerRow;
import app.vod.viewer.VodViewer;

import java.lang.ref.WeakReference;
import java.util.Locale;

import kr.co.zalnevik.libanchorlive.chat.ChatListAdapter;
import kr.co.zalnevik.libanchorlive.utility.SB_DLog;

public class ViewerHandler extends Handler {
    /**
     * A weak reference lets the viewer be collected even while messages for it are still queued.
     */
    final WeakReference<ViewerHost> viewerRef;
    public ViewerHandler(ViewerHost viewer) {
        viewerRef = new WeakReference<ViewerHost>(viewer);
    }

    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        ViewerHost v = viewerRef.get();
        if (v == null) {
            return;
        }

        VodViewer viewer = (VodViewer) v;

        switch (msg.what) {
            // Tick message: arg1 is scaled by 0.1 into seconds for the clock, and arg2 is the tick
            // that frames and the renderer are matched against.
            case 101:
                int targetTime = msg.arg1;
                int tickTime = msg.arg2;
                // While playing is false nothing is updated or drawn; the message is only logged.
                if (viewer.playing.get()) {
                    // Limits the tick log to one line per tickLogInterval milliseconds.
                    if (System.currentTimeMillis() - viewer.lastTick > viewer.tickLogInterval) {
                        SB_DLog.secretD("CreateIndex", "Tick : " + tickTime);
                        viewer.lastTick = System.currentTimeMillis();
                    }

                    // A zero target or zero total skips the clock update. Reaching totalSeconds
                    // moves on to the next VOD, once: the ticks that follow while it loads skip
                    // it, as the next button does.
                    if (targetTime != 0 && viewer.totalSeconds != 0 && !viewer.paused) {
                        // An arg1 of 1234 gives 123.4, truncated to 123 seconds and shown as
                        // 02:03; if totalSeconds is 123 or less and no seek is running, this tick
                        // also calls playNextVod.
                        int current = (int) (targetTime * 0.1F);
                        viewer.seekBar.setProgress(current);
                        if (current > 0) {
                            int minutes = current / 60;
                            int seconds = current % 60;
                            viewer.playTimeView.setText(String.format(Locale.ENGLISH, "%02d:%02d", minutes, seconds));
                        } else {
                            viewer.playTimeView.setText("00:00");
                        }
                        if (current >= viewer.totalSeconds && !viewer.seeking) {
                            viewer.playNextVod();
                        }
                    }

                    // frameIndex persists across messages, so each entry is handled once. Entries
                    // are consumed in order while their tick is below arg2, and the first entry at
                    // or past it ends the loop for this message.
                    while (viewer.frameIndex < viewer.frames.size()) {
                        VodViewer.FrameEntry frameEntry = viewer.frames.get(viewer.frameIndex);
                        if (frameEntry.tick >= tickTime) {
                            break;
                        }
                        viewer.frameIndex++;
                        // Type 0 takes the next chat row from chatStore; a null row consumes the
                        // entry with nothing added.
                        if (frameEntry.type == 0) {
                            ViewerRow msgRow = viewer.chatStore.nextMessage();
                            if (msgRow != null) {
                                // The chat adapter is created lazily, when the first chat row
                                // arrives.
                                if (viewer.chatAdapter == null) {
                                    viewer.chatAdapter = new ChatListAdapter(viewer.activity, viewer.chatMessages, viewer.customData.chatListAdapterCustomData);
                                    viewer.chatList.setAdapter(viewer.chatAdapter);
                                }

                                // While the chat list is being scrolled, chat rows are queued
                                // instead of being added to the list.
                                if (!viewer.chatScrolling) {
                                    viewer.chatScrollPending = true;
                                    viewer.chatMessages.add(msgRow);
                                    viewer.scrollChatToEnd();
                                } else {
                                    viewer.pendingMessages.offer(msgRow);
                                }
                                continue;
                            }
                        } else {
                            // Other types read a screen frame at the entry's offset. The first one
                            // lays out the video view and sets restoring, so later frames skip the
                            // layout.
                            viewer.readScreenFrame(frameEntry.offset, false);
                            if (!viewer.restoring) {
                                viewer.restoring = true;
                                SB_DLog.secretD("VodViewer", "DisplayScreen : Init image View");
                                viewer.layoutVideoView();
                            }
                        }
                    }

                    // Renders for the current tick every time, but draws to the screen view only
                    // when indexCount exceeds 3 and then resets it; counting up from 0, that is
                    // every fifth tick.
                    viewer.streamPlayer.renderFrame(tickTime);
                    if (viewer.indexCount > 3) {
                        viewer.streamPlayer.drawOn(viewer.broadScreenView);
                        viewer.indexCount = 0;
                    } else {
                        viewer.indexCount++;
                    }
                    break;
                } else {
                    SB_DLog.secretD("VodViewer", "viewer is stop. skip to the sound period callback");
                }
                break;
            default:
                break;
        }
    }
}
