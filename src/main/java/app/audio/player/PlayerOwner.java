/*
 * Empty marker interface; SoundPlayer implements it and passes itself as DecodeThread's parent.
 */
package app.audio.player;

public interface PlayerOwner {
}
