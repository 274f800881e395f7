/*
 * Requests a VOD info page and turns its key=value lines, separated by <br>, into a file-name list
 * and a compact date. Results go through VodInfoCallback. URL formatting and random picking serve
 * the retry logic in VodInfoRouteCallback, which uses retryCount, vodFiles and callback.
 */
package app.vod.viewer;

import java.util.ArrayList;
import java.util.Random;

import app.live.net.HttpFetchTask;
import kr.co.zalnevik.libanchorlive.utility.SB_DLog;

/**
 * VOD 정보 URL을 요청하고 응답에서 VOD 파일 목록과 날짜를 읽는다.
 */
public class VodInfoRouter {
	public boolean debug = false;
	public int timeout = 2000;
	public interface VodInfoCallback{
		public void onSuccess(ArrayList<String> vodFileNames, String date, String infoUrl);
		public void onFailure(String message);		
	}
	
	public static VodInfoRouter instance = null;
	
	public ArrayList<String> vodFiles=null;
	public int retryCount=0;
	public VodInfoCallback callback=null;

	/**
	 * Removes the chosen entry, so successive calls on the same list never repeat a URL. An empty
	 * list makes nextInt throw IllegalArgumentException.
	 */
	public final String pickRandomUrl(ArrayList<String> urls, String roomCode, String dateText) {
		int index = new Random().nextInt(urls.size());
		String url = urls.get(index);
		urls.remove(index);
		url = formatUrl(url, roomCode, dateText);
		return url;
	}
	/**
	 * % 1개, 2개 둘 다 사용 가능하게 한다.
	 */
	public static String formatUrl(String url, String roomCode, String dateText){
		// Example: "[default]%s/%s" with roomCode r1 and dateText d1 gives "r1/d1". "%s.txt" gives
		// "d1.txt", and roomCode is unused.
		if(url.startsWith("[default]")){
			url = String.format(url.substring("[default]".length(),url.length()), roomCode, dateText);
		} else {
			url = String.format(url, dateText);
		}
		return url;
	}
	
	public final void requestVodInfo(final String url,final VodInfoCallback callback) {
		HttpFetchTask task = new HttpFetchTask(timeout, new HttpFetchTask.FetchCallback() {
			@Override
			public void onError(String message) {
				SB_DLog.secretD("ajaxCallback readInfofailed", new StringBuilder()
							.append("http task failed : ")
							.append(message).toString());
				callback.onFailure(message);
			}

			@Override
			public void onSuccess(String result) {
				SB_DLog.secretD("ajaxCallback", new StringBuilder().append("url : ").append(url).toString());
				if (result == null) {
					callback.onFailure("시청이 불가능한 VOD입니다. (결과 값 없음)");	
					return;
				}else{	
					SB_DLog.secretD("ajaxCallback", "result : " + result);
					String[] tokens = result.split("<br>");
					String date = "";
					ArrayList<String> vodFileNames = new ArrayList<String>();
					// Responses of ten characters or fewer, or without the "vod::" marker, are
					// reported as a format error.
					if (result.length() > 10 && result.contains("vod::")) {					
						for (String token : tokens) {
		        			// Lines without '=' are skipped. Only the text between the first and
		        			// second '=' is kept as the value.
		        			String[] token2 = token.split("=");
		        			if(token2.length<2)
		        				continue;
		    	        	String key = token2[0];
		    	        	String value = token2[1];
		    	        	if(key.compareToIgnoreCase("room_code") == 0) {
		    	        		if(debug)
		        	    			SB_DLog.secretD("Vod room_code", value);
		            		} else if(key.compareToIgnoreCase("vodfile") == 0) {
		            			// Drops the first five characters of the value, the length of
		            			// "vod::", then splits on '|'. The '|' is escaped because split
		            			// takes a regex.
		            			String[] vodfile_arr = value.substring(5).split("\\|");
		            			for (String file : vodfile_arr) {
		            				if(debug)
		            					SB_DLog.secretD("Vod file name", file);
		            				vodFileNames.add(file);
		                        }
		            		} else if(key.compareToIgnoreCase("date") == 0) {
		            			// A YYYY-MM-DD date becomes YYYYMMDD.
		            			date = value.replace("-", "");
		            			SB_DLog.secretD(date, "date value");
		            		}
		    	        }
						// Success is reported even if no vodfile or date line appeared, which
						// gives an empty list or an empty date.
						callback.onSuccess(vodFileNames, date, url);
					} else {
						callback.onFailure("시청이 불가능한 VOD입니다. (결과 값 형식 오류)");
		    		} 
				}
			}
		});
    	// The arguments are the HTTP method, the URL and an empty body.
    	task.execute(new String[] { "GET", url, "" });
	}
}
