package kr.co.zalnevik.bigmoney.main.webview;

import android.content.Context;

/**
 * The app's log calls (e/d/w), handed to the library's logger, which holds the debuggable flag.
 */
public class SB_DLog {
    public static boolean checkDebuggable(Context context) {
        return kr.co.zalnevik.libanchorlive.utility.SB_DLog.checkDebuggable(context);
    }

    public static void e(String tag, String msg) {
        kr.co.zalnevik.libanchorlive.utility.SB_DLog.debugE(tag, msg);
    }

    public static void d(String tag, String msg) {
        kr.co.zalnevik.libanchorlive.utility.SB_DLog.debugD(tag, msg);
    }

    public static void w(String tag, String msg) {
        kr.co.zalnevik.libanchorlive.utility.SB_DLog.debugW(tag, msg);
    }
}
