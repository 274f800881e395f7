/*
 * Holds the placeholder row of the broadcast list; its bind sets nothing.
 */
package kr.co.zalnevik.bigmoney.main.broad

import android.content.Context
import android.view.View

class EmptyViewHolder(itemView: View) : ViewBinder(itemView) {
    override fun bind(context: Context, item: BroadListData) {

    }
}
