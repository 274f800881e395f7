/*
 * Fills one broadcast list row from a BroadListData item. A live item gets a state badge with a
 * background and two text colors chosen by its charging value. Any other item shows airdesc as-is
 * in off-air colors. bind then colors the date, copies the remaining text fields and finally calls
 * extraBind.
 */
package kr.co.zalnevik.bigmoney.main.broad

import android.content.Context
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView

import androidx.core.content.ContextCompat

import kr.co.zalnevik.bigmoney.main.R

/**
 * extraBind runs last in every bind, so whatever it sets on these views overrides what bind has
 * just written.
 */
class LiveViewHolder(itemView: View, val extraBind: (LiveViewHolder, BroadListData) -> Unit) : ViewBinder(itemView)  {
	var rootView: View = itemView
	var btnHome: View = itemView.findViewById(R.id.ibHome)
	var tvNickname: TextView = itemView.findViewById(R.id.tvNickname)
	var tvBroadState: TextView = itemView.findViewById(R.id.tvBroadState)
	var tvTitle: TextView = itemView.findViewById(R.id.tvTitle)
	var tvDesc: TextView = itemView.findViewById(R.id.tvDesc)
	var tvDate: TextView = itemView.findViewById(R.id.tvDate)
	var tvTime: TextView = itemView.findViewById(R.id.tvTime)

	override fun bind(context: Context, item: BroadListData) {
		// Only an exact match with this literal counts as live; any other airdesc, including an
		// empty one, takes the off-air branch.
		if (item.airdesc == "방송중") {
			val textColor: Int
			val textColor2: Int
			var str = ""

			if (item.charging == "무료") {
				tvBroadState.setBackgroundColor(ContextCompat.getColor(context, R.color.onair_bg))
				textColor = ContextCompat.getColor(context, R.color.onair_text)
				textColor2 = ContextCompat.getColor(context, R.color.onair_text_tail)
				str = "무료 방송중"
			} else {
				tvBroadState.setBackgroundColor(ContextCompat.getColor(context, R.color.onair_bg_premium))
				textColor = ContextCompat.getColor(context, R.color.onair_text_premium)
				textColor2 = ContextCompat.getColor(context, R.color.onair_text_tail_premium)
				str = "유료 방송중"
			}

			val sp = SpannableString(str)
			// Both badge strings are six characters: span 0..2 colors the first two, index 2 stays
			// uncolored, and 3..6 colors the last three.
			sp.setSpan(ForegroundColorSpan(textColor), 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
			sp.setSpan(ForegroundColorSpan(textColor2), 3, str.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
			tvBroadState.text = sp
		} else {
			tvBroadState.setBackgroundColor(ContextCompat.getColor(context, R.color.offair_bg))
			tvBroadState.setTextColor(ContextCompat.getColor(context, R.color.offair_text))
			tvBroadState.text = item.airdesc
		}
		setDateSpanColor(context, item.date)

		tvTime.text = item.time
		tvNickname.text = item.hostname
		tvTitle.text = item.roomname
		tvDesc.text = item.desc

		extraBind(this, item)
	}

	/**
	 * The spans use fixed indices, so date must be at least 13 characters or setSpan throws
	 * IndexOutOfBoundsException; indices 3, 5, 7, 9 and 11 get no span.
	 */
	fun setDateSpanColor(context: Context, date: String) {
		val color1 = ContextCompat.getColor(context, R.color.black)
		val color2 = ContextCompat.getColor(context, R.color.gray3)
		val sp = SpannableString(date)
		sp.setSpan(ForegroundColorSpan(color1), 0, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
		sp.setSpan(ForegroundColorSpan(color2), 4, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
		sp.setSpan(ForegroundColorSpan(color1), 6, 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
		sp.setSpan(ForegroundColorSpan(color2), 8, 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
		sp.setSpan(ForegroundColorSpan(color1), 10, 11, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
		sp.setSpan(ForegroundColorSpan(color2), 12, 13, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
		tvDate.text = sp
	}
}
