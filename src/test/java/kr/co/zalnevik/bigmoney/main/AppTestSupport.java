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

    /**
     * Takes the stand-in service off the network (unreachable); the next startService() brings it
     * back with its data reloaded (routes a test added with addHandler are gone with it).
     */
    public static synchronized void stopService() {
        if (service != null) service.stop();
        service = null;
    }

    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * The first push registration at or after index from that this install sent (its token tells it
     * from a late one of an earlier test), or null.
     */
    public static java.util.Map<String, String> registration(android.content.Context c, int from) {
        String token = c.getSharedPreferences("firebase_instance_id", android.content.Context.MODE_PRIVATE).getString("token", "?");
        return standin.Api.registrations.stream().skip(from).filter(r -> token.equals(r.get("reg_id"))).findFirst().orElse(null);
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

    /** startService() with the KGLoader key setting (kgloader.hm / kgloader.pi) set, once per run, to a fresh random key. */
    public static void startViewerService() throws Exception {
        if (System.getProperty("kgloader.hm") == null) {
            System.setProperty("kgloader.pi", "256");
            System.setProperty("kgloader.hm", java.util.UUID.randomUUID().toString());
        }
        startService();
    }

    /** Grants the viewer's runtime permissions up front, so it asks none. */
    public static void grantViewerPermissions() {
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.READ_PHONE_STATE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Starts the ViewerActivity intent that host last started. */
    public static kr.co.zalnevik.libanchorlive.viewer.ViewerActivity openViewer(android.app.Activity host) {
        return org.robolectric.Robolectric.buildActivity(kr.co.zalnevik.libanchorlive.viewer.ViewerActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
    }

    /** Waits for a showing dialog whose message contains text and clicks its button which. */
    public static void clickDialog(String text, int which) throws InterruptedException {
        android.app.Dialog[] found = {null};
        waitFor(() -> {
            for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
                View m = d.isShowing() ? d.findViewById(android.R.id.message) : null;
                if (m instanceof android.widget.TextView && ((android.widget.TextView) m).getText().toString().contains(text)) found[0] = d;
            }
            return found[0] != null;
        });
        if (found[0] instanceof android.app.AlertDialog) ((android.app.AlertDialog) found[0]).getButton(which).performClick();
        else ((androidx.appcompat.app.AlertDialog) found[0]).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Stops and drops whatever viewer the library's manager still holds. */
    public static void closeViewer() {
        kr.co.zalnevik.libanchorlive.ALiveBroadManager m = kr.co.zalnevik.libanchorlive.ALiveBroadManager.call();
        if (m.liveViewer != null) m.liveViewer.onStop();
        m.restore(null, null);
    }

    /** Opens a live viewer the way callLiveViewerActivity does (remote code "bigmoney", data allowed) from a plain host activity. */
    public static kr.co.zalnevik.libanchorlive.viewer.ViewerActivity openLiveViewer(String code, String title, String userId,
            String nick, String password) {
        android.app.Activity host = org.robolectric.Robolectric.buildActivity(android.app.Activity.class).setup().get();
        kr.co.zalnevik.bigmoney.main.broad.AnchorliveHelper.callLiveViewerActivity(host, code, title, userId, nick, password, true,
                kr.co.zalnevik.libanchorlive.utility.ScreenMatrixContoller.ALIGN.CENTER, 1, "bigmoney", true);
        return openViewer(host);
    }
}
