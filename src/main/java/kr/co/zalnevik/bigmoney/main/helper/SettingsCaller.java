/*
 * Shows and wires up to three settings shortcuts on an activity's screen: a data saver exemption,
 * a battery optimization exemption and the general settings page. init looks up each section's
 * views by the resource ids it is given. A section whose views are found is made visible, and its
 * button opens the matching system settings screen. Each section that ends without a bound button
 * logs an error instead.
 */
package kr.co.zalnevik.bigmoney.main.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

public class SettingsCaller {
    static final String TAG = "SettingsCaller";

    /**
     * The class holds no state besides this instance, which getInstance creates on first use.
     */
    private static SettingsCaller instance;
    private SettingsCaller(){}

    public static SettingsCaller getInstance() {
        if(instance == null){
            instance = new SettingsCaller();
        }
        return instance;
    }

    /**
     * The ids are looked up in act's current content, so init must run after that layout is set;
     * otherwise findViewById returns null and each section only logs.
     */
    public void init(final Activity act
            , int dataSaverLayout, int dataSaverBtn
            , int batteryOptLayout, int batteryOptBtn
            , int batteryMngLayout, int batteryMngDesc, int batteryMngBtn) {

        String packageName = act.getPackageName();

        dataSaverSetting(act, packageName, dataSaverLayout, dataSaverBtn);
        batteryOptSetting(act, packageName, batteryOptLayout, batteryOptBtn);
        powerSavingSetting(act, packageName, batteryMngLayout, batteryMngDesc, batteryMngBtn);
    }

    private void dataSaverSetting(final Activity act, final String packageName, int layout, int button) {

        // v becomes true only once a click listener is bound, so the log below is reached for a
        // missing layout, for a missing button, or on releases below N (API 24), where the section
        // is skipped.
        boolean v = false;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            View dataSaverLL = act.findViewById(layout);

            if(dataSaverLL != null){
                dataSaverLL.setVisibility(View.VISIBLE);
                View dataSaverBtn = act.findViewById(button);
                if(dataSaverBtn != null){
                    dataSaverBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The data saver settings action exists from N on, and this listener
                            // is bound only inside the N check.
                            callDataSaverSettings(act, packageName);
                        }
                    });
                    v = true;
                }
            }

        }

        if(!v){
            Log.e(TAG, "데이터세이버 설정 버튼의 아이디 값이 유효하지 않음");
        }
    }

    private void batteryOptSetting(final Activity act, final String packageName, final int layout, int button){

        boolean v = false;
        // Gated at M (API 23), where battery optimization exemptions and
        // isIgnoringBatteryOptimizations first exist.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            View batteryOptLL = act.findViewById(layout);

            if(batteryOptLL != null){
                batteryOptLL.setVisibility(View.VISIBLE);
                View batteryOptBtn = act.findViewById(button);
                if(batteryOptBtn != null){
                    batteryOptBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            callBatteryOptSettings(act, packageName);
                        }
                    });
                    v = true;
                }
            }
        }

        if(!v){
            Log.e(TAG, "배터리최적화 설정 버튼의 아이디 값이 유효하지 않음");
        }
    }

    private void powerSavingSetting(final Activity act, String packageName, int layout, int desc, int button){
        boolean v = false;
        // Not gated by release, so this section can show on any version.
        View batteryMngLL = act.findViewById(layout);
        if(batteryMngLL != null){
            batteryMngLL.setVisibility(View.VISIBLE);

            TextView batteryMngDescTxt = act.findViewById(desc);
            if(batteryMngDescTxt != null){
                // From M on, the sections above may also be shown, so the text gains a leading
                // paragraph saying to use these steps only when those settings did not help.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                    batteryMngDescTxt.setText("*위의 설정을 체크해도 안될 시에만*\n\n"+
                            "설정에서 [배터리] 항목으로 이동하여 절전 대상에서 앱을 제외시켜주세요.\n" +
                            "혹은 절전모드를 해제 시켜 주세요.");
                }else{
                    batteryMngDescTxt.setText("설정에서 [배터리] 항목으로 이동하여 절전 대상에서 앱을 제외시켜주세요.\n" +
                            "혹은 절전모드를 해제 시켜 주세요.");
                }
                View batteryMngBtn = act.findViewById(button);
                // The button is looked up only when the description view exists; without that view
                // no listener is bound, even if the button is present.
                if(batteryMngBtn != null)
                {
                    batteryMngBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            callSettings(act);
                        }
                    });
                    v = true;
                }
            }
        }

        if(!v){
            Log.e(TAG, "절전모드 안내 버튼의 아이디 값이 유효하지 않음");
        }
    }

    private void callDataSaverSettings(Context context, String packageName){
        Intent intent = new Intent(Settings.ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS);
        intent.setData(Uri.parse("package:"+packageName));
        context.startActivity(intent);
    }

    private void callBatteryOptSettings(Context context, String packageName) {
        Intent intent = null;

        PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);

        // An app that is already exempt gets the system list of exemptions; otherwise the request
        // screen for this package opens, and that screen needs the package: URI.
        if (powerManager.isIgnoringBatteryOptimizations(packageName)) {
            intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        } else {
            intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + packageName));
        }

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private void callSettings(Context context){
        Intent intent = new Intent(Settings.ACTION_SETTINGS);
        context.startActivity(intent);
    }
}
