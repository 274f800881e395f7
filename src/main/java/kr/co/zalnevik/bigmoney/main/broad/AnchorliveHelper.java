/*
 * Opens the streaming library's viewer for a live or VOD broadcast, either as a separate screen or
 * embedded in a layout the caller supplies. Every path first packs the app name, the icon resource
 * and the broadcast parameters into a Bundle through ViewerInfo. The call... methods hand that
 * Bundle to ViewerActivity in an Intent. The create... methods parse it back into a ViewerInfo and
 * pass it to ALiveBroadManager with a newly inflated viewer layout, sending exceptions thrown
 * while starting to a toast and the caller's onError.
 */
package kr.co.zalnevik.bigmoney.main.broad;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Toast;

import kr.co.zalnevik.bigmoney.main.R;
import kr.co.zalnevik.libanchorlive.ALiveBroadManager;
import kr.co.zalnevik.libanchorlive.utility.SB_DLog;
import kr.co.zalnevik.libanchorlive.utility.ScreenMatrixContoller;
import kr.co.zalnevik.libanchorlive.viewer.ViewerActivity;
import kr.co.zalnevik.libanchorlive.viewer.ViewerCustomData;
import kr.co.zalnevik.libanchorlive.viewer.ViewerInfo;

public class AnchorliveHelper {
    static final String TAG = "AnchorliveHelper";

    /**
     * The login fields userId, userNick and authPassword reach the Bundle only on the live paths,
     * and align is stored as the int from align.Int().
     */
    public static void callLiveViewerActivity(Activity act, String roomId
            , String broadName
            , String userId, String userNick, String authPassword
            , boolean fitScreen
            , ScreenMatrixContoller.ALIGN align, int siteNo, String remoteCode, boolean dataAllow)
    {
        SB_DLog.debugD(TAG, "Call LiveViewer");

        Bundle info = ViewerInfo.createLiveInfo(act.getString(R.string.app_name), R.mipmap.icon, roomId, broadName
                , userId, userNick, authPassword
                , siteNo, remoteCode, dataAllow, fitScreen, align.Int());

        // The activity-launch paths pass true here, while the embedded create... paths pass false.
        ViewerInfo.putExtraOption(info, true);

        Intent intent = new Intent(act, ViewerActivity.class);
        intent.putExtras(info);
        act.startActivity(intent);
    }

    /**
     * VOD counterpart of callLiveViewerActivity, with no user id, nickname or password.
     */
    public static void callVodViewerActivity( Activity act, String roomId, String broadName
            , boolean fitScreen, ScreenMatrixContoller.ALIGN align, int siteNo, String remoteCode, boolean dataAllow
    )
    {
        Bundle info = ViewerInfo.createVodInfo(act.getString(R.string.app_name), R.mipmap.icon, roomId, broadName
                , siteNo, remoteCode, dataAllow, fitScreen, align.Int());

        ViewerInfo.putExtraOption(info, true);

        Intent intent = new Intent(act, ViewerActivity.class);
        intent.putExtras(info);
        act.startActivity(intent);
    }

    /**
     * onPrepare and onError go to startViewer, and onError is also run here when starting throws,
     * so the caller sees both failures through the same runnable.
     */
    public static void createLiveViewer(Activity act
            , ViewGroup layout, String roomId, String broadName
            , String userId, String userNick, String authPassword
            , boolean fitScreen
            , ScreenMatrixContoller.ALIGN align, int siteNo, String remoteCode, boolean dataAllow
            , Runnable onPrepare
            , Runnable onError)
    {
        // The password is logged as asterisks, so its value never reaches the log.
        SB_DLog.debugD(TAG, "createLiveViewer : \nbroadCode : " + roomId + "\ntitle : " + broadName
                        + "\nuserId : " + userId + "\nuserNick : " + userNick + "\nauthPassword : ****"
                        + "\nsiteNo : " + siteNo + "\nremoteCode : " + remoteCode + ""
        );
        Bundle info = ViewerInfo.createLiveInfo(act.getString(R.string.app_name), R.mipmap.icon
                , roomId, broadName
                , userId, userNick, authPassword
                , siteNo, remoteCode, dataAllow, fitScreen, align.Int());

        ViewerInfo.putExtraOption(info, false);

        // The Bundle is parsed straight back, so the embedded path reuses createLiveInfo's packing
        // instead of filling a ViewerInfo by hand; readExtraOption then reads in the false option
        // set above.
        ViewerInfo viewerInfo = ViewerInfo.readBundle(info);
        ViewerInfo.readExtraOption(viewerInfo, info);

        // Inflated with no parent, so it is not attached to any view yet; startViewer receives
        // both it and the host layout.
        ViewGroup liveViewerLayout = (ViewGroup)act.getLayoutInflater().inflate(R.layout.libanchor_live_viewer, null);

        try
        {
            // Custom data takes the parsed app name and icon, gets the prepare-to-on-air drawable,
            // and is registered before startViewer so it is in place when the viewer starts; the
            // VOD path sets none.
            ViewerCustomData customData = ViewerCustomData.createDefaultLiveViewerData(act, viewerInfo.appName, viewerInfo.resid_icon);
            customData.resid_drwPrepareToOnAir = R.drawable.prepare_to_onair;
            ALiveBroadManager.call().setViewerCustomData(customData);
            ALiveBroadManager.call().startViewer(act, layout, liveViewerLayout, viewerInfo, onPrepare, onError);
        }
        catch(Exception exception)
        {
            // Any exception from the calls above is printed, logged, shown as a short toast with
            // its message, and then reported through onError.
            exception.printStackTrace();
            SB_DLog.debugE(TAG, exception.getMessage());
            Toast.makeText(act, exception.getMessage(), Toast.LENGTH_SHORT).show();
            onError.run();
        }
    }

    public static void createVodViewer(Activity act
            , ViewGroup layout, String roomId, String broadName
            , boolean fitScreen
            , ScreenMatrixContoller.ALIGN align, int siteNo, String remoteCode, boolean dataAllow
            , Runnable onPrepare
            , Runnable onError)
    {
        SB_DLog.debugD(TAG, "createVodViewer");
        Bundle info = ViewerInfo.createVodInfo(act.getString(R.string.app_name), R.mipmap.icon
                , roomId, broadName,  siteNo, remoteCode, dataAllow, fitScreen, align.Int());
        ViewerInfo.putExtraOption(info, false);

        ViewerInfo viewerInfo = ViewerInfo.readBundle(info);
        ViewerInfo.readExtraOption(viewerInfo, info);

        ViewGroup vodViewerLayout = (ViewGroup)act.getLayoutInflater().inflate(R.layout.libanchor_vod_viewer, null);

        try
        {
            ALiveBroadManager.call().startViewer(act, layout, vodViewerLayout, viewerInfo, onPrepare, onError);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            SB_DLog.debugE(TAG, exception.getMessage());
            Toast.makeText(act, exception.getMessage(), Toast.LENGTH_SHORT).show();
            onError.run();
        }
    }
}
