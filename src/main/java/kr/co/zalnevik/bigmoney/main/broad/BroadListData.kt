/*
 * Holds one row of a broadcast list and builds rows three ways: as a fixed empty placeholder, from
 * explicit values, or by parsing a JSON schedule array. parseLiveJson starts each row from
 * createEmptyData, overwrites it with the JSON fields, logs it through printLog and collects it.
 * Entries that fail to parse are dropped while the rest are kept.
 */
package kr.co.zalnevik.bigmoney.main.broad

import android.util.Log
import org.json.JSONObject

data class BroadListData(
    var itemType: ITEM_TYPE,
    var hostphoto: String,
    var hostname: String,
    var category: String,
    var date: String,
    var time: String,
    var airdesc: String,
    var clubid: String,
    var hostid: String,
    var siteno: String,
    var roomname: String,
    var desc: String,
    var charging: String,
    var authPassword: String,
    var totalCount: Int
) {

    val TAG = "BroadListData"
    enum class ITEM_TYPE {
        LIVE_ITEM,
        VOD_ITME,
        EMPTY_ITEM
    }

    /**
     * Constant names are used verbatim through toString as JSON keys, so renaming one changes
     * which key is read.
     */
    enum class LIVE_JSON {
        schedule,
        date,
        category,
        roomname,
        time,
        desc,
        airdesc,
        clubid,
        siteno,
        hostid,
        hostname,
        charging,
        hostphoto,
        password;
    }

    companion object {

        fun createEmptyData(): BroadListData {
            // The fixed message goes into roomname, the eleventh argument; every other string is
            // empty and totalCount is 1.
            return BroadListData(ITEM_TYPE.EMPTY_ITEM, "", "", "", "", "", "", "", "", "", "진행중인 방송이 없습니다", "", "", "", 1)
        }

        fun createLiveData(hostphoto: String, hostname: String, category: String, date: String, time: String, airdesc: String, clubid: String, hostid: String, siteno: String, roomname: String, desc: String, charging: String, authPassword: String, totalCount: Int): BroadListData {
            return BroadListData(ITEM_TYPE.LIVE_ITEM, hostphoto, hostname, category, date, time, airdesc, clubid, hostid, siteno, roomname, desc, charging, authPassword, totalCount)
        }

        fun parseLiveJson(jsonObject: JSONObject): ArrayList<BroadListData> {
            val rtnList = ArrayList<BroadListData>()
            // This is read outside the per-entry try, so a missing or non-array schedule key
            // throws out of this method instead of returning an empty list.
            val jsonArr = jsonObject.getJSONArray(LIVE_JSON.schedule.toString())
            for (i in 0 until jsonArr.length()) {
                // Any exception inside one entry, such as a missing required key, only skips that
                // entry.
                try {
                    val jsonObj = jsonArr.getJSONObject(i)
                    val broadListItem = createEmptyData()
                    broadListItem.itemType = ITEM_TYPE.LIVE_ITEM

                    // Expects at least eight characters laid out as four year, two month and two
                    // day digits: "12345678" becomes "1234년 56월 78일", and a shorter value throws,
                    // which drops the entry.
                    var mydate = jsonObj.getString(LIVE_JSON.date.toString())
                    var year = mydate.substring(0, 4)
                    var month = mydate.substring(4, 6)
                    var day = mydate.substring(6, 8)
                    broadListItem.date = year + "년 " + month + "월 " + day + "일"

                    broadListItem.time = jsonObj.getString(LIVE_JSON.time.toString())
                    broadListItem.category = jsonObj.getString(LIVE_JSON.category.toString())

                    broadListItem.roomname = jsonObj.getString(LIVE_JSON.roomname.toString())
                    broadListItem.desc = jsonObj.getString(LIVE_JSON.desc.toString())

                    broadListItem.airdesc = jsonObj.getString(LIVE_JSON.airdesc.toString())
                    broadListItem.clubid = jsonObj.getString(LIVE_JSON.clubid.toString())
                    broadListItem.siteno = jsonObj.getString(LIVE_JSON.siteno.toString())
                    broadListItem.hostid = jsonObj.getString(LIVE_JSON.hostid.toString())
                    broadListItem.hostname = jsonObj.getString(LIVE_JSON.hostname.toString())
                    broadListItem.charging = jsonObj.getString(LIVE_JSON.charging.toString())
                    // hostphoto is optional and otherwise keeps the empty string from
                    // createEmptyData.
                    if (jsonObj.has(LIVE_JSON.hostphoto.toString())) {
                        broadListItem.hostphoto = jsonObj.getString(LIVE_JSON.hostphoto.toString())
                    }
                    if (jsonObj.has(LIVE_JSON.password.toString())) {
                        broadListItem.authPassword = jsonObj.getString(LIVE_JSON.password.toString())
                    } else {
                        // "-1" marks an entry that has no password key.
                        broadListItem.authPassword = "-1"
                    }
                    // Every parsed row gets the same count of 100, whatever the array length.
                    broadListItem.totalCount = 100
                    broadListItem.printLog()
                    rtnList.add(broadListItem)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            return rtnList
        }
    }

    /**
     * Dumps the row's fields to the debug log; date and desc are not printed.
     */
    fun printLog() {
        Log.d(TAG, "//------------ $itemType ----------------//")
        Log.d(TAG, "time : $time")
        Log.d(TAG, "category : $category")
        Log.d(TAG, "roomname : $roomname")
        Log.d(TAG, "airdesc : $airdesc")
        Log.d(TAG, "clubid : $clubid")
        Log.d(TAG, "siteno : $siteno")
        Log.d(TAG, "hostid : $hostid")
        Log.d(TAG, "hostname : $hostname")
        Log.d(TAG, "charging : $charging")
        Log.d(TAG, "hostphoto : $hostphoto")
        // the room password itself is kept out of the log
        Log.d(TAG, "authPassword : ****")
    }
}
