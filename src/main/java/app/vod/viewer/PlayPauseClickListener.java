package app.vod.viewer;

import android.view.View;

public class PlayPauseClickListener implements View.OnClickListener {
    public final VodViewer viewer;
    public final android.widget.Button playButton;

    public PlayPauseClickListener(VodViewer viewerRef, android.widget.Button button) {
        this.viewer = viewerRef;
        this.playButton = button;
    }

    @Override
    public void onClick(View view) {
        // When ready is set, the tap pauses audio and stream and shows the play icon. Otherwise it
        // shows the pause icon and calls resumeStreams.
        if (viewer.ready) {
            playButton.setBackgroundResource(viewer.customData.resid_drwPlay);
            viewer.ready = false;
            // audioPlayer may be null here; streamPlayer is paused without a check.
            if (viewer.audioPlayer != null)
                viewer.audioPlayer.pause();
            viewer.streamPlayer.pause();
        } else {
            playButton.setBackgroundResource(viewer.customData.resid_drwPause);
            viewer.ready = true;
            VodViewer.resumeStreams(viewer);
        }
    }
}
