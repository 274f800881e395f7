package kr.co.zalnevik.bigmoney.main;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Robolectric's WebView loads nothing; this shadow records the POSTs the app sends. */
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
}
