/*
 * Empty marker interface with no members; SoundPlayer implements it.
 */
package app.audio.player;

public interface PlaybackControl {
}
