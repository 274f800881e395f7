/*
 * Empty marker type; PlaybackSpeedClickListener casts it to SpeedListener before use.
 */
package app.live.net;

public interface SpeedSink
{
}
