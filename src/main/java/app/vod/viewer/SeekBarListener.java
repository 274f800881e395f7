/*
 * Drives seeking in a VodViewer from its SeekBar, whose progress counts seconds. While the thumb
 * moves, the time label shows mm:ss, and a touch sets paused. On release, the code plays the next
 * VOD at the end of the bar, or runs a NavigateTask for the matching index entry, or, with
 * controls disabled, snaps the bar back to seekProgress. paused is cleared on every release.
 */
package app.vod.viewer;

import android.widget.SeekBar;

import java.util.Collections;
import java.util.Locale;

import app.util.math.MathUtils;
import kr.co.zalnevik.libanchorlive.utility.SB_DLog;

public class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
    public final VodViewer viewer;

    public SeekBarListener(VodViewer viewerRef) {
        this.viewer = viewerRef;
    }


    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress 125 shows as 02:05, and progress 0 or below shows 00:00. Minutes are not
        // capped, so 6000 shows as 100:00.
        if(progress > 0)
            this.viewer.playTimeView.setText(
                    String.format(
                            Locale.ENGLISH,
                            "%02d:%02d",
                            progress / 60,
                            progress % 60
                    )
            );
        else
            this.viewer.playTimeView.setText("00:00");
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // paused stays set from the touch until release, where every path clears it.
        viewer.paused = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        SB_DLog.secretD("VodViewer", "loop onStopTrackingTouch start");

        if (viewer.controlsEnabled) {
            int progress = seekBar.getProgress();
            // seekProgress keeps the last accepted position, which the disabled branch snaps back to.
            viewer.seekProgress = progress;

            // Dropping the thumb at the very end plays the next VOD instead of seeking.
            if (progress == seekBar.getMax()) {
                VodViewer.playNext(viewer);
            } else if (!viewer.indexEntries.isEmpty()) {
                // binarySearch expects indexEntries to be sorted, and it returns the entry's
                // position only when the progress value is matched exactly.
                int index = Collections.binarySearch(viewer.indexEntries, progress);
                if (index < 0) {
                    SB_DLog.secretD(
                            "VodViewer",
                            "seek - can't find soundMarker.index : " + index +
                                    " progress : " + progress + " max : " + seekBar.getMax()
                    );
                    // Without an exact match the seek falls back to the first entry: progress 95
                    // with no entry at 95 seeks to entry 0.
                    index = 0;
                }

                PrioritizedItem item = viewer.indexEntries.get(index);

                // The log shows the entry's priority as minutes and seconds and its stamp as the
                // file pointer.
                SB_DLog.secretD(
                        "VodViewer",
                        MathUtils.createBuilder("seek - time = ")
                                    .append(item.priority / 60)
                                    .append(":")
                                    .append(item.priority % 60)
                                    .append(" || filePointer : ")
                                    .append(item.stamp)
                                    .toString()
                );

                // The seek runs as a task built from the entry's tick and stamp. An empty index
                // list makes the drag do nothing.
                this.viewer.new NavigateTask(item.tick, item.stamp, seekBar).execute();
            }
        } else {
            // The bar is put back at the last accepted position.
            seekBar.setProgress(viewer.seekProgress);
            SB_DLog.debugD("VodViewer", "loop onStopTrackingTouch  not over yet ");

        }

        this.viewer.paused = false;

        SB_DLog.debugD("VodViewer", "loop onStopTrackingTouch end");
    }
}
