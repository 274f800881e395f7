package kr.co.zalnevik.bigmoney.main.webview;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.ref.WeakReference;

/**
 * A WebView that holds the application context, and a client that holds its activity weakly,
 * so neither keeps a finished activity alive.
 */
public class NonLeakingWebView extends WebView {
    public NonLeakingWebView(Context context) {
        super(context.getApplicationContext());
    }

    public static class WeakRefWebViewClient extends WebViewClient {
        protected final WeakReference<Activity> activityRef;

        public WeakRefWebViewClient(Activity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return activityRef.get() == null;
        }
    }
}
