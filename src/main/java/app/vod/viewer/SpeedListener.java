package app.vod.viewer;

import app.live.net.SpeedSink;

/**
 * The SpeedSink PlaybackSpeedClickListener hands the chosen speed to.
 */
public interface SpeedListener extends SpeedSink {
    void setSpeed(float speed);
}
