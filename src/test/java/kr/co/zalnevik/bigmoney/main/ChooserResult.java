package kr.co.zalnevik.bigmoney.main;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Robolectric has no WebView provider; this reads a file chooser result as the provider does. */
@Implements(WebChromeClient.FileChooserParams.class)
public class ChooserResult {
    @Implementation
    protected static Uri[] parseResult(int resultCode, Intent data) {
        return resultCode != Activity.RESULT_OK || data == null || data.getData() == null ? null : new Uri[] {data.getData()};
    }
}
