package app.audio.player;

public interface PlaybackControl {
}
