/*
 * Holds one item's ID, name, start date and end date as strings, built from a JSON object by
 * parse.
 */
package kr.co.zalnevik.bigmoney.main

import org.json.JSONException
import org.json.JSONObject

data class ItemInfo(val itemID: String
	, val itemName: String
	, val startDate: String
	, val endDate: String) {
	companion object {
		@Throws(JSONException::class)
		fun parse(jobj: JSONObject): ItemInfo {
			val itemID = jobj.getString("itemID")
			val itemName = jobj.getString("itemName")
			val startDate = jobj.getString("startDate")
			val endDate = jobj.getString("endDate")

			return ItemInfo(itemID, itemName, startDate, endDate)
		}
	}
}
