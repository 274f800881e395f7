/*
 * Robolectric tests of MainActivity's WebView handling. They cover window.open popups, the
 * mixed-content setting, downloads, links handed to other apps, the file chooser, the JavaScript
 * bridge, the page-error layout and the back-key order. Each test starts the activity through
 * MainScreenTest helpers. It then drives the WebView's shadowed clients and listeners directly, as
 * the WebView would. It checks the effects through the activity's views, dialogs, started intents
 * and the WebViewController read by reflection. The @Before step starts the app service and resets
 * the push preferences, so every test begins from the same state.
 */
package kr.co.zalnevik.bigmoney.main;

import static kr.co.zalnevik.bigmoney.main.AppTestSupport.findWebView;
import static kr.co.zalnevik.bigmoney.main.AppTestSupport.mainWeb;
import static kr.co.zalnevik.bigmoney.main.MainScreenTest.SITE;
import static kr.co.zalnevik.bigmoney.main.MainScreenTest.click;
import static kr.co.zalnevik.bigmoney.main.MainScreenTest.dialogButton;
import static kr.co.zalnevik.bigmoney.main.MainScreenTest.dialogText;
import static kr.co.zalnevik.bigmoney.main.MainScreenTest.idle;
import static kr.co.zalnevik.bigmoney.main.MainScreenTest.nextStarted;
import static kr.co.zalnevik.bigmoney.main.MainScreenTest.shown;
import static kr.co.zalnevik.bigmoney.main.MainScreenTest.start;
import static kr.co.zalnevik.bigmoney.main.MainScreenTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import kr.co.zalnevik.bigmoney.main.webview.ChromeClient;
import kr.co.zalnevik.bigmoney.main.webview.WebViewController;

@RunWith(RobolectricTestRunner.class)
public class WebViewTest {
    @Before
    public void service() throws Exception {
        // The service and fresh push preferences must be in place before any test builds
        // MainActivity.
        AppTestSupport.startService();
        MainScreenTest.freshPushPrefs();
    }

    static WebView main(MainActivity act) {
        // The main WebView is not looked up by id; it is searched for inside the container view
        // that holds it.
        return findWebView(act.findViewById(R.id.flWebviewContainer));
    }

    static WebViewController controller(MainActivity act) throws Exception {
        // The controller is a private field of the activity, read by reflection so the tests can
        // count the open WebViews.
        return (WebViewController) MainScreenTest.field(act, "webViewController");
    }

    /** window.open as the WebView asks for it: a new window through the transport message. */
    static WebView openWindow(WebView opener) {
        // WebViewTransport is an inner class, so it is created through the opener; the chrome
        // client is expected to put the new popup WebView into it.
        WebView.WebViewTransport transport = opener.new WebViewTransport();
        // The message must have a target handler, here one on the main looper, as a real
        // window.open request would.
        Message msg = Message.obtain(new Handler(Looper.getMainLooper()));
        msg.obj = transport;
        // The arguments mean "not a dialog" and "user gesture". Returning true tells the WebView
        // that the popup was created.
        assertTrue(shadowOf(opener).getWebChromeClient().onCreateWindow(opener, false, true, msg));
        return transport.getWebView();
    }

    static void back(MainActivity act) {
        // A full key press is a down event followed by an up event; the activity may act on either
        // one.
        act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Waits 400 ms so that work posted by the back handling, such as closing a view, has run
        // before the caller checks anything.
        idle(400);
    }

    @Test
    public void windowOpenPopupsStackAndClose() throws Exception {
        MainActivity act = start(false);
        WebView popup = openWindow(main(act));
        // The count is the main WebView plus the popup, and the popup becomes the current WebView.
        assertEquals(2, controller(act).getCurrentOpenWebViewCount());
        assertSame(popup, controller(act).getCurrentWebView());
        shadowOf(popup).getWebChromeClient().onCloseWindow(popup);
        // Closing is posted, so the test waits before checking that the popup is removed from its
        // parent.
        idle(400);
        assertEquals(1, controller(act).getCurrentOpenWebViewCount());
        assertEquals(null, popup.getParent());
    }

    @Test
    public void securePagesTakeNoPlainHttpContent() throws Exception {
        MainActivity act = start(false);
        // Pages loaded over https may not pull in content over plain http.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, main(act).getSettings().getMixedContentMode());
    }

