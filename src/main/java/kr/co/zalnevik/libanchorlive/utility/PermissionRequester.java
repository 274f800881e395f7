/*
 * Walks an ordered list of Android runtime permissions one at a time, showing an explanatory
 * dialog before each request and reacting to the answer. startPermissionsRequest stores the
 * activity, callback and list on the shared singleton. requestPermissions then drops leading
 * entries already granted and either reports success to ALiveBroadManager or prompts for the first
 * ungranted entry. onRequestPermissionsResult removes a granted entry and resumes the walk, or
 * otherwise points the user to settings or reports a denial.
 */
package kr.co.zalnevik.libanchorlive.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.live.ui.PermissionListener;
import app.live.net.FinishOnClickListener;
import app.live.net.PermissionRequestClickListener;
import app.live.net.SettingsOnClickListener;

import java.util.List;
import java.util.Vector;

import kr.co.zalnevik.libanchorlive.ALiveBroadManager;

public class PermissionRequester {
    public interface PermissionCallback {
    }

    /**
     * Created on the first getInstance call; every caller shares its activity, callback and list.
     */
    static public PermissionRequester instance = null;
    public static PermissionRequester getInstance() {
        if(instance == null)
            instance = new PermissionRequester();

        return instance;
    }
    public Activity activity = null;
    public PermissionCallback callback = null;

    public static class PermissionData {
        public String message = "";
        public String permission = "";
        public String label = "";
        public int requestCode;

        public PermissionData (String message, String label, String permission, int requestCode) {
            this.message = message;
            this.permission = permission;
            this.label = label;
            this.requestCode = requestCode;
        }
    }

    public static PermissionData createPermissionData (String message, String label, String permission, int requestCode) {
        return new PermissionData(message, label, permission, requestCode);
    }

    /**
     * Returns an empty Vector, a synchronized List, for the caller to fill in the order the
     * permissions should be asked.
     */
    public static List<PermissionData> createPermissionDataList() {

        return new Vector<PermissionData>();
    }

    /**
     * Returns the first entry with the code, so with duplicate codes the later entries are never
     * found; returns null when nothing matches.
     */
    public static PermissionData findByRequestCode(List<PermissionData> list, int requestCode) {
        PermissionData res = null;
        for (PermissionData pd : list) {
            if(pd.requestCode == requestCode) {
                res = pd;
                break;
            }
        }
        return res;
    }
    public List<PermissionData> permissionList = null;


    public void startPermissionsRequest (Activity act, List<PermissionData> permissionDataList, PermissionCallback callback){
        activity = act;
        this.callback = callback;

        // Stored by reference, so granted entries are removed from the caller's own list.
        this.permissionList = permissionDataList;


        requestPermissions();
    }

