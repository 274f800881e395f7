/*
 * Drives each troubleshooting button of ProblemSolvingActivity and checks which system settings
 * Intent it starts. The press helper asserts that the button's row is visible, clicks it, and
 * reads the next started Intent. One test covers both branches of the battery button: before and
 * after the shadow PowerManager reports the app as exempt from battery optimizations.
 */
package kr.co.zalnevik.bigmoney.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProblemSolvingTest {
    /**
     * Visibility is checked on the parent, so a hidden row fails here instead of the click quietly
     * doing nothing; the result is null if the click started nothing.
     */
    static Intent press(ProblemSolvingActivity act, int id) {
        assertEquals(View.VISIBLE, ((View) act.findViewById(id).getParent()).getVisibility());
        act.findViewById(id).performClick();
        return shadowOf(act).getNextStartedActivity();
    }

    @Test
    public void eachButtonOpensItsSystemScreen() {
        ProblemSolvingActivity act = Robolectric.buildActivity(ProblemSolvingActivity.class).setup().get();
        Intent dataSaver = press(act, R.id.btnDataSaver);
        assertEquals(Settings.ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS, dataSaver.getAction());
        assertEquals("package:kr.co.zalnevik.bigmoney.main", dataSaver.getDataString());
        Intent battery = press(act, R.id.btnBatteryOpt);
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
        assertEquals("package:kr.co.zalnevik.bigmoney.main", battery.getDataString());
        // Marking the package as exempt makes the same button open the general optimization list
        // instead of the per-app request.
        shadowOf(act.getSystemService(android.os.PowerManager.class)).setIgnoringBatteryOptimizations("kr.co.zalnevik.bigmoney.main", true);
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, press(act, R.id.btnBatteryOpt).getAction());
        assertEquals(Settings.ACTION_SETTINGS, press(act, R.id.btnSettings).getAction());
        assertTrue(((TextView) act.findViewById(R.id.tvSettings)).getText().toString().contains("[배터리]"));
    }
}
