/*
 * Tests the push pipeline under Robolectric: token registration after the first consent popup, the
 * notifications and popups SBFirebaseMessagingService raises, and how MainActivity and
 * PopupActivity act on the navi_data and navi_type extras. service() starts the local server
 * before each test. consent clicks a popup button and waits for a registration past the count
 * taken before the click. push feeds a fresh service a RemoteMessage whose etc1, etc2 and etc3
 * keys carry navigation data, type and landing url. Notifications and the started-activity queue
 * belong to the application and are shared across steps, so lastNotification and
 * getNextStartedActivity read whatever the preceding push produced.
 */
package kr.co.zalnevik.bigmoney.main;

import static kr.co.zalnevik.bigmoney.main.AccountTest.advance;
import static kr.co.zalnevik.bigmoney.main.AccountTest.dialogMessage;
import static kr.co.zalnevik.bigmoney.main.AccountTest.startMain;
import static kr.co.zalnevik.bigmoney.main.AppTestSupport.mainWeb;
import static kr.co.zalnevik.bigmoney.main.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kr.co.zalnevik.bigmoney.main.fcm.FCMManager;
import kr.co.zalnevik.bigmoney.main.fcm.FCMRegData;
import kr.co.zalnevik.bigmoney.main.fcm.HttpTask;
import kr.co.zalnevik.bigmoney.main.fcm.SBFirebaseMessagingService;
import kr.co.zalnevik.bigmoney.main.pref.AccountPref;
import kr.co.zalnevik.bigmoney.main.pref.OptionPref;
import kotlin.Unit;
import standin.Api;
import standin.StandInService;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    @Before
    public void service() throws Exception {
        AppTestSupport.startService();
    }

    /** Answers the first-push-consent popup of a guest start and waits for the registration it leads to. */
    static Map<String, String> consent(MainActivity act, boolean agree) throws Exception {
        // The count is taken before the click and passed to AppTestSupport.registration, so the
        // lookup only considers what this click caused.
        int before = Api.registrations.size();
        act.getFirstAgreePopup().getVPopup().findViewById(agree ? R.id.btnPopupRight : R.id.btnPopupLeft).performClick();
        waitFor(() -> AppTestSupport.registration(act, before) != null);
        return AppTestSupport.registration(act, before);
    }

    /**
     * Returns null when the FCM code saved no token; the declined-consent test relies on that.
     */
    static String savedToken(Context c) {
        return c.getSharedPreferences("FCMProcessor", Context.MODE_PRIVATE).getString("PREFKEY_TOKEN", null);
    }

    static SBFirebaseMessagingService push(String title, String message, String navi, String type, String landing) {
        SBFirebaseMessagingService service = Robolectric.setupService(SBFirebaseMessagingService.class);
        // Map.of throws on null values, so callers pass "" for unused fields, never null.
        service.onMessageReceived(new RemoteMessage(Map.of("title", title, "message", message, "etc1", navi, "etc2", type, "etc3", landing)));
        shadowOf(android.os.Looper.getMainLooper()).idle();   // local broadcasts arrive through the main looper
        return service;
    }

    static Notification lastNotification() {
        List<Notification> all = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // Takes the newest notification, which is the last in the list; it throws if nothing has
        // been posted.
        return all.get(all.size() - 1);
    }

    static Intent tapped(Notification n) {
        // contentIntent is a PendingIntent, and its shadow exposes the wrapped Intent that a tap
        // would deliver.
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    // ---- J11 ----

    @Test
    public void consentedStartRegistersPushTokenAndSavesIt() throws Exception {
        MainActivity act = startMain().get();
        Map<String, String> reg = consent(act, true);
        assertEquals(AccountPref.Companion.getUID(act), reg.get("uid"));
        assertEquals("", reg.get("userid"));
        assertEquals("android", reg.get("os"));
        // Agreeing sends ad "1"; the declined test expects "0".
        assertEquals("1", reg.get("ad"));
        assertTrue(reg.get("device").endsWith(",35,1.0.11"));
        // The token is saved after the registration reply, so it needs its own wait.
        waitFor(() -> savedToken(act) != null);
        assertEquals(reg.get("reg_id"), savedToken(act));
        NotificationManager nm = (NotificationManager) act.getSystemService(Context.NOTIFICATION_SERVICE);
        // The registration flow also creates channel "1011", which the pushes in the later tests
        // are posted on.
        assertEquals("서비스 알림", nm.getNotificationChannel("1011").getName().toString());
    }

    @Test
    public void declinedConsentRegistersWithoutSavingTokenAndMalformedIsRefused() throws Exception {
        MainActivity act = startMain().get();
        Map<String, String> reg = consent(act, false);
        assertEquals("0", reg.get("ad"));
        assertTrue(dialogMessage().startsWith("수신 동의 여부는"));
        // Gives any late token save time to happen before asserting that none did.
        advance(100);
        assertNull(savedToken(act));

        // Posts a truncated url-encoded JSON body straight to the registration url; the server
        // answers with a fail result and records nothing, so the count stays at before.
        int before = Api.registrations.size();
        String[] answer = {null};
        // The one-element array lets the Kotlin callback hand the reply body back to the test; the
        // 5000 is HttpTask's timeout argument.
        new HttpTask(StandInService.setting("REG_PUSH_URL"), 5000)
                .setFinished(a -> { answer[0] = a; return Unit.INSTANCE; })
                .execute("POST", "json=%7B%22uid%22%3A");
        waitFor(() -> answer[0] != null);
        assertTrue(answer[0], answer[0].contains("\"result\":\"fail\""));
        assertEquals(before, Api.registrations.size());
    }

    @Test
    public void unreadableReplyFailsAndRemovedTokenIsDeleted() throws Exception {
        MainActivity act = startMain().get();
        consent(act, true);
        String[] failure = {null};
        // Points the registration at the main page, so the reply is not the JSON the manager
        // parses and the failure callback must fire.
        FCMManager.INSTANCE.getInstance().initFCM(act, new FCMRegData(StandInService.setting("SERVER_DOMAIN") + "/mts/main",
                AccountPref.Companion.getUID(act), "", "", "test", true), m -> { failure[0] = m; return Unit.INSTANCE; }, () -> Unit.INSTANCE);
        waitFor(() -> failure[0] != null);   // a page, not the registration's JSON

        android.content.SharedPreferences iid = act.getSharedPreferences("firebase_instance_id", Context.MODE_PRIVATE);
        // Removing the token must delete the stored instance id, which shows as the "token" key
        // leaving the firebase_instance_id preferences.
        FCMManager.INSTANCE.getInstance().removeToken(act);
        waitFor(() -> !iid.contains("token"));   // the instance id is deleted
    }

    // ---- J12 ----

    @Test
    public void pushMessagePostsNotificationOpensPopupAndNewTokenIsSent() throws Exception {
        MainActivity act = startMain().get();
        consent(act, true);
        String longMessage = "오늘 장 마감 후 특별 방송이 있습니다. 꼭 확인해 보세요!";
        SBFirebaseMessagingService service = push("알림", longMessage, "event", "tab_navi", "");

        Notification n = lastNotification();
        assertEquals("1011", n.getChannelId());
        // The long message is posted as big text; the short message at 195 carries no
        // EXTRA_BIG_TEXT.
        assertEquals(longMessage, n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        Intent tap = tapped(n);
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("event", tap.getStringExtra("navi_data"));
        assertEquals("tab_navi", tap.getStringExtra("navi_type"));
        // With the push-popup option on, which is the state here, the service also starts
        // PopupActivity with the message as "msg".
        Intent popup = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PopupActivity.class.getName(), popup.getComponent().getClassName());
        assertEquals(longMessage, popup.getStringExtra("msg"));

        // Type "url" with a landing url makes the tap open PopupActivity with externalpage set,
        // not MainActivity.
        push("이벤트 페이지", "짧은 알림", "", "url", "http://127.0.0.1:18080/event");
        Intent urlTap = tapped(lastNotification());
        assertEquals(PopupActivity.class.getName(), urlTap.getComponent().getClassName());
        assertTrue(urlTap.getBooleanExtra("externalpage", false));
        assertNull(lastNotification().extras.getCharSequence(Notification.EXTRA_BIG_TEXT));
        OptionPref.Companion.setPushDialogEnable(act, false);   // push-popup option off: notification only
        // Clearing the queue makes the assertNull below prove that this push started nothing.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        push("조용히", "팝업 없이", "", "", "");
        assertEquals("팝업 없이", lastNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        int before = Api.registrations.size();
        // A new token is registered again; the wait scans only entries added after before.
        service.onNewToken("token-after-refresh");
        waitFor(() -> Api.registrations.stream().skip(before).anyMatch(r -> "token-after-refresh".equals(r.get("reg_id"))));
    }

    @Test
    public void eachNotificationOpensItsOwnPush() throws Exception {
        // Two pushes with different navi_data must give notifications whose taps keep their own
        // extras, so the second push must not overwrite the first.
        push("뉴스", "첫 소식", "/mts/news/111", "", "");
        Notification older = lastNotification();
        push("뉴스", "둘째 소식", "/mts/news/222", "", "");
        assertEquals("/mts/news/111", tapped(older).getStringExtra("navi_data"));
        assertEquals("/mts/news/222", tapped(lastNotification()).getStringExtra("navi_data"));
    }

    // ---- J13 ----

    @Test
    public void pushPopupShowsMessageRefreshesAndNavigates() throws Exception {
        // No MainActivity is started; the popup is built from the Intent the push alone produced.
        push("알림", "장 마감 방송", "event", "", "");
        Intent popupIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Builds the popup from the Intent the push started, so the labels checked below come from
        // that Intent's extras.
        PopupActivity popup = Robolectric.buildActivity(PopupActivity.class, popupIntent).setup().get();
        assertEquals("알림", text(popup, R.id.tvPopupTitle));
        assertEquals("장 마감 방송", text(popup, R.id.tvPopupMsg));
        assertEquals("닫기", text(popup, R.id.btnPopupRight));
        assertEquals("이동", text(popup, R.id.btnPopupLeft));

        push("새 알림", "다른 내용", "", "tab_navi", "");   // the service's local broadcast refreshes the open popup
        // The refreshed popup shows the new message, and its left button label follows the new
        // tab_navi type.
        assertEquals("다른 내용", text(popup, R.id.tvPopupMsg));
        assertEquals("앱 실행", text(popup, R.id.btnPopupLeft));

        List<Intent> broadcasts = new ArrayList<>();
        // Catches the "MainActivity" local broadcast that the popup's left button sends for a main
        // activity that is already running.
        LocalBroadcastManager.getInstance(popup).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) { broadcasts.add(i); }
        }, new IntentFilter("MainActivity"));
        push("알림", "장 마감 방송", "event", "", "");
        popup.findViewById(R.id.btnPopupLeft).performClick();
        // Runs the main-looper tasks the click posted before checking that the popup finished.
        advance(0);
        assertTrue(popup.isFinishing());
        Intent main = shadowOf(popup).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("event", main.getStringExtra("navi_data"));
        assertEquals("event", broadcasts.get(0).getStringExtra("navi_data"));

        // An Intent of type "url" loads the landing url into popupWebView, and its left button
        // hands that url to a browser through ACTION_VIEW.
        Intent urlIntent = PopupActivity.Companion.createIntent(popup, false, "이벤트", "", "", "url", "http://127.0.0.1:18080/event");
        PopupActivity urlPopup = Robolectric.buildActivity(PopupActivity.class, urlIntent).setup().get();
        assertEquals("http://127.0.0.1:18080/event", shadowOf((android.webkit.WebView) urlPopup.findViewById(R.id.popupWebView)).getLastLoadedUrl());
        assertEquals("열기", text(urlPopup, R.id.btnPopupLeft));
        urlPopup.findViewById(R.id.btnPopupLeft).performClick();
        Intent browser = shadowOf(urlPopup).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://127.0.0.1:18080/event", browser.getDataString());
    }

    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    // ---- J14 ----

    @Test
    public void notificationAndPopupIntentsNavigateMainActivity() throws Exception {
        ActivityController<MainActivity> c = startMain();
        MainActivity act = c.get();
        push("뉴스", "새 소식", "/mts/news/1", "", "");
        // A notification tap reaches a running MainActivity as a new Intent; after the 600 ms
        // delay it re-posts the login with the tap's navi_data as returnUrl.
        c.newIntent(tapped(lastNotification()));
        advance(600);
        assertTrue(mainWeb(act).lastPostData.endsWith("&returnUrl=/mts/news/1&codeGb=CODE_GB_PLACEHOLDER"));

        LocalBroadcastManager local = LocalBroadcastManager.getInstance(act);
        // Each tab_navi broadcast is checked after 1100 ms: "event" opens the sub-contents panel,
        // "payment" opens PAYMENT_URL outside the app, and "broad" shows the login-required dialog
        // to a guest.
        local.sendBroadcast(MainActivity.Companion.createBroadcastIntent("event", "tab_navi"));
        advance(1100);
        assertEquals(View.VISIBLE, act.findViewById(R.id.viewSubContents).getVisibility());
        assertEquals("이벤트", text(act, R.id.tvSubContensTitle));

        local.sendBroadcast(MainActivity.Companion.createBroadcastIntent("payment", "tab_navi"));
        advance(1100);
        assertEquals(StandInService.setting("PAYMENT_URL"), shadowOf(act).getNextStartedActivity().getDataString());

        local.sendBroadcast(MainActivity.Companion.createBroadcastIntent("broad", "tab_navi"));
        advance(1100);
        assertEquals("로그인이 필요한 서비스 입니다", dialogMessage());

        // A COMMAND extra, with no navi data, opens the wing menu.
        local.sendBroadcast(new Intent("MainActivity").putExtra(MainActivity.COMMAND, MainActivity.COMMAND_OPEN_WINGMENU));
        advance(300);
        assertEquals(View.VISIBLE, act.findViewById(R.id.viewWingMenu).getVisibility());
    }

    @Test
    public void aTabNavigationIsNotTheNextReturnAddress() throws Exception {
        ActivityController<MainActivity> c = startMain();
        MainActivity act = c.get();
        // Loading the market page sets the page that a later login should return to.
        AppTestSupport.findWebView(act.findViewById(R.id.flWebviewContainer)).loadUrl(StandInService.setting("SERVER_DOMAIN") + "/mts/market");   // the page the user is on
        push("결제", "결제 안내", "payment", "tab_navi", "");
        c.pause().newIntent(tapped(lastNotification())).resume();   // the tap's own resume is kept from logging in
        advance(1100);
        assertEquals(StandInService.setting("PAYMENT_URL"), shadowOf(act).getNextStartedActivity().getDataString());
        // Clearing the field lets the wait below detect the next post.
        mainWeb(act).lastPostData = null;
        c.pause().resume();   // back from the browser
        waitFor(() -> mainWeb(act).lastPostData != null);
        // Coming back from the browser re-posts with the market page as returnUrl, so the payment
        // tab jump is not kept as the return address.
        assertTrue(mainWeb(act).lastPostData, mainWeb(act).lastPostData.contains("&returnUrl=/mts/market&"));
    }

    @Test
    public void navigationBeforeFirstLoginIsHeldAndReplayed() throws Exception {
        // Navigation extras on the launch Intent are held until the first login ends: the start
        // page is posted first, and the held path is posted after 600 ms.
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("navi_data", "/mts/held").putExtra("navi_type", "");
        MainActivity act = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        waitFor(() -> act.isFinishedFirstLogin().get());
        assertTrue(mainWeb(act).lastPostData.contains("&returnUrl=/mts/main&"));   // the start page first
        advance(600);
        assertTrue(mainWeb(act).lastPostData.contains("&returnUrl=/mts/held&"));
    }
}
