/*
 * Shows a live-broadcast schedule inside a container view supplied by the caller, and starts a
 * viewer when an entry marked "방송중" is tapped. toggleBroadView flips the container's visibility.
 * When it opens the container, it builds the adapter and inflates the list layout once, then
 * fetches the schedule unless a broadcast is already playing. loadLiveSchedule sends a GET to
 * urlLiveSchedule at most once every 5 seconds. It refills the adapter with the parsed entries, or
 * with a single empty placeholder. isBroadOn, backed by an AtomicBoolean, stops a second viewer
 * from starting; the viewer's error callback clears it and reloads the schedule.
 */
package kr.co.zalnevik.bigmoney.main.broad

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View.GONE
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.Toast
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import java.util.concurrent.atomic.AtomicBoolean
import kr.co.zalnevik.bigmoney.main.LoginActivity
import kr.co.zalnevik.bigmoney.main.R
import kr.co.zalnevik.bigmoney.main.fcm.HttpTask
import kr.co.zalnevik.bigmoney.main.pref.AccountPref
import kr.co.zalnevik.bigmoney.main.webview.AlertDialogHelper
import kr.co.zalnevik.bigmoney.main.webview.SB_DLog
import kr.co.zalnevik.libanchorlive.ALiveBroadManager
import kr.co.zalnevik.libanchorlive.utility.ScreenMatrixContoller
import org.json.JSONObject

class BroadManager(val urlLiveSchedule : String) {
    val TAG = "BroadManager"
    var scheduleView: ViewGroup? = null
    var listView : RecyclerView? = null
    var progressBar: ProgressBar? = null
    var broadListAdapter: BroadListAdapter? = null
    /**
     * Epoch milliseconds of the last request loadLiveSchedule actually sent; the initial 0 lets
     * the first call through.
     */
    var countTimeForLoadSchedule : Long = 0

    /**
     * Set in executeLiveBroadWithDuplicateSkip and cleared in the viewer's onError callback, so
     * reads and writes can come from different callbacks.
     */
    private var isAtomicBroadOn = AtomicBoolean(false)
    var isBroadOn: Boolean
        get() = isAtomicBroadOn.get()
        set(value) = isAtomicBroadOn.set(value)

    fun isOpened(containerView: ViewGroup): Boolean = containerView.visibility == VISIBLE


    fun exitViewer(act:Activity){
        ALiveBroadManager.call().exitViewer(act)
    }

    fun hideBroadView(containerView: ViewGroup) {
        containerView.visibility = GONE
        progressBar?.visibility = INVISIBLE
    }

    /**
     * @return 열림상태가 되면 true, 닫힘상태가 되면 false
     * */
    fun toggleBroadView(containerView: ViewGroup, act:Activity):Boolean {
        // Closing only hides the views; the inflated list and its adapter are kept for the next
        // open.
        if(containerView.visibility == VISIBLE){
            containerView.visibility = GONE
            progressBar?.visibility = INVISIBLE
            return false
        }else{
            containerView.visibility = VISIBLE
            addBroadScheduleListOnce(containerView, act)
            // Skips the fetch while a viewer is running, so reopening the panel during playback
            // sends no request.
            if(!isBroadOn) loadLiveSchedule(act)
            return true
        }
    }

    fun isFocused(containerView: ViewGroup): Boolean = containerView.visibility!= VISIBLE

    private fun addBroadScheduleListOnce(containerView: ViewGroup, act:Activity) {
        // 현재 방영 중 방송 리스트들 표시
        if(broadListAdapter == null) {
            // The click handler is built once. EMPTY_ITEM rows are ignored, and only rows whose
            // airdesc is "방송중" start a viewer; any other status shows a toast.
            broadListAdapter = BroadListAdapter(containerView.context){
                if(it.itemType != BroadListData.ITEM_TYPE.EMPTY_ITEM) {
                    if(it.airdesc == "방송중"){
                        authorizationForBroadUser(containerView.context, it){ data, userid, usernick ->
                            if( usernick.isEmpty() ){
                                // An empty nickname blocks playback. Confirming the dialog sends a
                                // local broadcast with action "MainActivity" and command
                                // "command_open_wingmenu".
                                AlertDialogHelper.openAlertConfirm(act, "닉네임을 먼저 설정 해 주세요") { _, _ ->
                                    val intent = Intent("MainActivity")
                                    intent.putExtra("command", "command_open_wingmenu")
                                    LocalBroadcastManager.getInstance(act).sendBroadcast(intent)
                                }
                            }else{
                                executeLiveBroadWithDuplicateSkip( containerView, act, data.clubid, data.roomname, userid, usernick, data.authPassword, data.siteno.toInt())
                            }
                        }
                    }
                    else{
                        Toast.makeText(act, it.airdesc+" 상태인 방송입니다", Toast.LENGTH_LONG).show()
                    }
                }
            }
        }
        // Inflation and addView happen only on the first open; later opens reuse scheduleView
        // along with its refresh listener.
        if(scheduleView == null) {
            scheduleView = act.layoutInflater.inflate(R.layout.broad_layout, null) as ViewGroup
            listView = scheduleView?.findViewById(R.id.listLiveSchedule)
            listView?.addItemDecoration(DividerItemDecoration(act, DividerItemDecoration.VERTICAL))
            val swipeContainer: SwipeRefreshLayout = scheduleView!!.findViewById(R.id.swipeRefreshBroadList)
            swipeContainer.setOnRefreshListener {
                loadLiveSchedule(act)
                // The swipe spinner is cleared at once; progressBar shows the request while it is
                // in flight.
                swipeContainer.isRefreshing = false
            }
            containerView.addView(scheduleView)
            listView?.adapter = broadListAdapter
            // progressBar stays null until this runs, so an earlier hideBroadView has no bar to
            // hide.
            progressBar = scheduleView?.findViewById(R.id.progressBroadList)
        }
    }

