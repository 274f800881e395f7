/*
 * Moves a VodViewer to the next VOD when the tap arrives while no seek is running and controls are
 * enabled. Otherwise it shows a try-again toast.
 */
package app.vod.viewer;

import android.view.View;
import android.widget.Toast;

import kr.co.zalnevik.libanchorlive.utility.SB_DLog;

public class NextVodClickListener implements View.OnClickListener {
    public final VodViewer viewer;

    public NextVodClickListener(VodViewer viewerRef) {
        this.viewer = viewerRef;
    }

    @Override
    public void onClick(View view) {
        SB_DLog.debugD("VodViewer", "next Button click");
        // Logs the current index against the number of file names, using the index as the log tag.
        SB_DLog.secretD(Integer.toString(this.viewer.currentIndex),
                Integer.toString(this.viewer.fileNames.size()));
        // Same guard as the previous button. No index bound is checked here before
        // playNext.
        if (!(this.viewer.seeking) && this.viewer.controlsEnabled) {
            SB_DLog.debugD("VodViewer", "next vod ");
            VodViewer.playNext(this.viewer);
        } else {
            Toast.makeText(this.viewer.activity, "잠시 후에 다시 시도하세요.", Toast.LENGTH_SHORT).show();
        }
    }
}
