/*
 * Robolectric tests of MainActivity's screen: the bottom tabs and top bar, the broadcast panel,
 * the wing menu, the sub-contents panel, the settings rows, the popups for push consent, notice
 * and trial end, and bar heights on rotation. Before each test the StandInService is started and
 * the push singleton's cached prefs are dropped; launch then starts MainActivity as a guest or
 * with a saved account and waits for its first login POST. Tests change the app's behavior by
 * writing private fields through reflection (remote-config values, a refresh time). Results are
 * read from RecordingWebView shadows, started intents, the latest dialog and the children of the
 * popup socket, with timed UI moved on by idleFor.
 */
package kr.co.zalnevik.bigmoney.main;

import static kr.co.zalnevik.bigmoney.main.AppTestSupport.findWebView;
import static kr.co.zalnevik.bigmoney.main.AppTestSupport.mainWeb;
import static kr.co.zalnevik.bigmoney.main.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.time.Duration;
import java.time.LocalDate;
import java.util.Collections;
import java.util.Map;

import kr.co.zalnevik.bigmoney.main.fcm.FCMManager;
import kr.co.zalnevik.bigmoney.main.pref.AccountPref;
import kr.co.zalnevik.bigmoney.main.pref.OptionPref;
import kr.co.zalnevik.bigmoney.main.webview.ChromeClient;
import standin.Api;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Every URL the assertions expect is built from this address, e.g. SITE + "/payment".
     */
    static final String SITE = "http://127.0.0.1:18080";

    @Before
    public void service() throws Exception {
        AppTestSupport.startService();
        // This runs on every test because the FCMManager singleton lives across tests while each
        // test gets a new application.
        freshPushPrefs();
    }

    /** The push singleton outlives a test's application; let it read this test's prefs. */
    static void freshPushPrefs() throws Exception {
        // The private field is found by name, so renaming it on the Kotlin side makes this throw
        // NoSuchFieldException.
        Field pref = FCMManager.INSTANCE.getInstance().getClass().getDeclaredField("pref");
        pref.setAccessible(true);
        pref.set(FCMManager.INSTANCE.getInstance(), null);
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The main screen once its first login has finished; the first-push consent already answered. */
    static MainActivity start(boolean loggedIn) throws Exception {
        return launch(loggedIn).get();
    }

    static ActivityController<MainActivity> launch(boolean loggedIn) throws Exception {
        // false marks the first push consent as answered, so no consent popup covers the screen;
        // firstPushConsent builds the activity without this call so that it sees that popup.
        AccountPref.Companion.setFirstAgreeOfPush(app(), false);
        if (loggedIn) {
            // saved the way LoginActivity saves a login; the start logs in with it at the stand-in
            FBRemoteConfig.INSTANCE.initRemoteConfig(app(), R.xml.remote_config_defaults);
            FBRemoteConfig.INSTANCE.setFbData(FBRemoteConfig.FBData.Companion.parseConfig(FirebaseRemoteConfig.getInstance()));
            AccountPref.Companion.saveAccountInfo(app(), "tester01", LoginActivity.Companion.encryptSavingPassword("pass1234"), "100001");
        }
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity act = c.get();
        // These conditions mean the first login has finished and the main WebView has sent a POST,
        // which later assertions compare against.
        waitFor(() -> act.isFinishedFirstLogin().get() && mainWeb(act) != null && mainWeb(act).lastPostUrl != null);
        return c;
    }

    /** Sets one remote-config value of the running app. */
    static void config(String key, String value) throws Exception {
        // The key must be the exact field name on FbData, e.g. "PAYMENT_URL"; only the instance
        // the running app holds is changed.
        Field f = FBRemoteConfig.FBData.class.getDeclaredField(key);
        f.setAccessible(true);
        f.set(FBRemoteConfig.INSTANCE.getFbData(), value);
    }

    static void click(MainActivity act, int id) {
        act.findViewById(id).performClick();
        // idle(0) runs the tasks that are already due without moving the clock.
        idle(0);
    }

    static int px(int dimen) {
        // getDimension returns pixels as a float; the cast truncates it for comparison with the
        // integer layout height.
        return (int) app().getResources().getDimension(dimen);
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static Intent nextStarted(MainActivity act) {
        return shadowOf(act).getNextStartedActivity();
    }

    static String dialogText() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    static void dialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle(0);
    }

    static String text(MainActivity act, int id) {
        return ((TextView) act.findViewById(id)).getText().toString();
    }

    static boolean shown(MainActivity act, int id) {
        return act.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static RecordingWebView web(View root) {
        // Assumes a WebView exists under root and that its shadow is a RecordingWebView.
        return (RecordingWebView) Shadow.extract(findWebView(root));
    }

    @Test
    public void tabsAndTopBar() throws Exception {
        MainActivity act = start(false);
        click(act, R.id.btnPayment);
        // With a payment URL set, the tab opens it in an external activity; with it empty, a
        // "service being prepared" dialog is shown instead.
        assertEquals(SITE + "/payment", nextStarted(act).getDataString());
        config("PAYMENT_URL", "");
        click(act, R.id.btnPayment);
        assertEquals("서비스 준비중입니다.", dialogText());

        click(act, R.id.btnEvent);
        assertTrue(shown(act, R.id.viewSubContents));
        assertEquals("이벤트", text(act, R.id.tvSubContensTitle));
        // The event page normally opens inside the sub-contents panel; the "[browser]" prefix
        // makes it open externally, with the prefix removed from the URL.
        assertEquals(SITE + "/event", web(act.findViewById(R.id.subContentsSocket)).getLastLoadedUrl());
        config("EVENT_PAGE_URL", "[browser]" + SITE + "/event");
        click(act, R.id.btnEvent);
        assertEquals(SITE + "/event", nextStarted(act).getDataString());

        click(act, R.id.btnTopSearch);
        assertEquals(SITE + "/mts/search", mainWeb(act).getLastLoadedUrl());
        int reloads = mainWeb(act).getReloadInvocations();
        click(act, R.id.btnRefresh);
        // Refresh reloads the main WebView once and disables its own button.
        assertEquals(reloads + 1, mainWeb(act).getReloadInvocations());
        assertFalse(act.findViewById(R.id.btnRefresh).isEnabled());

        mainWeb(act).lastPostUrl = null;
        click(act, R.id.btnHome);
        // Home posts the cert request again; 600 ms lets that delayed POST run.
        idle(600);
        assertEquals(SITE + "/cert/start", mainWeb(act).lastPostUrl);

        click(act, R.id.btnTopMenu);
        assertTrue(shown(act, R.id.viewWingMenu));
        click(act, R.id.btnTopMenu);
        // Closing the wing menu takes its 300 ms to finish before it counts as hidden.
        idle(300);
        assertFalse(shown(act, R.id.viewWingMenu));
        click(act, R.id.btnServiceIntro);
        assertEquals("서비스 소개", text(act, R.id.tvSubContensTitle));
    }

    static String broadLabel(MainActivity act) {
        // The label is the second child of the btnBroad group.
        return ((TextView) ((ViewGroup) act.findViewById(R.id.btnBroad)).getChildAt(1)).getText().toString();
    }

    @Test
    public void broadPanelNeedsLoginThenPostsTheStoredAccount() throws Exception {
        MainActivity guest = start(false);
        click(guest, R.id.btnBroad);
        // As a guest, the broadcast tab asks for login, and the dialog's positive button opens the
        // wing menu, where the login entry is.
        assertEquals("로그인이 필요한 서비스 입니다", dialogText());
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(shown(guest, R.id.viewWingMenu));

        MainActivity act = start(true);
        click(act, R.id.btnBroad);
        RecordingWebView broad = web(act.findViewById(R.id.wvBroad));
        assertEquals(SITE + "/broad/login", broad.lastPostUrl);
        // The login POST carries the stored id and the decrypted password, the URL-encoded return
        // URL and the profile; the expected body must match field for field.
        assertEquals("userid=tester01&password=pass1234&returnurl=" + java.net.URLEncoder.encode(SITE + "/broad/main", "UTF-8") + "&profile=bigmoney", broad.lastPostData);
        assertTrue(shown(act, R.id.flBroadContainer));
        assertEquals("수급마스터", broadLabel(act));
        assertTrue(broad.getWebChromeClient() instanceof ChromeClient);
        WebView broadView = act.findViewById(R.id.wvBroad);
        // After moving inside the panel, the home button loads the return URL again instead of
        // posting the cert request.
        broadView.loadUrl(SITE + "/broad/room"); // moved on inside the panel; home goes back to its start
        click(act, R.id.btnHome);
        assertEquals(SITE + "/broad/main", broad.getLastLoadedUrl());
        // A second click on the tab hides the panel and puts the label back.
        click(act, R.id.btnBroad);
        assertFalse(shown(act, R.id.flBroadContainer));
        assertEquals("방송", broadLabel(act));
        // no login URL: the panel loads the return URL (after a new login, as onActivityResult asks)
        config("CALL_BROAD_URL", "");
        // With no login URL and a forced re-init, reopening loads the return URL directly, so no
        // POST is recorded.
        act.setNeedWebviewInit(true);
        broad.lastPostUrl = null;
        broadView.loadUrl(SITE + "/broad/room");
        click(act, R.id.btnBroad);
        assertEquals(SITE + "/broad/main", broad.getLastLoadedUrl());
        assertEquals(null, broad.lastPostUrl);
    }

    static void fling(MainActivity act, float fromX, float toX) {
        long t = android.os.SystemClock.uptimeMillis();
        // Down, move and up along y = 500, 10 ms apart, go through the activity's dispatch so its
        // gesture handling sees a horizontal swipe; idle(400) lets the menu finish moving.
        act.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 500, 0));
        act.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 500, 0));
        act.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 500, 0));
        idle(400);
    }

    static void fromWingMenu(MainActivity act, int id) {
        click(act, R.id.btnTopMenu);
        // Each item is reached through the top menu, and 300 ms lets the menu close before the
        // panel is checked.
        click(act, id);
        idle(300);
    }

    @Test
    public void wingMenu() throws Exception {
        MainActivity act = start(true);
        // A swipe from near the left edge opens the wing menu; the reverse swipe closes it.
        fling(act, 10, 400);
        assertTrue(shown(act, R.id.viewWingMenu));
        assertEquals("개미투자", text(act, R.id.tvProfileNickname));
        assertEquals("이용중인 상품이 없습니다.", text(act, R.id.tvPaymentDate));
        fling(act, 400, 10);
        assertFalse(shown(act, R.id.viewWingMenu));

        LocalDate today = LocalDate.now();
        // Dates are saved as yyyy-MM-dd here; the label shows the product name, the days left and
        // the saved range.
        AccountPref.Companion.saveUserProductInfo(app(), "P100", "프리미엄", today.toString(), today.plusDays(30).toString());
        // A local broadcast with action "MainActivity" and this command opens the wing menu from
        // outside the activity.
        LocalBroadcastManager.getInstance(act).sendBroadcast(new Intent("MainActivity").putExtra("command", "command_open_wingmenu"));
        idle(300);
        assertTrue(shown(act, R.id.viewWingMenu));
        assertEquals("프리미엄  이용권\n30일 남음 (" + today + " ~ " + today.plusDays(30) + ")", text(act, R.id.tvPaymentDate));
        // Tapping the space beside the menu closes it.
        click(act, R.id.wingMenuSpace);
        idle(300);
        assertFalse(shown(act, R.id.viewWingMenu));

        fromWingMenu(act, R.id.btnNotice);
        assertEquals("공지사항", text(act, R.id.tvSubContensTitle));
        fromWingMenu(act, R.id.btnSeeTerms);
        assertEquals("이용약관", text(act, R.id.tvSubContensTitle));
        fromWingMenu(act, R.id.btnSeePrivateTerm);
        assertEquals("개인정보처리방침", text(act, R.id.tvSubContensTitle));
        fromWingMenu(act, R.id.btnSettings);
        assertEquals("설정", text(act, R.id.tvSubContensTitle));
        assertFalse(shown(act, R.id.viewWingMenu));
    }

    @Test
    public void subContentsPanel() throws Exception {
        MainActivity act = start(false);
        fromWingMenu(act, R.id.btnNotice);
        assertTrue(shown(act, R.id.viewSubContents));
        RecordingWebView panel = web(act.findViewById(R.id.subContentsSocket));
        assertEquals(SITE + "/notice", panel.getLastLoadedUrl());
        // Choosing the same item while its panel is open closes the panel.
        fromWingMenu(act, R.id.btnNotice);
        assertFalse(shown(act, R.id.viewSubContents));
        // reopened more than 10 s after it was loaded: refreshed
        Object manager = field(act, "subContentsManager");
        Field time = manager.getClass().getDeclaredField("refreshTime");
        time.setAccessible(true);
        // Setting the load time 11 s into the past means the next opening passes the 10 s limit,
        // so the panel reloads once.
        time.setLong(manager, System.currentTimeMillis() - 11000);
        fromWingMenu(act, R.id.btnNotice);
        assertTrue(shown(act, R.id.viewSubContents));
        assertEquals(1, panel.getReloadInvocations());

        // about:blank stands for missing contents, so the panel shows a placeholder view as its
        // first child instead of a page.
        act.getMapSubContentsUrl().put("이용약관", "about:blank");
        fromWingMenu(act, R.id.btnSeeTerms);
        ViewGroup socket = act.findViewById(R.id.subContentsSocket);
        ViewGroup empty = (ViewGroup) socket.getChildAt(0);
        assertEquals("이용약관이 없습니다", ((TextView) empty.getChildAt(1)).getText().toString());
        assertTrue(empty.getVisibility() == View.VISIBLE && empty.getParent() == socket);

        // The back key closes the open panel.
        act.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle(300);
        assertFalse(shown(act, R.id.viewSubContents));
        fromWingMenu(act, R.id.btnNotice);   // real contents again: the placeholder is gone
        assertTrue(shown(act, R.id.viewSubContents));
        // The placeholder view object stays, but is hidden once real contents are shown.
        assertFalse(empty.getVisibility() == View.VISIBLE);
    }

    static Object field(Object o, String name) throws Exception {
        // getDeclaredField on the runtime class finds only fields declared by that class itself,
        // not inherited ones.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static ViewGroup row(MainActivity act, int socket, int i) {
        return (ViewGroup) ((ViewGroup) act.findViewById(socket)).getChildAt(i);
    }

    static Map<String, String> lastRegistration(String uid, int after) throws Exception {
        // Waits for a registration of uid after index after, then returns the last one in the
        // whole list for that uid; "ad" is "0" before consent and "1" after.
        waitFor(() -> Api.registrations.stream().skip(after).anyMatch(r -> uid.equals(r.get("uid"))));
        Map<String, String> last = null;
        for (Map<String, String> r : Api.registrations) if (uid.equals(r.get("uid"))) last = r;
        return last;
    }

    @Test
    public void settings() throws Exception {
        MainActivity act = start(false);
        String uid = AccountPref.Companion.getUID(act);
        assertEquals("0", lastRegistration(uid, 0).get("ad"));
        fromWingMenu(act, R.id.btnSettings);
        // Row 1 opens the system notification settings for this package on the test's SDK; row 2
        // switches the push dialog option off.
        row(act, R.id.llPushOptionSocket, 1).performClick();
        Intent notif = nextStarted(act);
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, notif.getAction());
        assertEquals(act.getPackageName(), notif.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        row(act, R.id.llPushOptionSocket, 2).performClick();
        assertFalse(OptionPref.Companion.getPushDialogEnable(act));
        // The version row shows the store version that startService sets.
        assertEquals("1.0.11", ((TextView) row(act, R.id.llInfoOptionSocket, 0).findViewById(R.id.tvSubtitle)).getText().toString());
        row(act, R.id.llInfoOptionSocket, 1).performClick();
        // Turning hardware acceleration off makes WebViews created later use a software layer, as
        // checked at the end of this part.
        assertFalse(OptionPref.Companion.getUseHardAccel(act));
        // consent changed: closing the panel registers push again
        int before = Api.registrations.size();
        row(act, R.id.llPushOptionSocket, 0).performClick();
        assertTrue(FCMManager.INSTANCE.getInstance().getPushAgree(act));
        // Closing the settings panel after the consent change sends a new registration with ad =
        // 1.
        act.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("1", lastRegistration(uid, before).get("ad"));
        fromWingMenu(act, R.id.btnNotice);
        assertEquals(View.LAYER_TYPE_SOFTWARE, findWebView(act.findViewById(R.id.subContentsSocket)).getLayerType());

        // below Android O: use-push switch and the push mode dialog
        MainActivity old = start(false);
        // SDK_INT is lowered only while the settings panel is built; the rows keep their
        // older-Android behavior after it is restored in finally.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
        try {
            fromWingMenu(old, R.id.btnSettings);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
        row(old, R.id.llPushOptionSocket, 1).performClick();
        assertFalse(OptionPref.Companion.getUsePush(old));
        row(old, R.id.llPushOptionSocket, 2).performClick();
        idle(0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        idle(0);
        assertEquals(2, OptionPref.Companion.getPushMode(old));
        assertEquals("진동", text(old, R.id.tvPushMode));
    }

    static ViewGroup lastPopup(MainActivity act) {
        ViewGroup socket = act.findViewById(R.id.popupSocket);
        // The newest popup is the last child; null when the socket is empty, which lets waitFor
        // poll on it.
        return socket.getChildCount() == 0 ? null : (ViewGroup) socket.getChildAt(socket.getChildCount() - 1);
    }

    static TextView popupButton(MainActivity act, int id) {
        return lastPopup(act) == null ? null : lastPopup(act).findViewById(id);
    }

    static void waitForImage(MainActivity act) throws Exception {
        waitFor(() -> {
            // Each poll moves the clock 20 ms so the image load can complete; a popup must exist,
            // or lastPopup returns null and this throws.
            idle(20);
            return ((ImageView) lastPopup(act).findViewById(R.id.popupImageView)).getDrawable() != null;
        });
    }

    @Test
    public void firstPushConsent() throws Exception {
        // Built without launch, so the first push consent popup still appears.
        MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> popupButton(act, R.id.btnPopupRight) != null);
        waitForImage(act);
        assertEquals("동의함", popupButton(act, R.id.btnPopupRight).getText().toString());
        popupButton(act, R.id.btnPopupRight).performClick();
        // Agreeing sets push consent, clears the first-consent flag and reveals the notice popup
        // under it.
        assertTrue(FCMManager.INSTANCE.getInstance().getPushAgree(act));
        assertFalse(AccountPref.Companion.getFirstAgreeOfPush(act));
        assertEquals("오늘 하루 보지 않기", popupButton(act, R.id.btnPopupLeft).getText().toString());

        AccountPref.Companion.setFirstAgreeOfPush(act, true);
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> popupButton(again, R.id.btnPopupLeft) != null);
        // With the flag set again, a new activity's consent popup offers "disagree" on the left,
        // which turns consent off and shows an explanatory dialog.
        assertEquals("동의안함", popupButton(again, R.id.btnPopupLeft).getText().toString());
        popupButton(again, R.id.btnPopupLeft).performClick();
        idle(0);
        assertFalse(FCMManager.INSTANCE.getInstance().getPushAgree(again));
        assertTrue(dialogText().startsWith("수신 동의 여부는"));
    }

    @Test
    public void noticeOnceADayThenEncourageLogin() throws Exception {
        MainActivity act = start(false);
        waitForImage(act);
        assertEquals("오늘 하루 보지 않기", popupButton(act, R.id.btnPopupLeft).getText().toString());
        // "Don't show today" closes the notice and reveals the login encouragement popup; its
        // button opens the free trial page and leaves no popup.
        popupButton(act, R.id.btnPopupLeft).performClick();
        assertEquals("체험하기", popupButton(act, R.id.btnPopupRight).getText().toString());
        popupButton(act, R.id.btnPopupRight).performClick();
        assertEquals(SITE + "/event/free7days", nextStarted(act).getDataString());
        assertEquals(null, lastPopup(act));

        MainActivity again = start(false);
        assertEquals("체험하기", popupButton(again, R.id.btnPopupRight).getText().toString());
        // A second start on the same day skips the notice, so only the encouragement popup is in
        // the socket.
        assertEquals(1, ((ViewGroup) again.findViewById(R.id.popupSocket)).getChildCount());
    }

    @Test
    public void trialOverPopupOnPremiumPageForFormerPremiumUser() throws Exception {
        // savePremiumLog records this install as a former premium user, which the trial-end popup
        // requires.
        AccountPref.Companion.savePremiumLog(app());
        MainActivity act = start(true);
        WebView main = findWebView(act.findViewById(R.id.flWebviewContainer));
        ViewGroup socket = act.findViewById(R.id.popupSocket);
        int popups = socket.getChildCount();
        mainWeb(act).getWebViewClient().onPageStarted(main, SITE + "/mts/premium/today", null);
        // The popup appears after a delay, so 2500 ms are idled before the children are counted.
        idle(2500);
        assertEquals(popups + 1, socket.getChildCount());
        waitForImage(act);
        assertEquals("서비스 연장하기", popupButton(act, R.id.btnPopupRight).getText().toString());
        popupButton(act, R.id.btnPopupRight).performClick();
        assertEquals(SITE + "/payment", nextStarted(act).getDataString());
        mainWeb(act).getWebViewClient().onPageStarted(main, SITE + "/mts/premium/today", null);
        idle(2500);
        // After its button is used, a second visit to the premium page adds no popup, so the count
        // is back to the original.
        assertEquals(popups, socket.getChildCount());
    }

    @Test
    public void orientationSetsBarHeights() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        Configuration land = new Configuration(c.get().getResources().getConfiguration());
        land.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // configurationChange recreates the activity, so c.get() is read again for the new
        // instance.
        c.configurationChange(land);
        assertEquals(px(R.dimen.bottomMenuHeight_L), c.get().findViewById(R.id.llBottomMenu).getLayoutParams().height);
        Configuration port = new Configuration(land);
        port.orientation = Configuration.ORIENTATION_PORTRAIT;
        c.configurationChange(port);
        assertEquals(px(R.dimen.bottomMenuHeight_P), c.get().findViewById(R.id.llBottomMenu).getLayoutParams().height);

        String longMsg = String.join("\n", Collections.nCopies(30, "line"));
        ActivityController<PopupActivity> p = Robolectric.buildActivity(PopupActivity.class,
                PopupActivity.Companion.createIntent(app(), false, "title", longMsg, "", "", "")).setup();
        // Layout of the message is posted, so 100 ms of idling comes before its height is read.
        idle(100);
        assertEquals(px(R.dimen.popupHeight_P), p.get().findViewById(R.id.scrollPopupMsg).getLayoutParams().height);
        p.get().onConfigurationChanged(land); // handled in place (manifest configChanges)
        idle(100);
        assertEquals(px(R.dimen.popupHeight_L), p.get().findViewById(R.id.scrollPopupMsg).getLayoutParams().height);
    }
}
