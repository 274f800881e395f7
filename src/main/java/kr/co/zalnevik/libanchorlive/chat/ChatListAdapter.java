/*
 * Feeds ViewerRow chat entries to a list widget, one row each with time, nickname and message,
 * with the message bold for host rows. The layout and text view ids come from a CustomData the
 * caller fills in. getView inflates a row only when no recycled view is passed and keeps the found
 * views in a ViewHolder tag. neutralize drops the list, so zero rows are reported.
 */
package kr.co.zalnevik.libanchorlive.chat;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.live.model.ViewerRow;

import java.util.ArrayList;

public class ChatListAdapter extends BaseAdapter {
	//// //// //// //// //// //// //// //// //// //// //// //// 필드 /////////////////////////////////////////////////////////////////////
	public Context context = null;
	public ArrayList<ViewerRow> items = null;
	/**
	 * All four resource ids must be set before the first getView, since inflation and the view
	 * lookups read them.
	 */
	public CustomData customData = null;



	//// //// //// //// //// //// //// //// //// //// //// //// 생성자 /////////////////////////////////////////////////////////////////////
	public ChatListAdapter(Context ctx, ArrayList<ViewerRow> items, CustomData customData){
		this.context = ctx;

		this.items = items;
		this.customData = customData;
	}

	//// //// //// //// //// //// //// //// //// //// //// //// 메소드 /////////////////////////////////////////////////////////////////////

	public void neutralize() {
		items = null;
	}



	@Override
	public int getCount() {
		int ret = 0;
		// A null list, as after neutralize, counts as empty, so the widget asks for no rows.
		if(items != null) ret = items.size();
		return ret;
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Positions double as ids, so an id names a slot rather than a particular message once
		// rows shift.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;


		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			convertView = inflater.inflate(this.customData.resid_layoutChatListItem, parent, false);

			holder = new ViewHolder();
			holder.timeText = (TextView)convertView.findViewById(this.customData.resid_textTime);
			holder.nickText = (TextView)convertView.findViewById(this.customData.resid_textNick);
			holder.messageText = (TextView)convertView.findViewById(this.customData.resid_textMessage);

			convertView.setTag(holder);
		}
		else holder = (ViewHolder) convertView.getTag();


		// With a dropped list or a null row, the view is returned as inflated or as it was last
		// bound.
		if (items != null) {

			ViewerRow item = items.get(position);
			if(item != null){

				holder.timeText.setText(item.time);
				holder.nickText.setText(item.nickname);
				holder.messageText.setText(item.text);
				holder.messageText.setTextColor(item.textColor);
				// The typeface is set in both branches because a recycled view may still carry the
				// bold style from a host row.
				if(item.isHost)
					holder.messageText.setTypeface(null, Typeface.BOLD);
				else
					holder.messageText.setTypeface(null, Typeface.NORMAL);


			}
		}

		return convertView;
	}

	public class ViewHolder {

		public TextView timeText;
		public TextView nickText;
		public TextView messageText;

	}

	public static class CustomData {
		public int resid_layoutChatListItem;

		public int resid_textTime;
		public int resid_textNick;
		public int resid_textMessage;

	}

	public static CustomData createCustomData() {
		return new CustomData();
	}
}
