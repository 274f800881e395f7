/*
 * Runnable that does nothing; the activity argument is ignored.
 */
package app.vod.viewer;

import kr.co.zalnevik.libanchorlive.viewer.ViewerActivity;

public class NoOpRunnable implements Runnable {
	public NoOpRunnable(ViewerActivity activity) {
	
	}

	@Override
	public void run() {
	}
}