    public final void requestPermissions() {
        PermissionData pd = null;
        // Granted entries are collected and removed after the loop, because removing from the list
        // while iterating over it would throw ConcurrentModificationException.
        List<PermissionData> removeList = new Vector<PermissionData>();
        // When the loop breaks, pd is the first ungranted entry. For example, [CAMERA granted,
        // RECORD_AUDIO denied, STORAGE denied] removes CAMERA and prompts for RECORD_AUDIO,
        // leaving STORAGE for later. An empty list skips the loop and leaves pd null.
        for(PermissionData pdTemp : permissionList) {
            pd = pdTemp;
            String permission = pd.permission;
            SB_DLog.debugD("PermissionRequester", "reqeustPermission : " + permission);
            int permissionState = ContextCompat.checkSelfPermission(this.activity, permission);
            if (permissionState == PackageManager.PERMISSION_GRANTED) { // 위험 권한에 대해 권한을 얻었는지 확인.(PERMISSION_GRANTED : 승인됨, PERMISSION_DENIED : 거절됨)
                SB_DLog.debugD("PermissionRequester", "Permission Already Granted : " + permission);
                removeList.add(pd);
                continue;
            }
            // 아직 승인되지 않은 첫 권한에서 멈춘다.
            break;
        }
        permissionList.removeAll(removeList);

        for ( PermissionData pdTemp : permissionList ) {
            SB_DLog.debugD("PermissionRequester", "remain list Permission : " + pdTemp.permission);
        }
        // An empty list means every permission is granted. callback must then be a
        // PermissionListener, or the cast throws.
        if(permissionList.isEmpty()) {
            // Also reached when the list was empty from the start. The manager is taken from the
            // listener and its dataAllow option is passed on; with a null callback nothing is
            // reported.
            if(callback != null) {
                ALiveBroadManager manager = ((PermissionListener)callback).manager;
                ALiveBroadManager.onPermissionsGranted(manager, this.activity, manager.options.dataAllow);
            }
        }
        else {
            // The dialog cannot be cancelled, so the user can go on only through the positive
            // button, whose listener receives this requester with the permission and request code.
            String message = pd.message;
            String permission = pd.permission;
            int requestCode = pd.requestCode;
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setCancelable(false);
            builder.setTitle("알림");
            builder.setMessage(message);

            builder.setPositiveButton("확인",
                    new PermissionRequestClickListener(this, permission, requestCode));

            builder.show();
        }

    }

    /**
     * Only the first permission and result are read, since each request asks for one permission.
     * requestCode must match an entry still in permissionList. An interrupted prompt gives no
     * result, and the permission is asked for again.
     */
    public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults){
        if (grantResults.length == 0) { requestPermissions(); return; }
        SB_DLog.debugD("PermissionRequester", "onRequestPermissionsResult : " + permissions[0] + " - reqCode: " + requestCode);


        String message = "";
        PermissionData pd = this.findByRequestCode(permissionList, requestCode);
        boolean isNextPermission = false;
        String permission = permissions[0];
        int grantResult = grantResults[0];
        String label = pd.label;
        if (grantResult == PackageManager.PERMISSION_GRANTED) {
            SB_DLog.debugD("PermissionRequester", "Permission Now Granted : " + permission);
            isNextPermission = true;
        }  else {
            SB_DLog.debugD("PermissionRequester", "Permission Now Denied : " + permission);
            // 해당 권한에 대해 다시 묻지 않기 체크 했는지 체크.
            boolean isShouldShowRequestPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(this.activity, permission);
            // A denial with no rationale to show means the system will not prompt again, so the
            // dialog offers SettingsOnClickListener with the entry's label, or
            // FinishOnClickListener.
            if (!isShouldShowRequestPermissionRationale) {
                // 다시 묻지 않기 체크하면서 거부한 경우
                SB_DLog.debugD("PermissionRequester", "Permission Always Denied : " + permission);
                message = "현재의 권한 거부 상태에서는 \n"
                        + "앱을 이용하실 수 없습니다.\n"
                        + "설정 - 권한 으로 이동하여 " + label + "항목의 스위치를 켜주세요";


                AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
                builder.setCancelable(false);
                builder.setTitle("알림");
                builder.setMessage(message);
                builder.setPositiveButton("설정",
                        new SettingsOnClickListener(this, label));

                builder.setNegativeButton("닫기",
                        new FinishOnClickListener(this));

                builder.show();
            }
            else { //한번 거절하기시작.
                // A first plain denial ends the walk here: the entry stays in the list, and
                // ALiveBroadManager is told through the listener's manager and activity.
                if(callback != null) {
                    PermissionListener imp = ((PermissionListener)callback);
                    ALiveBroadManager.onPermissionDenied(imp.manager, imp.activity);
                }
            }
        }
        // Only a grant moves the walk on. The entry is removed and requestPermissions runs again,
        // either prompting for the next ungranted entry or reporting that all are granted.
        if (isNextPermission) {
            permissionList.remove(pd);
            requestPermissions();
        }
    }



}
