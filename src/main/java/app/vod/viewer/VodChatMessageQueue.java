/*
 * Read cursor over a list of chat rows. nextMessage hands out rows in order up to count and then
 * returns null.
 */
package app.vod.viewer;

import java.util.ArrayList;

import app.live.model.ViewerRow;
import kr.co.zalnevik.libanchorlive.utility.SB_DLog;

public class VodChatMessageQueue{	
	public ArrayList<ViewerRow> messages = new ArrayList<ViewerRow>();
	
	public VodChatMessageQueue(){

	}
	public int readIndex=0;
	public int count=0;
	public ViewerRow nextMessage(){		
		ViewerRow msg = null;
		if(messages.isEmpty()){
			SB_DLog.secretD("VodChatMessageQueueManager", new StringBuilder().append("VodChat Empty : ").append(readIndex).toString());
			return null;
		}
		// count, not messages.size(), bounds reading, so count must not exceed the list size or
		// get throws.
		if(readIndex>=count){
			SB_DLog.secretD("VodChatMessageQueueManager", new StringBuilder().append("VodChat index Over : ").append(readIndex).toString());
			return null;
		}
		msg = messages.get(readIndex++);
		return msg;
	}
}
