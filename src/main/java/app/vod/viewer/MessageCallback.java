package app.vod.viewer;

import app.live.net.VodSelectAlertHelper;

/**
 * The VOD list dialog's callback: outer is the click listener that opened it, and onFailure gets
 * the reason a list could not be shown.
 */
public abstract class MessageCallback implements VodSelectAlertHelper.Callback {
    public final VodListClickListener outer;

    public MessageCallback(VodListClickListener outer) {
        this.outer = outer;
    }

    public abstract void onFailure(String message);
}
