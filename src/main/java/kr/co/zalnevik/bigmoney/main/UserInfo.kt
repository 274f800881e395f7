/*
 * Holds a user's number, nickname and type as strings. parse reads each one from the JSON key of
 * the same name, and a missing key makes getString throw instead of returning a partial object.
 */
package kr.co.zalnevik.bigmoney.main

import org.json.JSONObject

data class UserInfo(
    val userNumber: String ,
    val nickname: String ,
    val userType: String
) {

    companion object {
        fun parse(jobj: JSONObject): UserInfo {
            val userNumber = jobj.getString("userNumber")
            val nickname = jobj.getString("nickname")
            val userType = jobj.getString("userType")

            return UserInfo(
                userNumber,
                nickname,
                userType
            )
        }
    }
}
