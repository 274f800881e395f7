/*
 * Runs one HTTP request on an AsyncTask background thread and hands the body or an error text to a
 * FetchCallback on the UI thread. The execute arguments are strings: the method, the URL and, for
 * POST, the request body. A shared cancelled flag is checked between steps. Once it is set, the
 * task returns null without recording an error, so neither callback runs.
 */
package app.live.net;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

public class HttpFetchTask extends AsyncTask {
    /**
     * Applied to both the connect and read timeouts; the constructor overwrites this default.
     */
    public int timeoutMillis = 3000;

    public FetchCallback callback;


    public interface FetchCallback {
        void onSuccess(String result);
        void onError(String error);
    }

    public HttpFetchTask(int timeoutMillis, FetchCallback callback) {
        this.timeoutMillis = timeoutMillis;
        this.callback = callback;
    }

    /**
     * Set from another thread to end the run early; doInBackground resets it to false when it
     * starts and checks it only between steps, so a blocking connect or read still runs until it
     * ends or times out.
     */
    public AtomicBoolean cancelled = new AtomicBoolean(false);

    /** The error of this run, handed to onError on the UI thread. */
    private String error;

    /**
     * Joins the lines without separators because readLine drops line endings, so a body with the
     * lines "a" and "b" comes back as "ab"; the bytes are decoded with the platform default
     * charset.
     */
    private String readStream(BufferedInputStream is) throws IOException {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is));
        StringBuilder stringBuilder = new StringBuilder();
        String inputString;
        while ((inputString = bufferedReader.readLine()) != null) {
            stringBuilder.append(inputString);
        }
        return stringBuilder.toString();
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        // params[0] is the method and params[1] the URL; params[2] is read only for POST, as the
        // body.
        String[] params = (String[]) objects;
        URL mURL = null;
        OutputStream outputStream = null;
        BufferedWriter bufferedWriter = null;

        cancelled.set(false);

        try {
            mURL = new URL(params[1]);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            this.reportError(e);
            mURL = null;
        }

        // A malformed URL has already recorded its error, so returning null here leads to onError.
        if (mURL == null) {
            return null;
        }

        if (cancelled.get()) { return null; }

        try {
            HttpURLConnection urlConnection = (HttpURLConnection) mURL.openConnection();
            urlConnection.setReadTimeout(timeoutMillis);
            urlConnection.setConnectTimeout(timeoutMillis);
            urlConnection.setRequestMethod(params[0]);
            if (cancelled.get()) { return null; }

            // POST turns off redirect following and caching and enables a request body.
            if ("POST".equals(params[0])) {
                urlConnection.setInstanceFollowRedirects(false);
                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);
                urlConnection.setUseCaches(false);
            }

            try {
                if ("POST".equals(params[0])) {
                    // The body is written as UTF-8 and both streams are closed before the response
                    // code is read.
                    urlConnection.connect();
                    outputStream = urlConnection.getOutputStream();
                    bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                    bufferedWriter.write(params[2]);
                    bufferedWriter.flush();
                    bufferedWriter.close();
                    outputStream.close();
                }
                if (cancelled.get()) { return null; }
                int responseCode = urlConnection.getResponseCode();

                // Only 200 counts as success; any other status, say 404, becomes the error text
                // "ERROR 404" and no body is read.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    // 서버로부터 data를 읽어온다
                    String result = readStream(new BufferedInputStream(urlConnection.getInputStream()));
                    if (cancelled.get()) { return null; }
                    return result;

                } else {
                    error = "ERROR " + responseCode;
                }
            } catch (Exception e) {
                this.reportError(e);
            } finally {
                // Runs on every way out of the inner block, including the early cancel returns, so
                // the connection is always released.
                urlConnection.disconnect();
            }

        } catch (IOException e) {
            e.printStackTrace();
            this.reportError(e);
        }

        return null;
    }

    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);
        // A non-null result goes to onSuccess and a null one with a recorded error to onError; a
        // cancelled run has neither. An empty 200 body is non-null and still reaches onSuccess.
        if (o != null) {
            callback.onSuccess((String) o);
        } else if (error != null) {
            callback.onError(error);
        }
    }
    /**
     * Uses the message when there is one, otherwise the cause's text, otherwise the exception's.
     */
    private void reportError(Exception ex) {
        if (ex.getLocalizedMessage() == null) {
            error = String.valueOf(ex.getCause() != null ? ex.getCause() : ex);
        } else
            error = ex.getLocalizedMessage();
    }
}
