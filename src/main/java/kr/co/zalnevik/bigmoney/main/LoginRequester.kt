/*
 * Sends a login request on a background thread and turns the reply into either a success callback
 * with parsed items and user info, or a failure callback with a message. Callers register handlers
 * with the chained setters before calling execute. doInBackground sends a GET request that carries
 * a JSON password body and three signing headers, then reduces the outcome to one string.
 * onPostExecute runs on the main thread and sorts that string by prefix: "code=" for a non-200
 * status, "HTTP=" for an exception, and anything else is parsed as JSON by resultCode. A handler
 * left null is skipped.
 */
package kr.co.zalnevik.bigmoney.main

import android.os.AsyncTask
import android.util.Log
import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.URI
import org.apache.http.client.methods.HttpPost
import org.apache.http.entity.StringEntity
import org.apache.http.impl.client.DefaultHttpClient
import org.apache.http.params.BasicHttpParams
import org.apache.http.params.HttpConnectionParams
import org.json.JSONException
import org.json.JSONObject

class LoginRequester(
        val url: String,
        val userPassword: String,
        val timestamp: String,
        val accessKey: String,
        val signature: String,
        val TIME_OUT: Int) : AsyncTask<String, Unit, String>() {
    val TAG: String = "LoginRequester"

    /**
     * Stays null until setSuccess is called, and is invoked only for resultCode "000".
     */
    private var success: ((itemList: ArrayList<ItemInfo>, userInfo: UserInfo) -> Unit?)? = null
    private var failed: ((message: String) -> Unit?)? = null

    /**
     * Returns this so both setters can be chained before execute, because onPostExecute reads the
     * fields only when the task completes.
     */
    fun setFailed(failed: (message: String) -> Unit?): LoginRequester {
        this.failed = failed
        return this
    }

    fun setSuccess(success: (itemList: ArrayList<ItemInfo>, userInfo: UserInfo) -> Unit?): LoginRequester {
        this.success = success
        return this
    }


    /**
     * getMethod reports "GET" while the class is still an entity-enclosing HttpPost, so the
     * request line says GET and the password JSON can ride in the body.
     */
    class HttpGetWithEntity : HttpPost {
        constructor(uri: URI) : super(uri)
        constructor(uri: String) : super(uri)

        override fun getMethod(): String {
            return METHOD_NAME
        }

        companion object {
            const val METHOD_NAME = "GET"
        }
    }

    /**
     * The vararg strings are never read, because every input comes from the constructor
     * properties.
     */
    override fun doInBackground(vararg strings: String): String {
        val httpParameters = BasicHttpParams() //http timeout
        // TIME_OUT applies both to connecting and to waiting for data, and an expiry lands in the
        // catch below as an "HTTP= " result.
        HttpConnectionParams.setConnectionTimeout(httpParameters, TIME_OUT)
        HttpConnectionParams.setSoTimeout(httpParameters, TIME_OUT)

        val client = DefaultHttpClient()
        val request = HttpGetWithEntity(url)

        //헤더 세팅
        request.addHeader("x-wow-timestamp", timestamp)
        request.addHeader("x-wow-access-key", accessKey)
        request.addHeader("x-wow-signature", signature)
        request.params = httpParameters

        // Produces a body such as {"password":"abc"}, sent as UTF-8 JSON.
        val jsonObj = JSONObject().put("password", userPassword)
        val stringEntity = StringEntity(jsonObj.toString(), "UTF-8")
        stringEntity.setContentType("application/json")
        request.entity = stringEntity

        var result: String
        try {
            val response = client.execute(request)
            val statusCode = response.statusLine.statusCode
            Log.e(TAG, "code = $statusCode")
            // Only status 200 reads the body, so a 404, for example, yields "code=404".
            if (statusCode == 200) {
                val entity = response.entity
                val bs = entity.content
                result = readStream(BufferedInputStream(bs))
                Log.e(TAG, "result: $result")
            } else {
                Log.e(TAG, "reasonPhrase = " + response.statusLine.reasonPhrase)
                Log.e(TAG, "protocolVersion = " + response.statusLine.protocolVersion)
                Log.e(TAG, "content =  " + response.entity.content)
                result = "code=" + statusCode

            }
        } catch (e: Exception) {
            e.printStackTrace()
            // The space after "HTTP=" still matches startsWith("HTTP=") in onPostExecute, and a
            // null localizedMessage gives "HTTP= null".
            result = "HTTP= " + e.localizedMessage
        } finally {
            // Runs on every path, and only after the body has already been read into result.
            client.connectionManager.shutdown()
        }

        return result
    }

    /**
     * forEachLine drops line terminators and closes the reader, so lines are joined with no
     * separator, which JSON tolerates.
     */
    private fun readStream(`is`: BufferedInputStream): String {
        val rd = BufferedReader(InputStreamReader(`is`))
        val sb = StringBuilder()
        rd.forEachLine {
            sb.append(it)
        }

        return sb.toString()
    }


    override fun onPostExecute(result: String) {
        super.onPostExecute(result)

        // The failure prefixes must be checked before the string is treated as JSON.
        if (result.startsWith("code=")) {
            failed?.invoke("통신 실패 : $result")
        } else if (result.startsWith("HTTP=")) {
            failed?.invoke(result)
        } else {
            try {
                val result_data = JSONObject(result)
                // A missing resultCode throws JSONException, which is caught below.
                val resultCode = result_data.getString("resultCode")
                when (resultCode) {
                    "000" -> {
                        val list = ArrayList<ItemInfo>()
                        // A missing or null itemList gives an empty list, and any element that is
                        // not a JSONObject makes the cast throw ClassCastException, which the
                        // JSONException catch does not handle.
                        if (!result_data.isNull("itemList")) {
                            val jsonArray = result_data.getJSONArray("itemList")
                            val length = jsonArray.length()
                            for (i in 0 until length) {
                                val item = jsonArray.get(i) as JSONObject
                                list.add(ItemInfo.parse(item))
                            }
                        }

                        // 회원 정보
                        val userObj = result_data.getJSONObject("userInfo")
                        // userInfo is required, because getJSONObject on the line above throws
                        // JSONException when the key is absent.
                        val userInfo = UserInfo.parse(userObj)

                        success?.invoke(list, userInfo)
                    }
                    "010" -> { //로그인 실패
                        // "010" and "020" map to fixed messages that start with "Alert:", while
                        // any other code is echoed into the failure message.
                        failed?.invoke("Alert:아이디/비밀번호가 일치하지 않습니다.")
                    }
                    "020" -> {
                        failed?.invoke("Alert:휴면회원 입니다.\n홈페이지에서 휴면 해제 후 로그인 하시기 바랍니다.")
                    }
                    else -> failed?.invoke("알수없는 결과 코드 : $resultCode")
                }

            } catch (e: JSONException) {
                e.printStackTrace()
                failed?.invoke("결과값 JSON 형식 오류")
            }
        }
    }

}
