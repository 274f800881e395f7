package kr.co.zalnevik.bigmoney.main.broad

import android.content.Context
import android.view.View

import androidx.recyclerview.widget.RecyclerView

/**
 * 방송 목록 항목 뷰홀더의 공통 바인딩
 */
abstract class ViewBinder(itemView: View) : RecyclerView.ViewHolder(itemView) {
	/**
	 * Called for each list item; subclasses fill their own views from it.
	 */
	abstract fun bind(context: Context, item: BroadListData)
}
