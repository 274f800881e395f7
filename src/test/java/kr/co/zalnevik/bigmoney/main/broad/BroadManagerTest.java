/*
 * Tests BroadManager, which shows the live schedule list inside a FrameLayout container added to
 * MainActivity and opens the embedded live viewer from a row. setUp waits until remote config
 * holds a schedule URL, then adds a hidden container to the activity's content view. Each test
 * builds a BroadManager on a URL and toggles it into that container. It reads the RecyclerView
 * rows by forcing a layout, and checks row texts, toasts and dialogs. Schedule reloads are held
 * back for 5 s, so the tests move the manager's stored load time back by 5001 ms to allow one. The
 * @After step sets the room back to off air, so the on-air state does not carry over between
 * tests.
 */
package kr.co.zalnevik.bigmoney.main.broad;

import static kr.co.zalnevik.bigmoney.main.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import kr.co.zalnevik.bigmoney.main.AppTestSupport;
import kr.co.zalnevik.bigmoney.main.FBRemoteConfig;
import kr.co.zalnevik.bigmoney.main.MainActivity;
import kr.co.zalnevik.bigmoney.main.R;
import kr.co.zalnevik.bigmoney.main.pref.AccountPref;
import kr.co.zalnevik.libanchorlive.ALiveBroadManager;
import standin.Api;

/** J21: the live schedule list in a container of MainActivity, and the embedded live viewer. */
@RunWith(RobolectricTestRunner.class)
public class BroadManagerTest {
    MainActivity act;
    FrameLayout container;

    @Before
    public void start() throws Exception {
        AppTestSupport.startService();
        act = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The schedule URL comes from remote config, which is filled in asynchronously;
        // BroadManager needs it before it can be built.
        waitFor(() -> !FBRemoteConfig.INSTANCE.getFbData().getLIVE_SCHEDULE_URL().isEmpty());
        container = new FrameLayout(act);
        // The container starts GONE; toggleBroadView switches it open and closed.
        container.setVisibility(View.GONE);
        ((ViewGroup) act.findViewById(android.R.id.content)).addView(container);
    }

    @After
    public void offAir() {
        Api.setOnAir("club1001", false);
    }

    @Test
    public void scheduleListOpensEmbeddedLiveViewer() throws Exception {
        // With the room marked on air, the first schedule row shows the on-air state, and clicking
        // it can open the viewer.
        Api.setOnAir("club1001", true);
        BroadManager broad = new BroadManager(FBRemoteConfig.INSTANCE.getFbData().getLIVE_SCHEDULE_URL());
        // true means the toggle opened the schedule view, which starts loading the schedule.
        assertTrue(broad.toggleBroadView(container, act));
        RecyclerView list = container.findViewById(R.id.listLiveSchedule);
        waitFor(() -> rows(list) == 2);
        View onAir = row(list, 0);
        assertEquals("아침 시황", text(onAir, R.id.tvTitle));
        assertEquals("김대표", text(onAir, R.id.tvNickname));
        assertEquals("무료 방송중", text(onAir, R.id.tvBroadState));
        assertEquals("2024년 03월 04일", text(onAir, R.id.tvDate));
        assertEquals("방송종료", text(row(list, 1), R.id.tvBroadState));

        // closed and opened again within 5 s: no second load
        View progress = container.findViewById(R.id.progressBroadList);
        // false means the toggle closed the view. Reopening within the 5 s window does not load
        // again, so the progress bar stays INVISIBLE.
        assertFalse(broad.toggleBroadView(container, act));
        assertTrue(broad.toggleBroadView(container, act));
        assertEquals(View.INVISIBLE, progress.getVisibility());

        row(list, 1).performClick();
        // A row whose broadcast has ended only shows a toast and opens nothing.
        assertEquals("방송종료 상태인 방송입니다", ShadowToast.getTextOfLatestToast());

        // no nickname: asks for one, then opens the wing menu
        AccountPref.Companion.setNickname(act, "");
        row(list, 0).performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("닉네임을 먼저 설정 해 주세요", ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        // The dialog's positive button leads to the wing menu, where the nickname is set.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> act.findViewById(R.id.viewWingMenu).getVisibility() == View.VISIBLE);

        AccountPref.Companion.setNickname(act, "시청자");
        row(list, 0).performClick();
        // With a nickname set, clicking the on-air row embeds the live viewer in the container.
        assertTrue(broad.isBroadOn());
        assertNotNull(container.findViewById(R.id.flLiveRootView));

        // the viewer ends while the schedule has gone empty (5 s later): reload shows the empty row
        List<JSONObject> rooms = new ArrayList<>(Api.rooms);
        Api.rooms.clear();
        try {
            // Moving the stored load time 5001 ms into the past makes more than 5 s seem to have
            // passed, so the next reload is allowed.
            broad.setCountTimeForLoadSchedule(broad.getCountTimeForLoadSchedule() - 5001);
            ALiveBroadManager.call().exitViewer(act);
            assertEquals("방송 종료 됨", ShadowToast.getTextOfLatestToast());
            assertFalse(broad.isBroadOn());
            assertNull(container.findViewById(R.id.flLiveRootView));
            // An empty schedule is shown as one row held by an EmptyViewHolder.
            waitFor(() -> rows(list) == 1 && list.findViewHolderForAdapterPosition(0) instanceof EmptyViewHolder);
            assertEquals("진행중인 방송이 없습니다", ((TextView) row(list, 0)).getText().toString());
        } finally {
            Api.rooms.addAll(rooms);
        }

        // pull to refresh (5 s later) reloads
        broad.setCountTimeForLoadSchedule(broad.getCountTimeForLoadSchedule() - 5001);
        refresh(container.findViewById(R.id.swipeRefreshBroadList));
        waitFor(() -> rows(list) == 2);
    }

    @Test
    public void failedLoadShowsAlertAndHidesProgress() throws Exception {
        // The load from this URL fails, which shows an alert with the failure string and hides the
        // progress bar again.
        BroadManager broad = new BroadManager("http://127.0.0.1:18080/api/live/none");
        broad.toggleBroadView(container, act);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(act.getString(R.string.failed_load_schcedule),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertEquals(View.INVISIBLE, container.findViewById(R.id.progressBroadList).getVisibility());
    }

    /** Lays the list out and counts the rows it shows. */
    static int rows(RecyclerView list) {
        // RecyclerView creates row views only during layout. Measuring at an exact 1080×1920 and
        // laying out makes the child count equal the visible rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.getChildCount();
    }

    static View row(RecyclerView list, int position) {
        // A layout pass first, so that the view holder for the position exists.
        rows(list);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** What a pull gesture does when released: the layout calls its refresh listener. */
    static void refresh(SwipeRefreshLayout swipe) throws Exception {
        // mListener is a private field of SwipeRefreshLayout. Reading it by reflection lets the
        // test call onRefresh without a gesture.
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(swipe)).onRefresh();
    }
}
