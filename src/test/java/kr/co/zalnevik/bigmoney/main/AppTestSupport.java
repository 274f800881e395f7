package kr.co.zalnevik.bigmoney.main;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.robolectric.shadow.api.Shadow;

import java.util.function.BooleanSupplier;

import standin.HostRoute;
import standin.StandInService;

/** Starts the stand-in service and the host route once, and waits on the main looper. */
public class AppTestSupport {
    private static StandInService service;

    public static synchronized void startService() throws Exception {
        HostRoute.install();
        if (service == null) {
            service = StandInService.start();
        }
        StandInService.setStoreVersion("1.0.11");
    }

    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** The first WebView below root, or null. */
    public static WebView findWebView(View root) {
        if (root instanceof WebView) return (WebView) root;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView found = findWebView(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    public static RecordingWebView mainWeb(MainActivity act) {
        WebView web = findWebView(act.findViewById(R.id.flWebviewContainer));
        return web == null ? null : (RecordingWebView) Shadow.extract(web);
    }
}
