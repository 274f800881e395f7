/*
 * Builds a view intent from the url and starts it from the given context. When no activity can
 * take it, the failure is logged and false is returned instead of the exception escaping.
 */
package kr.co.zalnevik.bigmoney.main.webview;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens a page in the phone's browser.
 */
public class HttpHelper {
    public static boolean openWebPage(Context context, String url) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            return true;
        } catch (ActivityNotFoundException e) {
            SB_DLog.e("HttpHelper", "no browser for " + url);
            return false;
        }
    }
}
