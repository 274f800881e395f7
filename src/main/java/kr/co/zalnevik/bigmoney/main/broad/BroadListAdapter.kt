/*
 * Shows a list of broadcast items in a RecyclerView, keeping them in its own list that callers
 * fill and empty through the add and clear methods. Each item's ITEM_TYPE ordinal becomes its view
 * type, which picks a live-item holder or an empty-item holder. The list methods do not notify the
 * adapter, so callers must refresh it after each change.
 */
package kr.co.zalnevik.bigmoney.main.broad

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import kr.co.zalnevik.bigmoney.main.R

public class BroadListAdapter(val context: Context, val clickListener: (BroadListData) -> Unit):
    RecyclerView.Adapter<ViewBinder>() {

    /**
     * Backs getItemCount, getItemViewType and onBindViewHolder, so any position passed to them
     * must be below its size.
     */
    private val arrayList : ArrayList<BroadListData> = ArrayList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewBinder {
        val inflater = parent.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // The view type comes from getItemViewType, so an item whose itemType is LIVE_ITEM lands
        // here.
        return if(viewType == BroadListData.ITEM_TYPE.LIVE_ITEM.ordinal){
            // The callback makes a tap on the holder's root view pass the given item to
            // clickListener.
            LiveViewHolder(inflater.inflate(R.layout.broad_item_normal_list, parent, false), { viewHolder, item ->
                viewHolder.rootView.setOnClickListener {
                    clickListener(item)
                }
            })
        }else if(viewType == BroadListData.ITEM_TYPE.VOD_ITME.ordinal) {
            // VOD_ITME items get the same empty layout as unknown types.
            EmptyViewHolder(inflater.inflate(R.layout.broad_item_empty_list, parent, false))
        }else{
            EmptyViewHolder(inflater.inflate(R.layout.broad_item_empty_list, parent, false))
        }
    }

    override fun getItemCount(): Int = arrayList.size

    override fun getItemViewType(position: Int): Int {
        return arrayList[position].itemType.ordinal
    }

    override fun onBindViewHolder(holder: ViewBinder, position: Int) {
        // Binding uses the adapter's context, not the parent view's.
        holder.bind(context, arrayList[position])
    }

    fun addData(itemType : BroadListData.ITEM_TYPE, profileUrl : String, hostNickName : String,
                category : String, date : String, time : String, broadState : String, broadCode : String, hostID : String, siteNo : String,
                roomName : String, desc : String, charging : String, authPassword : String, totalCount : Int){
        arrayList.add(BroadListData(itemType, profileUrl, hostNickName, category, date, time, broadState, broadCode,
                hostID, siteNo, roomName, desc, charging, authPassword, totalCount))
    }

    fun addData(data : BroadListData){
        arrayList.add(data)
    }

    fun addDataAll(data : ArrayList<BroadListData>){
        arrayList.addAll(data)
    }

    fun clear(){
        arrayList.clear()
    }
}
