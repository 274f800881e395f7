/*
 * Retry wrapper around a VodInfoCallback. Success passes straight through. Each failure decrements
 * the router's retryCount and requests another randomly picked URL while retries remain. The
 * failure is reported only when they run out.
 */
package app.vod.viewer;

import java.util.ArrayList;

import kr.co.zalnevik.libanchorlive.utility.SB_DLog;

public class VodInfoRouteCallback implements VodInfoRouter.VodInfoCallback{
	public final VodInfoRouter router;
	public final VodInfoRouter.VodInfoCallback callback;
	public final String roomCode;
	public final String dateText;
	public VodInfoRouteCallback (VodInfoRouter router,VodInfoRouter.VodInfoCallback callback,String roomCode,String dateText){
		this.router=router;
		this.callback=callback;
		this.roomCode = roomCode;
		this.dateText = dateText;
	}
	
	@Override
	public void onSuccess(ArrayList<String> vodFileNames, String date, String infoUrl) {
		callback.onSuccess(vodFileNames, date, infoUrl);
	}

	@Override
	public void onFailure(String message) {
		SB_DLog.secretD("VodInfoRouter", new StringBuilder().append("routing count : ").append(router.retryCount).append(" failed\n").append(message).toString());
		// With retryCount 3, the first two failures each start a new request, and the third
		// reaches 0 and is passed on. Picked URLs are removed from vodFiles, so retries use
		// different entries.
		router.retryCount--;
		if(router.retryCount>0){
			String url = router.pickRandomUrl(router.vodFiles, roomCode, dateText);
			router.requestVodInfo(url, router.callback);
		}else
			callback.onFailure(message);
	}
}
