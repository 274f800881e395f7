/*
 * Opens a single-choice dialog of seven playback speeds for a VodViewer and applies the choice
 * through a SpeedSink. PlaybackSpeedClickListener is given the sink. The sink clamps the speed to
 * 1.0 to 3.0, stores it in playSpeed, passes it to the audio player's decode thread and relabels
 * the speed button. The dialog's cancel button uses DismissOnClickListener.
 */
package app.vod.viewer;

import android.app.Activity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.util.Locale;

import app.audio.player.SoundPlayer;
import app.live.net.DismissOnClickListener;
import app.live.net.PlaybackSpeedClickListener;
import app.live.net.SpeedSink;

public class SpeedSelectListener implements android.view.View.OnClickListener {
    public final VodViewer viewer;
    public final android.widget.Button speedButton;

    public SpeedSelectListener(VodViewer viewerRef, android.widget.Button button) {
        this.viewer = viewerRef;
        this.speedButton = button;
    }

    @Override
    public void onClick(View view) {
        Activity activity = viewer.activity;
        // A new sink is built on each click and captures the viewer and speedButton.
        SpeedSink sink = new SpeedListener() {
            @Override
            public void setSpeed(float speed) {
                // Nothing changes when there is no audio player or when the speed equals the
                // current one, but the label below is still refreshed.
                if (viewer.audioPlayer != null && viewer.playSpeed != speed) {
                    // Out-of-range values are clamped with a toast: 4.0 becomes 3.0 and 0.5
                    // becomes 1.0.
                    if (speed > 3.0f) {
                        Toast.makeText(viewer.activity, "최대 배속입니다.", Toast.LENGTH_SHORT).show();
                        speed = 3.0f;
                    } else if (speed < 1.0f) {
                        Toast.makeText(viewer.activity, "최저 배속입니다.", Toast.LENGTH_SHORT).show();
                        speed = 1.0f;
                    }
                    viewer.playSpeed = speed;
                    SoundPlayer audioPlayer = viewer.audioPlayer;
                    float playSpeed = viewer.playSpeed;
                    // The tempo reaches playback only if the player's decode thread exists;
                    // otherwise only playSpeed is stored.
                    SoundPlayer.DecodeThread tempoControl = audioPlayer.decodeThread;
                    if (tempoControl != null) {
                        tempoControl.setPlaySpeed(playSpeed);
                    }
                }

                // The label shows one decimal place, so a playSpeed of 1.4 reads x1.4 followed by
                // the suffix.
                speedButton.setText(String.format(Locale.KOREAN, "x%.1f %s", viewer.playSpeed, "배속"));

            }
        };
        // The seven labels run from x1.0 to x3.0, and all fall inside the sink's clamp range.
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(activity, android.R.layout.select_dialog_singlechoice);
        arrayAdapter.add("x1.0");
        arrayAdapter.add("x1.2");
        arrayAdapter.add("x1.4");
        arrayAdapter.add("x1.6");
        arrayAdapter.add("x1.8");
        arrayAdapter.add("x2.0");
        arrayAdapter.add("x3.0");
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("재생 속도");
        builder.setNegativeButton("취소", new DismissOnClickListener());
        builder.setAdapter(arrayAdapter, new PlaybackSpeedClickListener(sink));
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }
}