    @Test
    public void downloadsGoToDownloadManagerOrAskForStorage() throws Exception {
        MainActivity act = start(false);
        String disposition = "attachment; filename=\"report.pdf\"";
        // Arguments in order are the URL, user agent, Content-Disposition, MIME type and content
        // length (10 bytes).
        shadowOf(main(act)).getDownloadListener().onDownloadStart(SITE + "/files/report.pdf", "UA", disposition, "application/pdf", 10);
        DownloadManager dm = (DownloadManager) act.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(dm).getRequestCount());
        // The first download is queued with the DownloadManager, and the latest toast reports it.
        assertEquals("파일 다운로드 중...", ShadowToast.getTextOfLatestToast());
        // no Content-Disposition: the name comes from the URL
        shadowOf(main(act)).getDownloadListener().onDownloadStart(SITE + "/files/report.pdf", "UA", null, "application/pdf", 10);
        assertEquals(2, shadowOf(dm).getRequestCount());
        // getRequest(1) is the second request, so its title shows the name taken from the last URL
        // segment.
        assertEquals("report.pdf", shadowOf(shadowOf(dm).getRequest(1)).getTitle());
        // storage that cannot take the file: the app asks for the storage permission
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // Deletes the public Downloads directory and puts a plain file in its place. The app can
        // then no longer write there, and it falls back to asking for the permission.
        dir.delete();
        dir.createNewFile();
        shadowOf(main(act)).getDownloadListener().onDownloadStart(SITE + "/files/report.pdf", "UA", disposition, "application/pdf", 10);
        ShadowActivity.PermissionsRequest asked = shadowOf(act).getLastRequestedPermission();
        // Only WRITE_EXTERNAL_STORAGE is requested, and the third download does not reach the
        // DownloadManager first.
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, asked.requestedPermissions);
    }

    @Test
    public void otherAppsGetIntentMarketAndStoreLinks() throws Exception {
        MainActivity act = start(false);
        WebView main = main(act);
        WebViewClient client = shadowOf(main).getWebViewClient();
        // An intent: URL is parsed into an Intent. Returning true means the WebView must not load
        // the URL itself.
        assertTrue(client.shouldOverrideUrlLoading(main, "intent://scan/#Intent;scheme=zxing;package=com.example.scan;end"));
        Intent scan = nextStarted(act);
        assertEquals("com.example.scan", scan.getPackage());
        assertEquals("zxing://scan/", scan.getDataString());
        assertTrue(client.shouldOverrideUrlLoading(main, "market://details?id=com.example"));
        assertEquals("market://details?id=com.example", nextStarted(act).getDataString());
        // A page on the app's own site returns false, so the WebView loads it as usual.
        assertFalse(client.shouldOverrideUrlLoading(main, SITE + "/mts/news"));
        String store = "https://play.google.com/store/apps/details?id=com.example";
        assertTrue(client.shouldOverrideUrlLoading(main, store));
        assertEquals(store, nextStarted(act).getDataString());
        // Sending a store link to another app leaves the main WebView current; it does not open a
        // popup.
        assertSame(main, controller(act).getCurrentWebView());
        // a window.open popup that only leads to the store is closed
        WebView popup = openWindow(main);
        // A popup whose only load is a store link hands the link out and closes itself, so only
        // the main WebView stays open.
        assertTrue(shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup, store));
        assertEquals(1, controller(act).getCurrentOpenWebViewCount());
    }

    @Test
    public void fileChooserResultReachesThePage() throws Exception {
        MainActivity act = start(false);
        // A one-element array lets the lambda store the value the callback receives.
        Uri[][] chosen = new Uri[1][];
        WebChromeClient chrome = mainWeb(act).getWebChromeClient();
        // Passing null for the params is accepted on this path. The client then starts a chooser
        // activity for a result.
        assertTrue(chrome.onShowFileChooser(main(act), value -> chosen[0] = value, null));
        ShadowActivity.IntentForResult asked = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, asked.intent.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // Feeding a RESULT_OK with a data Uri back to the activity must reach the page's callback
        // as a one-element array.
        shadowOf(act).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[] {picked}, chosen[0]);
        // API 19's chooser: a cancel still answers the page, so its file input can open again
        boolean[] answered = {false};
        int sdk = Build.VERSION.SDK_INT;
        // Setting SDK_INT to 19 sends openFileChooser down its older-API path. It is restored in
        // finally, so later code sees the real SDK level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 19);
        try {
            ((ChromeClient) chrome).openFileChooser(value -> answered[0] = value == null);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        asked = shadowOf(act).getNextStartedActivityForResult();
        // A cancel with no data still calls the callback, with null, which sets answered to true.
        shadowOf(act).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        assertTrue(answered[0]);
    }

    @Test
    public void javascriptBridgeAndSessionClearOnPause() throws Exception {
        ActivityController<MainActivity> c = MainScreenTest.launch(false);
        MainActivity act = c.get();
        // The activity itself is registered as the JavaScript object named "Android".
        assertSame(act, mainWeb(act).getJavascriptInterface("Android"));
        c.pause();
        idle(0);
        // On pause, the page's sessionClear() is called by loading a javascript: URL into the main
        // WebView.
        assertEquals("javascript:sessionClear()", mainWeb(act).getLastLoadedUrl());
        // pages call Android.duplicateLogin() on the WebView's bridge thread
        Thread bridge = new Thread(act::duplicateLogin);
        bridge.start();
        // join makes sure duplicateLogin has finished on its thread before idle runs whatever it
        // posted to the main thread.
        bridge.join();
        idle(0);
        assertEquals("다른 기기에서 접속이 감지 되었습니다.\n\n앱을 종료합니다.", dialogText());
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        // The positive button on the duplicate-login dialog finishes the activity.
        assertTrue(act.isFinishing());
    }

    @Test
    public void pageErrorsShowTheErrorLayoutAndTheLastOneFinishes() throws Exception {
        MainActivity act = start(false);
        WebView main = main(act);
        WebViewClient client = shadowOf(main).getWebViewClient();
        // A finished page whose path is an error page shows the error layout with a generic
        // message; a normal page hides it again.
        client.onPageFinished(main, SITE + "/mts/error/server");
        assertTrue(shown(act, R.id.errorLayout));
        assertEquals("페이지를 불러오지 못했습니다.", text(act, R.id.tvError));
        client.onPageFinished(main, SITE + "/mts/main");
        assertFalse(shown(act, R.id.errorLayout));

        // Six failed loads in a row. The first five show the error layout and offer a retry; the
        // sixth ends the app.
        for (int failure = 1; failure <= 6; failure++) {
            client.onReceivedError(main, -2, "net::ERR_NAME_NOT_RESOLVED", SITE + "/mts/main");
            // onReceivedError and onPageFinished both fire for one failed load, and together they
            // count as one failure.
            client.onPageFinished(main, SITE + "/mts/main"); // the failed load ends too; counted once
            idle(0);
            // On the sixth failure the error layout is not checked; the exit dialog is expected
            // instead.
            if (failure == 6) break;
            assertTrue(shown(act, R.id.errorLayout));
            assertEquals("net::ERR_NAME_NOT_RESOLVED", text(act, R.id.tvErrorCode));
            // The payment button is disabled while the error layout is up.
            assertFalse(act.findViewById(R.id.btnPayment).isEnabled());
            // Clearing the last POST URL means the next assertion can only pass on a fresh POST
            // from the retry.
            mainWeb(act).lastPostUrl = null;
            click(act, R.id.btnError); // retry: the start page again
            // A retry POSTs to the start page rather than reloading the failed URL.
            assertEquals(SITE + "/cert/start", mainWeb(act).lastPostUrl);
        }
        // After the loop the sixth failure has raised the exit dialog, and its positive button
        // finishes the activity.
        assertEquals("페이지를 불러올 수 없어 앱을 종료합니다.", dialogText());
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(act.isFinishing());
    }

    @Test
    public void backKeyClosesWhatIsOpenThenGoesBackThenAsksToExit() throws Exception {
        MainActivity act = start(true);
        // Back closes things one step at a time, from the top down. The first press closes the
        // open wing menu.
        click(act, R.id.btnTopMenu);
        back(act);
        assertFalse(shown(act, R.id.viewWingMenu));

        click(act, R.id.btnBroad);
        RecordingWebView broad = MainScreenTest.web(act.findViewById(R.id.wvBroad));
        broad.pushEntryToHistory(SITE + "/broad/room");
        // With history in the broadcast WebView, back calls goBack once. The next back closes the
        // broadcast container.
        back(act);
        assertEquals(1, broad.getGoBackInvocations());
        back(act);
        assertFalse(shown(act, R.id.flBroadContainer));

        click(act, R.id.btnEvent);
        // The event button opens sub contents and popups. The first back hides the sub contents,
        // and the next back empties popupSocket.
        back(act);
        assertFalse(shown(act, R.id.viewSubContents));
        ViewGroup popups = act.findViewById(R.id.popupSocket);
        assertTrue(popups.getChildCount() > 0);
        back(act);
        assertEquals(0, popups.getChildCount());

        mainWeb(act).pushEntryToHistory(SITE + "/mts/main");
        mainWeb(act).pushEntryToHistory(SITE + "/mts/news");
        // Two entries in the main history let one back go back once. The following back, at the
        // home page, asks whether to exit.
        back(act);
        assertEquals(1, mainWeb(act).getGoBackInvocations());
        back(act); // at the home page: exit?
        assertEquals("종료 하시겠습니까?", dialogText());
        dialogButton(DialogInterface.BUTTON_NEGATIVE);
        // The negative button dismisses the exit dialog and keeps the activity running.
        assertFalse(act.isFinishing());

        // with the error layout up, back only asks
        shadowOf(main(act)).getWebViewClient().onReceivedError(main(act), -2, "net::ERR_FAILED", SITE + "/mts/main");
        // With the error layout showing, back goes straight to the exit question instead of going
        // back in history.
        back(act);
        assertFalse(act.isFinishing());
        assertEquals("종료 하시겠습니까?", dialogText());
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(act.isFinishing());
    }
}
