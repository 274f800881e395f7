/*
 * Robolectric tests of how MainActivity and LoginActivity log in and out against the local
 * StandInService that @Before starts. The flows covered are login through the login screen,
 * automatic login with a saved account, refused and unreachable logins with their five-step retry
 * snackbar, logout from the wing menu, and session expiry. Each test builds activities, drives
 * them by clicks and by idling the main looper, then checks AccountPref values, the main WebView's
 * recorded POST body, dialogs and snackbars. Tests that add products or take the service off the
 * network call stopService in finally, so the next startService comes back with its data reloaded.
 */
package kr.co.zalnevik.bigmoney.main;

import static kr.co.zalnevik.bigmoney.main.AppTestSupport.mainWeb;
import static kr.co.zalnevik.bigmoney.main.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import kr.co.zalnevik.bigmoney.main.pref.AccountPref;
import standin.Api;
import standin.StandInService;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * startService installs the host route every time but starts the service only when none is
     * running, so a test that stopped it gets a fresh one.
     */
    @Before
    public void service() throws Exception {
        AppTestSupport.startService();
    }

    // ---- helpers shared with PushTest ----

    /** Starts MainActivity and waits until its first login has finished. */
    static ActivityController<MainActivity> startMain() throws Exception {
        // setup() runs create, start and resume, and the login it starts finishes asynchronously.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        // All three conditions are needed because later assertions read the main WebView's
        // lastPostData, which only exists once that WebView has sent its first POST.
        waitFor(() -> c.get().isFinishedFirstLogin().get() && mainWeb(c.get()) != null && mainWeb(c.get()).lastPostUrl != null);
        return c;
    }

    /** Saves an account as a finished login would have left it. */
    static void savedAccount(String id, String password) throws Exception {
        // The password is encrypted with the IV and key that the service publishes as settings, so
        // the service can decrypt it on the automatic login; the third value is left empty, where
        // MainScreenTest.launch stores a user number.
        AccountPref.Companion.saveAccountInfo(RuntimeEnvironment.getApplication(), id, LoginActivity.Companion.encryptAES(password,
                StandInService.setting("SAVING_PASSWORD_IV"), StandInService.setting("AUTH_USER_SECRETKEY")), "");
    }

    /** Runs the main looper while moving its clock on. */
    static void advance(long millis) {
        // idleFor moves the looper clock as well, so tasks posted with a delay (for example 600
        // ms) run; a plain idle() would run only tasks that are already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static String dialogMessage() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Null when no dialog was ever shown or the newest one is dismissed, so
        // waitFor(dialogMessage() != null) waits for a dialog that is actually on screen.
        return d == null || !d.isShowing() ? null : ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    static void clickDialog(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        // Idling afterwards lets the button's click handlers and the dismissal run before the
        // caller asserts anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the POST body up to its first '&', e.g. "a=1&b=2" gives "a=1"; the body must contain
     * '&', or substring(0, -1) throws.
     */
    static String certUser(MainActivity act) {
        String data = mainWeb(act).lastPostData;
        // In these tests the username value is "||1||" plus the user number when a current product
        // is stored, "||-1||" plus the number when none is, and "||-1||" plus the install UID
        // after a logout.
        return data.substring(0, data.indexOf('&'));
    }

    /** Wing menu "로그인": the LoginActivity MainActivity starts for ACT_REQUEST_LOGIN. */
    static LoginActivity openLogin(MainActivity act) {
        act.findViewById(R.id.btnTopMenu).performClick();
        act.findViewById(R.id.btnRequestLogin).performClick();
        // Robolectric does not start the requested activity; it only records the intent, which is
        // read on the next line.
        shadowOf(Looper.getMainLooper()).idle();
        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(MainActivity.ACT_REQUEST_LOGIN, started.requestCode);
        // The test builds LoginActivity itself from that recorded intent, so getIntent() on it is
        // the same intent MainActivity sent.
        return Robolectric.buildActivity(LoginActivity.class, started.intent).setup().get();
    }

    /**
     * Callers assert on error texts and button state straight after this call without idling, so
     * validation must react to setText at once.
     */
    static void type(LoginActivity login, String id, String password) {
        ((EditText) login.findViewById(R.id.edtLoginId)).setText(id);
        ((EditText) login.findViewById(R.id.edtLoginPassword)).setText(password);
    }

    static String error(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The text view of the newest snackbar shown in act, or null. */
    static TextView snackbar(Activity act) {
        TextView[] last = {null};
        // The one-element array lets the recursive pre-order walk keep its latest match, so the
        // last matching view in tree order wins.
        find(act.getWindow().getDecorView(), last);
        return last[0];
    }

    private static void find(View v, TextView[] last) {
        // Only attached views count, so a snackbar that has already been dismissed and detached is
        // skipped.
        if (v.getId() == com.google.android.material.R.id.snackbar_text && v.isAttachedToWindow()) last[0] = (TextView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) find(((ViewGroup) v).getChildAt(i), last);
    }

    static void clickSnackbarAction(Activity act) {
        ((View) snackbar(act).getParent()).findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        // 300 ms lets the click handling and the snackbar's dismissal finish.
        advance(300);
    }

    // ---- J3 ----

    @Test
    public void loginScreenSavesAccountAndMainShowsProfile() throws Exception {
        standin.TestProducts.give("tester01", "P100", "프리미엄", "20240101", "20991231");
        standin.TestProducts.give("tester01", "X900", "기타", "20240101", "20991231");   // not allowed: must not wipe P100
        // try/finally makes the service reload its data even when an assertion fails, so the
        // products given here cannot reach later tests.
        try {
            loginThroughScreen();
        } finally {
            AppTestSupport.stopService();   // the next start reloads users.json without the products given here
        }
    }

    private void loginThroughScreen() throws Exception {
        ActivityController<MainActivity> main = startMain();
        MainActivity act = main.get();
        LoginActivity login = openLogin(act);
        // Pausing MainActivity as if LoginActivity covered it means the later resume() triggers
        // what MainActivity does on returning to the foreground.
        main.pause();
        // The intent is kept before LoginActivity finishes so that it can be passed to
        // receiveResult below.
        Intent intent = login.getIntent();
        type(login, "tester01", "pass1234");
        login.findViewById(R.id.btnRequestLogin).performClick();
        // The stored user id is the first sign that the login response was handled; the next 600
        // ms let the delayed finish run before isFinishing is checked.
        waitFor(() -> !AccountPref.Companion.getUserId(login).isEmpty());
        advance(600);
        assertTrue(login.isFinishing());
        assertEquals(MainActivity.ACT_RESULT_LOGIN_REFRESH, shadowOf(login).getResultCode());
        assertEquals("100001", AccountPref.Companion.getUserNumber(login));
        assertEquals("개미투자", AccountPref.Companion.getNickname(login));
        // Only P100 is stored, although X900 was given too.
        assertEquals("P100", AccountPref.Companion.getProductCode(login));
        assertEquals("pass1234", LoginActivity.Companion.decryptSavingPassword(AccountPref.Companion.getEncryptedPassword(login)));

        // The result is delivered and lastPostData cleared before resume, so the wait at the next
        // step sees only the POST made after the login, not the one made at startup.
        shadowOf(act).receiveResult(intent, MainActivity.ACT_RESULT_LOGIN_REFRESH, null);
        mainWeb(act).lastPostData = null;
        main.resume();
        waitFor(() -> mainWeb(act).lastPostData != null);
        assertEquals("username=bigmoney||1||100001", certUser(act));
        act.findViewById(R.id.btnTopMenu).performClick();
        assertEquals("개미투자", ((TextView) act.findViewById(R.id.tvProfileNickname)).getText().toString());
        assertTrue(((TextView) act.findViewById(R.id.tvPaymentDate)).getText().toString().startsWith("프리미엄  이용권"));
    }

    static String day(int fromToday) {
        // BASIC_ISO_DATE gives yyyyMMdd, so day(30) is the date 30 days after today in the form
        // the product dates use.
        return java.time.LocalDate.now().plusDays(fromToday).format(java.time.format.DateTimeFormatter.BASIC_ISO_DATE);
    }

    @Test
    public void anExpiredProductListedLaterKeepsTheCurrentOne() throws Exception {
        // The current product is given first and an expired one (ended 30 days ago) after it; the
        // stored code must remain P200.
        standin.TestProducts.give("tester01", "P200", "골드", "20240101", day(30));
        standin.TestProducts.give("tester01", "P100", "프리미엄", "20240101", day(-30));
        savedAccount("tester01", "pass1234");
        try {
            MainActivity act = startMain().get();
            assertEquals("P200", AccountPref.Companion.getProductCode(act));
            assertEquals("username=bigmoney||1||100001", certUser(act));
        } finally {
            AppTestSupport.stopService();
        }
    }

    @Test
    public void theLastDayOfAProductIsStillPremium() throws Exception {
        // The product ends today, i.e. day(0).
        standin.TestProducts.give("nonick02", "P200", "골드", "20240101", day(0));
        savedAccount("nonick02", "pass5678");
        try {
            MainActivity act = startMain().get();
            assertEquals("이용권의 기간이 오늘까지 입니다.", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
            assertEquals("username=bigmoney||1||100002", certUser(act));
            act.findViewById(R.id.btnTopMenu).performClick();
            // On its last day the product still counts as current and shows 0 days left.
            assertTrue(error(act, R.id.tvPaymentDate).startsWith("골드  이용권\n0일 남음"));
        } finally {
            AppTestSupport.stopService();
        }
    }

    @Test
    public void loginScreenRulesAndRefusals() throws Exception {
        MainActivity act = startMain().get();
        LoginActivity login = openLogin(act);
        View button = login.findViewById(R.id.btnRequestLogin);
        // An empty id only disables the button; no error text is shown for it.
        type(login, "", "pass1234");
        assertFalse(button.isEnabled());
        assertEquals("", error(login, R.id.tvLoginErrorMsg_id));
        type(login, "tester-01", "pass1234");
        assertEquals("영문과 숫자만 입력해 주세요.", error(login, R.id.tvLoginErrorMsg_id));
        assertFalse(button.isEnabled());
        // A 13-character id is rejected while the 8-character "tester01" is accepted; an
        // 18-character password is rejected likewise.
        type(login, "tester0123456", "pass1234");
        assertEquals("입력 가능한 길이를 넘었습니다.", error(login, R.id.tvLoginErrorMsg_id));
        type(login, "tester01", "pass12345678901234");
        assertEquals("비밀번호 길이를 넘었습니다.", error(login, R.id.tvLoginErrorMsg_pw));
        assertFalse(button.isEnabled());

        // A wrong password is answered by a dialog, and the button is enabled again so the user
        // can retry.
        type(login, "tester01", "wrong");
        button.performClick();
        waitFor(() -> dialogMessage() != null);
        assertEquals("아이디/비밀번호가 일치하지 않습니다.", dialogMessage());
        assertTrue(button.isEnabled());
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // A dormant account gets its own dialog; nothing is saved and LoginActivity stays open.
        type(login, "sleeper03", "pass9012");
        button.performClick();
        waitFor(() -> dialogMessage() != null);
        assertTrue(dialogMessage().startsWith("휴면회원 입니다."));
        assertEquals("", AccountPref.Companion.getUserId(login));
        assertFalse(login.isFinishing());

        int[] ids = {R.id.btnLoginRegister, R.id.btnLoginFindId, R.id.btnLoginFindPW};
        String[] urls = {"MEMBER_REGISTER_URL", "MEMBER_FIND_ID_URL", "MEMBER_FIND_PW_URL"};
        for (int i = 0; i < 3; i++) {
            login.findViewById(ids[i]).performClick();
            // getNextStartedActivity consumes one recorded intent for each click, so the order of
            // ids must match the order of the URL setting names.
            Intent browser = shadowOf(login).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertEquals(StandInService.setting(urls[i]), browser.getDataString());
        }
    }

    // ---- J4 ----

    @Test
    public void savedAccountLogsInByItselfOnStart() throws Exception {
        // With no product given, the automatic login posts "||-1||" and the wing menu shows that
        // no product is in use.
        savedAccount("tester01", "pass1234");
        MainActivity act = startMain().get();
        assertEquals("username=bigmoney||-1||100001", certUser(act));
        assertTrue(act.findViewById(R.id.btnHome).isEnabled());
        act.findViewById(R.id.btnTopMenu).performClick();
        assertEquals("개미투자", error(act, R.id.tvProfileNickname));
        assertEquals("이용중인 상품이 없습니다.", error(act, R.id.tvPaymentDate));
    }

    @Test
    public void unreachableServiceRetriesFiveTimesThenGivesUp() throws Exception {
        savedAccount("tester01", "pass1234");
        // The service is stopped before MainActivity starts, so every login attempt fails.
        AppTestSupport.stopService();
        org.robolectric.android.controller.ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity act = main.get();
        // Each failed attempt shows "(n/5)" with the error layout; clicking the snackbar action
        // tries again, and the fifth click brings the give-up message.
        for (int n = 1; n <= 5; n++) {
            String expected = "로그인을 다시 시도합니다. (" + n + "/5)";
            waitFor(() -> snackbar(act) != null && snackbar(act).getText().toString().equals(expected));
            if (n == 1) main.pause();   // paused before any page exists: the session url is just empty
            assertEquals(View.VISIBLE, act.findViewById(R.id.errorLayout).getVisibility());
            assertEquals("계정정보 확인 실패", error(act, R.id.tvError));
            clickSnackbarAction(act);
        }
        assertEquals("로그인에 실패했습니다. 잠시 후 다시 실행해 주세요.", snackbar(act).getText().toString());
        // Failing to reach the service does not log out: the saved user id is kept.
        assertEquals("tester01", AccountPref.Companion.getUserId(act));
        clickSnackbarAction(act);
        // The action of the give-up snackbar closes the app.
        assertTrue(act.isFinishing());
    }

    @Test
    public void aLoginThatSucceedsStartsTheFailureCountAgain() throws Exception {
        savedAccount("tester01", "pass1234");
        AppTestSupport.stopService();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity act = main.get();
        // The first failure is remembered so that the later wait can tell a new snackbar view from
        // it.
        waitFor(() -> snackbar(act) != null && snackbar(act).getText().toString().endsWith("(1/5)"));
        TextView first = snackbar(act);
        // With the service back, the retry succeeds, which resets the failure count.
        AppTestSupport.startService();
        clickSnackbarAction(act);
        waitFor(() -> act.isFinishedFirstLogin().get());
        AppTestSupport.stopService();
        // With the service down again, pause/resume starts another login; its first failure must
        // show (1/5), not (2/5).
        main.pause().resume();
        waitFor(() -> snackbar(act) != null && snackbar(act) != first);
        assertEquals("로그인을 다시 시도합니다. (1/5)", snackbar(act).getText().toString());
    }

    @Test
    public void refusedSavedLoginForcesLogout() throws Exception {
        // The saved password no longer matches, so the service refuses it and the app logs out by
        // itself.
        savedAccount("tester01", "changed99");
        MainActivity act = startMain().get();
        assertEquals("로그인 정보가 맞지 않아 로그아웃 되었습니다.", snackbar(act).getText().toString());
        assertEquals("", AccountPref.Companion.getUserId(act));
        assertEquals("username=bigmoney||-1||" + AccountPref.Companion.getUID(act), certUser(act));
    }

    // ---- J5 ----

    @Test
    public void wingMenuLogoutClearsAccountAndReRegistersPush() throws Exception {
        savedAccount("tester01", "pass1234");
        MainActivity act = startMain().get();
        // Waits for the push registration made at startup, so that the count taken next excludes
        // it.
        waitFor(() -> AppTestSupport.registration(act, 0) != null);
        int before = Api.registrations.size();
        act.findViewById(R.id.btnTopMenu).performClick();
        act.findViewById(R.id.btnLogout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("로그아웃 하시겠습니까?", dialogMessage());
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("", AccountPref.Companion.getUserId(act));
        assertEquals("", AccountPref.Companion.getEncryptedPassword(act));
        assertEquals("username=bigmoney||-1||" + AccountPref.Companion.getUID(act), certUser(act));
        // After logout the install registers for push again, and that new registration carries an
        // empty userid.
        waitFor(() -> AppTestSupport.registration(act, before) != null);
        assertEquals("", AppTestSupport.registration(act, before).get("userid"));
    }

    // ---- J16 ----

    @Test
    public void sessionTimerExpiresSessionAndLogsInAgain() throws Exception {
        savedAccount("tester01", "pass1234");
        MainActivity act = startMain().get();
        android.webkit.WebView web = AppTestSupport.findWebView(act.findViewById(R.id.flWebviewContainer));
        // Robolectric loads no pages, so the WebViewClient's onPageFinished is called by hand.
        shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl());   // a finished page starts the timer
        // sessionTimer is private and is read by reflection only to prove that the finished page
        // created a Timer.
        java.lang.reflect.Field timer = MainActivity.class.getDeclaredField("sessionTimer");
        timer.setAccessible(true);
        assertTrue(timer.get(act) instanceof java.util.Timer);

        mainWeb(act).lastPostData = null;
        // Running the task on its own thread and joining it avoids waiting 30 minutes;
        // advance(600) then runs the UI work the task posted to the main looper.
        Thread timerThread = new Thread(new SessionTimerTask(act), "Timer-0");   // what the Timer runs after 30 minutes
        timerThread.start();
        timerThread.join();
        advance(600);
        assertEquals("javascript:sessionClear()", shadowOf(web).getLastLoadedUrl());
        assertEquals("세션이 만료되었습니다. 다시 로그인합니다.", dialogMessage());
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // Confirming the expiry dialog logs in again, which posts a new cert request with the
        // saved user number.
        waitFor(() -> mainWeb(act).lastPostData != null);
        assertEquals("username=bigmoney||-1||100001", certUser(act));
    }
}
