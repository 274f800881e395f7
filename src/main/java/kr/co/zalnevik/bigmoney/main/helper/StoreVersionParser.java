/*
 * Compares the installed versionName with the version listed on the Play Store page, and offers an
 * update when the store's is newer. startVersionCheck shows a non-cancelable progress dialog and
 * starts an AsyncTask that scrapes the page with Jsoup. The result comes back through the Event
 * callback in onPostExecute, where the two versions are compared part by part. A newer store
 * version leads to a two-button dialog; every other outcome, including a failed lookup, runs
 * callBack.
 */
package kr.co.zalnevik.bigmoney.main.helper;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.Locale;
import java.util.regex.Pattern;

import kr.co.zalnevik.bigmoney.main.webview.AlertDialogHelper;
import kr.co.zalnevik.bigmoney.main.webview.SB_DLog;

import org.jsoup.Jsoup;
import org.jsoup.select.Elements;

public class StoreVersionParser {
    static final String TAG = "StoreVersionParser";

    /**
     * msg is null when the request failed or no element was found.
     */
    public interface Event {
        void result(String msg);
    }

    /**
     * While the update dialog is shown, callBack is not run, and only the runnable of the button
     * pressed is; in every other case callBack runs. Each runnable may be null.
     */
    public static void startVersionCheck(final Activity act, final Runnable confirmUpdate, final Runnable cancelGiveup, final Runnable callBack){
        ProgressDialog progressDialog = new ProgressDialog(act);
        progressDialog.setMessage("버전 체크 중...");
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();
        final String packageName = act.getPackageName();
        StoreVersionParser.getStoreVersion(packageName, new Event() {
            @Override
            public void result(String msg) {
                try{
                    // Dismissal errors are caught so they cannot stop the version handling and
                    // callbacks below.
                    progressDialog.dismiss();
                }catch(Exception e){
                    e.printStackTrace();
                }

                if(msg != null){
                    try {
                        // 시작시 : 앱 구글 버전 체크
                        String currentVersion = act.getPackageManager().getPackageInfo(act.getPackageName(), PackageManager.GET_META_DATA).versionName;

                        SB_DLog.e(TAG, "\n===Version===\n--- current : "+currentVersion+"\n--- store : "+msg);
                        // An exact string match skips the numeric comparison. When the strings
                        // differ, checkNeedUpdate still decides, so a store version of 1.0 against
                        // an installed 1.1 falls through to callBack.
                        if(!currentVersion.contentEquals(msg)){
                            // 버전이 다를 시에만 업데이트 필요여부 판단
                            if(checkNeedUpdate(currentVersion, msg)) {
                                AlertDialogHelper.openAlertTwoButton(act
                                        , "최신 버전으로 업데이트가 가능합니다.\n\n"
                                                +"앱 버전 : "+currentVersion
                                                +"\n스토어 버전 : " + msg
                                        , false
                                        , "업데이트"
                                        , new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // confirmUpdate runs before the activity is finished
                                                // and the store is opened.
                                                if(confirmUpdate != null)
                                                    confirmUpdate.run();
                                                act.finish();
                                                try {
                                                    // The market: URI targets a store app; if no app
                                                    // handles it, startActivity throws
                                                    // ActivityNotFoundException and the store web page
                                                    // opens instead.
                                                    act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                                                } catch (ActivityNotFoundException anfe) {
                                                    act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                                                }
                                            }
                                        }
                                        , "종료", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                if(cancelGiveup != null)
                                                    cancelGiveup.run();
                                            }
                                        });
                                // Returning here keeps callBack from running while the update
                                // dialog is up.
                                return;
                            }
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }

                // Reached for a null store version, for equal or older versions, and when the
                // package info is not found.
                if(callBack != null) callBack.run();
            }
        });
    }

    private static void getStoreVersion(String packageName, final Event callback) {
        new getStoreHtmlVersion(packageName, callback).execute();
    }

    /**
     * thisVersion is the installed version and storeVersion is the store version. The method
     * returns true only when the store is newer. Examples: 1.2.3 against 1.3.0 gives true at index
     * 1, and 2.0 against 1.9.9 gives false at index 0.
     */
    private static boolean checkNeedUpdate(String thisVersion, String storeVersion) {
        int [] thisVersionArr = StoreVersionParser.stringVersionToIntVersion(thisVersion);
        int [] storeVersionArr = StoreVersionParser.stringVersionToIntVersion(storeVersion);

        int thisVersionLength = thisVersionArr.length;
        int storeVersionLength = storeVersionArr.length;

        // Only the shared leading parts are compared. For example, installed 1.2 against store
        // 1.2.0 ties on both parts, then 3 minus 2 is above zero, so an update is reported.
        int versionLen = Math.min(thisVersionLength, storeVersionLength);

        int lastboundary = versionLen;

        for(int index=0; index<lastboundary; ++index) {
            int thisNumber = thisVersionArr[index];
            int storeNumber = storeVersionArr[index];

            if(thisNumber < storeNumber) {
                return true;
            }

            if(thisNumber > storeNumber) {
                return false;
            }
        }


        // 3.4.0.7일 때 3.4.0이 무조건 작음 (0포함 경우 제외)
        return storeVersionLength - versionLen > 0;
    }

    /**
     * Splits on literal dots and parses each part in base 10. If any part fails, every entry
     * becomes zero: "1.2b" gives [0, 0], which compares as older than 1.0.0.
     */
    private static int[] stringVersionToIntVersion(String str) {
        String [] stringVersion = str.split("[.]");

        int [] intVersion = new int[stringVersion.length];

        try {
            for(int i=0; i<intVersion.length; ++i) {
                intVersion[i] = Integer.valueOf(stringVersion[i], 10);
            }
        } catch (Exception e) {
            e.printStackTrace();

            for(int i=0; i<intVersion.length; ++i) {
                intVersion[i] = 0;
            }

            SB_DLog.e(TAG, "version parsing error !! : "+ str);
        }

        return intVersion;
    }

    /**
     * Fetches the page off the UI thread and hands the result to event in onPostExecute;
     * startTime, set in onPreExecute, measures how long the lookup took.
     */
    private static class getStoreHtmlVersion extends AsyncTask<Void, Void, String> {
        private String packageName;
        private Event event;
        private long startTime;

        getStoreHtmlVersion(String packageName, Event callback) {
            this.packageName = packageName;
            this.event = callback;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            startTime = System.nanoTime();
        }

        @Override
        protected String doInBackground(Void... voids) {
            String newestVersion = null;
            try {
                // hl=en fixes the listing language. maxBodySize(0) lifts the body size limit, and
                // the timeout is 5000 ms, as for the app's other requests.
                Elements version = Jsoup.connect("https://play.google.com/store/apps/details?id=" + packageName + "&hl=en").maxBodySize(0).timeout(5000).get().select(".htlgb");
                // Checks at most the first 7 matching elements for a version such as "1.0.11". If
                // nothing matches, the last element's text is returned. null is returned only when
                // nothing was found or the request failed.
                for (int i = 0; i < 7 && i < version.size(); i++) {
                    newestVersion = version.get(i).text();
                    if(Pattern.matches("^[0-9]+\\.[0-9]+\\.[0-9]+$", newestVersion)){
                        return newestVersion;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // After an IOException newestVersion is still null, because the request fails before
            // any element is read.
            return newestVersion;
        }

        @Override
        protected void onPostExecute(String newestVersion) {
            // 버전 체크가 최소 0.5초는 걸리도록 남은 시간만큼 기다림
            long endTime = System.nanoTime();
            // Nanoseconds divided by 1,000,000 give milliseconds. A 320 ms lookup sleeps 180 ms
            // here, and one of 500 ms or more does not sleep.
            long result = (endTime - startTime)/1000000L;
            if(result < 500) ThreadSafer.sleep(500 - result);
            SB_DLog.d(TAG, String.format(Locale.KOREAN, "version waiting time : %s\nversion check time : %s\nfinal sleep time : %s", 500L, result, 500 - result));

            event.result(newestVersion);
            super.onPostExecute(newestVersion);
        }
    }


}
