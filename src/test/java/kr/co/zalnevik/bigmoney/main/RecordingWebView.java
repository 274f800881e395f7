package kr.co.zalnevik.bigmoney.main;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Robolectric's WebView loads nothing; this shadow records the POSTs the app sends and, as a real
 * WebView does, keeps its page's url when it runs a javascript: url.
 */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    public String lastPostUrl;
    public String lastPostData;

    @Implementation
    protected void postUrl(String url, byte[] postData) {
        lastPostUrl = url;
        lastPostData = postData == null ? null : new String(postData);
        pushEntryToHistory(url);
    }

    @Implementation
    protected void loadUrl(String url, java.util.Map<String, String> headers) {
        String page = getUrl();
        super.loadUrl(url, headers);
        if (url.startsWith("javascript:")) org.robolectric.util.ReflectionHelpers.setField(this, "originalUrl", page);
    }
}
