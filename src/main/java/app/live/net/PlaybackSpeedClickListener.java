/*
 * Maps the index of a clicked item in a speed picker dialog to a playback rate and passes it on.
 * The callback must also be a SpeedListener, or every click throws ClassCastException.
 */
package app.live.net;

import android.content.DialogInterface;

import app.vod.viewer.SpeedListener;

public final class PlaybackSpeedClickListener implements DialogInterface.OnClickListener
{
    private final SpeedSink callback;
    public PlaybackSpeedClickListener(final SpeedSink callback) {
        this.callback = callback;
    }

    public void onClick(final DialogInterface dialog, final int which) {
        // Indexes 0 to 6 give 1.0, 1.2, 1.4, 1.6, 1.8, 2.0 and 3.0; for example the seventh item,
        // index 6, sets triple speed. Any other value, including the negative button codes, falls
        // back to 1.0.
        switch (which) {
            case 0: {
                ((SpeedListener)this.callback).setSpeed(1.0f);
                break;
            }
            case 1: {
                ((SpeedListener)this.callback).setSpeed(1.2f);
                break;
            }
            case 2: {
                ((SpeedListener)this.callback).setSpeed(1.4f);
                break;
            }
            case 3: {
                ((SpeedListener)this.callback).setSpeed(1.6f);
                break;
            }
            case 4: {
                ((SpeedListener)this.callback).setSpeed(1.8f);
                break;
            }
            case 5: {
                ((SpeedListener)this.callback).setSpeed(2.0f);
                break;
            }
            case 6: {
                ((SpeedListener)this.callback).setSpeed(3.0f);
                break;
            }
            default: {
                ((SpeedListener)this.callback).setSpeed(1.0f);
                break;
            }
        }
    }
}
