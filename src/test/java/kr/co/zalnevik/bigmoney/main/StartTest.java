/*
 * Start-up tests of MainActivity against the local server. The first checks the guest
 * certification POST and the first-push-consent popup. The second checks that a newer store
 * version raises an update dialog whose quit button finishes the activity. The third checks that a
 * server that accepts connections but never answers does not block the start. @Before starts the
 * service for each test; the stalled test stops it first so that its own socket can take the same
 * port.
 */
package kr.co.zalnevik.bigmoney.main;

import static kr.co.zalnevik.bigmoney.main.AppTestSupport.mainWeb;
import static kr.co.zalnevik.bigmoney.main.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.ViewGroup;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import kr.co.zalnevik.bigmoney.main.pref.AccountPref;
import standin.StandInService;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void service() throws Exception {
        AppTestSupport.startService();
    }

    @Test
    public void guestStartEndsOnCertificationPage() throws Exception {
        MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
        // mainWeb is null until the web view exists, so both conditions are needed.
        waitFor(() -> mainWeb(act) != null && mainWeb(act).lastPostUrl != null);
        assertEquals("http://127.0.0.1:18080/cert/start", mainWeb(act).lastPostUrl);
        String uid = AccountPref.Companion.getUID(act);
        // The guest username embeds the UID saved in AccountPref, and the password is empty.
        assertEquals("username=bigmoney||-1||" + uid + "&password=&site=bigmoney&appGb=1&returnUrl=/mts/main&codeGb=CODE_GB_PLACEHOLDER",
                mainWeb(act).lastPostData);
        // the first-push-consent popup
        assertTrue(((ViewGroup) act.findViewById(R.id.popupSocket)).getChildCount() > 0);
        System.out.println("first screen: POST " + mainWeb(act).lastPostUrl + " [" + mainWeb(act).lastPostData
                + "], popup shown: first push consent, home tab enabled: " + act.findViewById(R.id.btnHome).isEnabled());
    }

    @Test
    public void newerStoreVersionAsksForUpdateAndQuitFinishes() throws Exception {
        // A store version above the app's own triggers the update dialog.
        StandInService.setStoreVersion("1.0.12");
        MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText().toString().contains("스토어 버전 : 1.0.12"));
        // The negative button is the quit choice, which must finish the activity.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(act::isFinishing);
    }

    @Test
    public void stalledStoreListingLetsTheStartGoOn() throws Exception {
        // Frees StandInService.PORT so that the stalled socket below can bind it.
        AppTestSupport.stopService();
        // takes connections and never answers
        try (java.net.ServerSocket stalled = new java.net.ServerSocket(StandInService.PORT, 50, java.net.InetAddress.getByName("127.0.0.1"))) {
            MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
            // isFetched still turns true with no reply; try-with-resources closes the socket once
            // the wait ends.
            waitFor(() -> act.isFetched().get());
        }
    }
}
