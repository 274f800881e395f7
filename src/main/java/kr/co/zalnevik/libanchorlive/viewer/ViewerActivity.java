/*
 * Hosts the live or VOD viewer screen and hands almost all work to the ALiveBroadManager
 * singleton. onCreate sets window flags, reads the launch extras into a ViewerInfo, inflates the
 * live layout for type LIVE and the VOD layout for anything else, then starts the viewer inside
 * the root frame. Missing extras or a failed start show a toast and end the task. Lifecycle,
 * configuration and back-key events go to the same manager, and permission results go to the
 * PermissionRequester singleton.
 */
package kr.co.zalnevik.libanchorlive.viewer;

import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import app.vod.viewer.FinishViewerRunnable;
import app.vod.viewer.NoOpRunnable;

import kr.co.zalnevik.libanchorlive.ALiveBroadManager;
import kr.co.zalnevik.libanchorlive.R;
import kr.co.zalnevik.libanchorlive.utility.PermissionRequester;
import kr.co.zalnevik.libanchorlive.utility.SB_DLog;

public class ViewerActivity extends AppCompatActivity {

    /**
     * Static handle that checkDuplicateExecution tests at start-up and onDestroy clears.
     */
    public static ViewerActivity msActivity = null;

    /**
     * Finishes this instance whenever the static handle is already non-null.
     */
    public void checkDuplicateExecution() {

        if( msActivity != null ) {

            finishViewer();
        }
    }

    /**
     * finishAndRemoveTask also removes the task from the recent-apps list, not just this activity.
     */
    public void finishViewer(){

        finishAndRemoveTask();
    }

    /**
     * super is not called, so leaving the screen is left entirely to exitViewer.
     */
    @Override
    public void onBackPressed() {

        ALiveBroadManager.call().exitViewer(this);

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
        ALiveBroadManager.call().onConfigurationChanged(newConfig);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Window features must be requested before any content is added, so this comes before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        super.onCreate(savedInstanceState);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        boolean isDebuggable = SB_DLog.checkDebuggable(this);

        // On non-debuggable builds, FLAG_SECURE blocks screenshots and keeps the window out of
        // screen recordings.
        if( !isDebuggable ) {

            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }

        setTitleTint();

        // Clears every notification this app has posted, each time the viewer opens.
        NotificationManager notifManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        if(notifManager != null) {
            notifManager.cancelAll();
        }

        // enable hardware acceleration for the window
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        // duplicate run
        checkDuplicateExecution();

        setContentView(R.layout.activity_viewer);

        Bundle bundle = getIntent().getExtras();
        if ( bundle == null ) {

            SB_DLog.debugE("ViewerActivity", "bundle data is null. shutdown Activity");
            Toast.makeText(ViewerActivity.this, "bundle data is null. shutdown Activity", Toast.LENGTH_SHORT).show();
            finishViewer();

        } else {

            ViewGroup flRootView = findViewById(R.id.flViewerRootView);

            // readBundle fills a default for each missing key, and the auto-hide option has to be
            // read in a separate call.
            ViewerInfo viewerInfo = ViewerInfo.readBundle(bundle);
            ViewerInfo.readExtraOption(viewerInfo, bundle);

            ViewGroup layoutContentView = null;

            // A missing TYPE reads back as "none", which also takes the VOD branch.
            if(viewerInfo.type.contentEquals(ViewerInfo.LIVE)) { // Live

                layoutContentView = (ViewGroup) getLayoutInflater().inflate(R.layout.libanchor_live_viewer, null);

            } else { // Vod

                layoutContentView = (ViewGroup) getLayoutInflater().inflate(R.layout.libanchor_vod_viewer,null);

            }

            // Any exception from startViewer ends the screen after showing its message.
            try {

                ALiveBroadManager.call().startViewer(

                        this,
                        flRootView,
                        layoutContentView,
                        viewerInfo,
                        new NoOpRunnable(ViewerActivity.this),
                        new FinishViewerRunnable(ViewerActivity.this)

                );

            } catch (Exception e) {

                e.printStackTrace();

                SB_DLog.debugE("ViewerActivity", e.getMessage());
                Toast.makeText(ViewerActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                finishViewer();

            }

        }
    }

    @Override
    public void onDestroy() {

        // The manager is torn down before the static handle is cleared and super runs.
        ALiveBroadManager.call().onDestroy();
        msActivity = null;
        super.onDestroy();

    }

    @Override
    public void onPause() {

        super.onPause();
        ALiveBroadManager.call().onPause();

    }

    /**
     * super is not called, and the singleton requester receives every result unfiltered.
     */
    @Override
    public  void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionRequester requester = PermissionRequester.getInstance();
        requester.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {

        super.onResume();
        ALiveBroadManager.call().onResume();

    }

    public void setTitleTint() {
        // setStatusBarColor exists from Lollipop on. It only takes effect when
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is set and the translucent-status flag is cleared.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, android.R.color.black));
        }
    }

    /**
     * Returning false keeps the options menu from ever being shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return false;
    }

}
