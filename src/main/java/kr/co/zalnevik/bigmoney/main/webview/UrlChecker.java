package kr.co.zalnevik.bigmoney.main.webview;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.List;

/**
 * Sends the links that belong to other apps out of the WebView: store pages to the browser or
 * store app, and intent:, market:, tel: and other schemes to whatever handles them.
 */
public class UrlChecker {
    static final List<String> EXTERNAL_HOSTS = Arrays.asList("play.google.com", "market.android.com");

    /** Opens url outside the app when its host is one of externalHosts (null: the store hosts). */
    public static boolean externalBrowserOpenPage(Activity act, String url, List<String> externalHosts) {
        String host = Uri.parse(url).getHost();
        if (host == null || !(externalHosts == null ? EXTERNAL_HOSTS : externalHosts).contains(host)) {
            return false;
        }
        return HttpHelper.openWebPage(act, url);
    }

    /** Hands a non-http url to another app; true when the WebView must not load it. */
    public static boolean intentSchemeCheck(String url, Activity act) {
        if (url.startsWith("intent:")) {
            try {
                Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                try {
                    act.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    String pkg = intent.getPackage();
                    if (pkg != null) {
                        HttpHelper.openWebPage(act, "market://details?id=" + pkg);
                    }
                }
            } catch (URISyntaxException e) {
                SB_DLog.e("UrlChecker", "bad intent url " + url);
            }
            return true;
        }
        if (url.startsWith("about:") || url.startsWith("javascript:")) {
            return false;
        }
        HttpHelper.openWebPage(act, url);
        return true;
    }
}