    internal fun loadLiveSchedule(act:Activity) {
        SB_DLog.e(TAG, "load Live Schedule")
        val countDiff = System.currentTimeMillis() - countTimeForLoadSchedule
        // Example: a call 3200 ms after the last sent request gives countDiff 3200 and is skipped,
        // while one at 5001 ms proceeds. The timestamp is set before the request, so a failed
        // request also starts the 5-second window.
        if( countDiff > 5000) {
            countTimeForLoadSchedule = System.currentTimeMillis()
            SB_DLog.e(TAG, "loadLiveSchedule call over : ${countDiff}ms")
            progressBar?.visibility = VISIBLE

            HttpTask(urlLiveSchedule, 5_000).setFailed {
                SB_DLog.e(TAG, it)
                AlertDialogHelper.openAlertConfirm(act, act.getString(R.string.failed_load_schcedule)) { _, _ -> }
                // HttpTask calls failed on its worker thread; the progress bar is touched on the UI thread.
                act.runOnUiThread { progressBar?.visibility = INVISIBLE }
            }.setFinished {
                SB_DLog.e(TAG, "load finish : $it")
                if (it!!.isNotEmpty()) {
                    try {
                        val jsonRoot = JSONObject(it)
                        broadListAdapter?.apply {
                            // Each successful load replaces the whole list. A parse that yields no
                            // entries adds one placeholder row, so the list never goes blank.
                            clear()
                            val list = BroadListData.parseLiveJson(jsonRoot)
                            if (list.isEmpty()) addData(BroadListData.createEmptyData())
                            else addDataAll(list)
                            notifyDataSetChanged()
                        }
                    } catch (ee: Exception) {
                        // If JSONObject rejects the body, the old entries remain; an exception
                        // from parseLiveJson comes after clear has already run.
                        ee.printStackTrace()
                        AlertDialogHelper.openSimpleAlert(act, act.getString(R.string.failed_load_schcedule_json))
                    }
                } else {
                    // An empty body is handled like an empty schedule.
                    broadListAdapter?.apply {
                        clear()
                        addData(BroadListData.createEmptyData())
                        notifyDataSetChanged()
                    }
                }
                progressBar?.visibility = INVISIBLE
            }.execute("GET", "")
        }else{
            SB_DLog.e(TAG, "loadLiveSchedule call under : ${countDiff}ms. skip loading")
        }
    }

    // 방송 보기
    fun executeLiveBroadWithDuplicateSkip(containerView: ViewGroup, act: Activity, broadCode: String, title: String, userid: String, userNick: String, authPassword: String, siteNo: Int){
        // A tap while isBroadOn is true is ignored, so only one viewer exists until onError resets
        // the flag.
        if(!isBroadOn) {
            isBroadOn = true
            AnchorliveHelper.createLiveViewer(act, containerView, broadCode, title, userid, userNick, authPassword, /* fitScreen */ true, ScreenMatrixContoller.ALIGN.TOP, /* siteNo */ siteNo, /* remoteCode */ "bigmoney", /* dataAllow */ false, /* onPrepare */ {
            }, /* onError */ {
                // The reload is posted to the container's thread, and it is still subject to the
                // 5-second throttle.
                containerView.post { loadLiveSchedule(act) }
                Toast.makeText(act, "방송 종료 됨", Toast.LENGTH_LONG).show()
                isBroadOn = false
            })
        }
    }

    fun authorizationForBroadUser(context:Context, data: BroadListData, finish:(BroadListData, String, String)->Unit){
        // Calls finish synchronously with the stored user id and nickname; no server check happens
        // here.
        finish(data,  LoginActivity.getUserId(context), AccountPref.getNickname(context) )
    }
}
