/*
 * Runnable that sets the VOD list button's text to the playback position, for example "3/10 재생중"
 * for index 2 of 10.
 */
package app.vod.viewer;

import android.widget.TextView;

import java.util.Locale;

public class PlaybackProgressUpdater implements Runnable {
    public final VodViewer owner;
    public final int currentIndex;
    public final int total;
    public PlaybackProgressUpdater(VodViewer owner, int currentIndex, int total) {
        this.owner = owner;
        this.currentIndex = currentIndex;
        this.total = total;
    }

    @Override
    public void run() {
        TextView view = (TextView)owner.rootView.findViewById(owner.customData.resid_btnVodList);
        if(owner.fileNames!=null){
        	// One is added because the index is zero-based. Locale.ENGLISH keeps ASCII digits
        	// whatever the device locale is.
        	view.setText(String.format(Locale.ENGLISH,"%d/%d 재생중",currentIndex+1,total));		        			  
        }
    }
}
