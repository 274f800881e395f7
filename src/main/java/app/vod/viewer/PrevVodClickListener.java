/*
 * Steps a VodViewer back one VOD on each tap. The tap is refused with a try-again toast while a
 * seek runs or controls are disabled, and with a different toast at index 0.
 */
package app.vod.viewer;

import android.view.View;
import android.widget.Toast;

import kr.co.zalnevik.libanchorlive.utility.SB_DLog;

public class PrevVodClickListener implements View.OnClickListener {
    public final VodViewer viewer;

    public PrevVodClickListener(VodViewer viewerRef) {
        this.viewer = viewerRef;
    }

    @Override
    public void onClick(View view) {
        SB_DLog.debugD("VodViewer", "prev Button click");
        if (!(viewer.seeking) && viewer.controlsEnabled) {
            SB_DLog.debugD("VodViewer", "prev vod ");
            if (this.viewer.currentIndex > 0) {
                // seeking is set before stopPlayback, so further taps hit the try-again branch
                // until it is cleared.
                viewer.seeking = true;
                // The VodPositionTask handed over decrements currentIndex and downloads that VOD
                // when it runs.
                viewer.stopPlayback(true, new VodPositionTask(viewer));
            } else {
                Toast.makeText(viewer.activity, "현재 첫번째 VOD를 재생 중 입니다.", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(viewer.activity, "잠시 후에 다시 시도하세요.", Toast.LENGTH_SHORT).show();
        }
    }
}
