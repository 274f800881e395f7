/*
 * Runs one HTTP request off the main thread and reports the outcome through optional callbacks.
 * The callbacks are plain fields set by chainable setters, so they must be set before execute.
 * doInBackground opens the connection, applies timeouts and the header hook, and sends params[1]
 * as the body when it is not blank. It returns the body only on a 200 response. Other status codes
 * and exceptions call failed on the background thread and return null. As a result, onPostExecute
 * calls finished only for successful requests, on the UI thread.
 */
package kr.co.zalnevik.bigmoney.main.fcm

import android.os.AsyncTask
import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kr.co.zalnevik.bigmoney.main.webview.SB_DLog

/**
 * Http Get/Post 비동기 처리
 *
 * params[0] : 요청 method ("POST" 외에는 GET), params[1] : 전송할 데이터
 */
class HttpTask : AsyncTask<String, Unit, String> {

    val url: String
    val TIME_OUT: Int

    /**
     * Called with the connection before the method is set and before connecting, so it can add
     * request properties.
     */
    private var headerSetting: ((HttpURLConnection)->Unit)? = null
    private var finished: ((String?)->Unit)? = null
    private var failed: ((String)->Unit)? = null

    constructor(url: String, timeout: Int)  {
        this.url = url
        TIME_OUT = timeout
    }

    fun setHeader(headerSetting : ((HttpURLConnection)->Unit)) :HttpTask {
        this.headerSetting = headerSetting
        return this
    }

    fun setFailed(failed : ((String)->Unit)) :HttpTask {
        this.failed = failed
        return this
    }

    fun setFinished(finished : ((String?)->Unit)) :HttpTask {
        this.finished = finished
        return this
    }

    override fun doInBackground(vararg params: String): String? {
        val con = URL(url).openConnection() as HttpURLConnection
        con.readTimeout = TIME_OUT
        con.connectTimeout= TIME_OUT

        headerSetting?.invoke(con)

        val method : String = params[0]
        val postParam : String = params[1]

        con.requestMethod = method
        // Any method other than "POST" ends as GET; for example, "PUT" is replaced.
        if(con.requestMethod != "POST")
            con.requestMethod = "GET"


        SB_DLog.e("HttpTask", "method${con.requestMethod} postParam : $postParam")

        try {
            con.instanceFollowRedirects = false   // 자동 redirect 사용 안 함
            con.doOutput = con.requestMethod == "POST"   // Output 설정 (POST만: 켜면 GET도 POST로 나간다)
            con.doInput = true          // Input 설정 (POST)
            con.useCaches = false

            // 쿼리 스트링 전송 (*한글전송문제 해결)
            if (!postParam.isBlank()) {
                // With GET, doOutput is false, so a non-blank param makes outputStream throw. That
                // lands in the catch and is reported through failed.
                val os = con.outputStream     //자동으로 접속이된다.
                val writer = BufferedWriter(OutputStreamWriter(os, "UTF-8"))
                writer.write(postParam)     //POST 데이터 전송
                writer.flush()
                writer.close()
                os.close()
            }
            else {
                con.connect()
            }

            //접속된 이후 결과값을 받아온다
            val resCode = con.responseCode

            if (resCode == HttpURLConnection.HTTP_OK) {
                return readStream(BufferedInputStream(con.inputStream))
            }
            else {
                // 오류 응답은 errorStream으로 받는다
                val receiveMsg = readStream(BufferedInputStream(con.errorStream ?: con.inputStream))

                failed?.invoke("ERROR ${con.responseCode} \n$receiveMsg")

                // A null result makes onPostExecute skip finished.
                return null
            }
        }
        catch (e: Exception) {

            e.printStackTrace()

            failed?.invoke("ERROR ${e.localizedMessage}")

            return null
        }
        finally {
            // This runs after the response has been fully read into a string, so the returned
            // value is unaffected.
            con.disconnect()
        }
    }

    private fun readStream(inputStream: BufferedInputStream): String {
        val reader = BufferedReader(InputStreamReader(inputStream))
        val stringBuilder = StringBuilder()
        // forEachLine drops line terminators, so "a\nb" comes back as "ab". It also closes the
        // reader when done.
        reader.forEachLine {
            stringBuilder.append(it)
        }
        return stringBuilder.toString()
    }

    //비동기 처리 결과후 최종처리
// 비동기 작업이 끝나면 결과처리를 한다
    override fun onPostExecute(result: String?) {
        super.onPostExecute(result)

        // An empty but successful body still reaches finished; only null skips it.
        result?.apply {
            finished?.invoke(this)
        }
    }
}
