package kr.co.zalnevik.libanchorlive.utility;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * enabled starts true, so debug and secret logs print until useDebugLog is called.
 */
public class SB_DLog {
	public static boolean debuggable = false;
	public static boolean enabled = true;

	/** 디버깅 모드 판단, debug apk만 로그 표시되도록*/
	public static boolean checkDebuggable(Context cx)
	{
		PackageManager manager = cx.getPackageManager();
		try {
			ApplicationInfo info = manager.getApplicationInfo(cx.getPackageName(), 0);
			debuggable = (0 != (info.flags & ApplicationInfo.FLAG_DEBUGGABLE));
		} catch (PackageManager.NameNotFoundException e) {
			debuggable = false;
		}

		return debuggable;
	}

	/** D.M(Debugging Mode) 상태 설정, Debug 상태일 때, 정상적으로 설정, Release 상태일 때 무조건 OFF*/
	public static void useDebugLog(boolean enabled)
	{
		// Call checkDebuggable first. debuggable defaults to false, and until then this always
		// turns logging off.
		if(debuggable)
			SB_DLog.enabled = enabled;
		else
			SB_DLog.enabled = false;
	}

	/** 로그표시용 메세지 빌드*/
	public static String buildLogMsg(String message) {
		// The first frame below buildLogMsg outside the SB_DLog wrappers (this one's, or the app's
		// that hands on to it) is the code that logged; the stack walk itself takes one frame on
		// the JVM, two on ART.
		StackTraceElement[] stack = Thread.currentThread().getStackTrace();
		int i = 0;
		while (!stack[i].getMethodName().equals("buildLogMsg")) i++;
		do i++; while (stack[i].getClassName().endsWith(".SB_DLog"));
		StackTraceElement ste = stack[i];
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		sb.append(ste.getFileName().replace(".java", ""));
		sb.append("::");
		sb.append(ste.getMethodName());
		sb.append("]");
		sb.append(message);
		return sb.toString();
	}


	public final static void debugV(String tag, String msg) {
		if (enabled) Log.v(tag, buildLogMsg(msg));
	}

	public final static void debugD(String tag, String msg) {
		if (enabled) Log.d(tag, buildLogMsg(msg));
	}

	public final static void debugI(String tag, String msg) {
		if (enabled) Log.i(tag, buildLogMsg(msg));
	}

	public final static void debugW(String tag, String msg) {
		if (enabled) Log.w(tag, buildLogMsg(msg));
	}

	public final static void debugE(String tag, String msg) {
		if (enabled) Log.e(tag, buildLogMsg(msg));
	}


	//-------------------------------------------------------보안 정책에 의해 보이지 않았으면 하는 로그-----------------


	/** Sensitive : 암호, 이메일 등을 printStack 하지 않음*/
	public final static void secretV(String tag, String msg) { if (enabled) Log.v(tag, buildLogMsg(msg)); }

	/** Sensitive : 암호, 이메일 등을 printStack 하지 않음*/
	public final static void secretD(String tag, String msg) { if (enabled) Log.d(tag, buildLogMsg(msg)); }

	/** Sensitive : 암호, 이메일 등을 printStack 하지 않음*/
	public final static void secretI(String tag, String msg) { if (enabled) Log.i(tag, buildLogMsg(msg)); }

	/** Sensitive : 암호, 이메일 등을 printStack 하지 않음*/
	public final static void secretW(String tag, String msg) { if (enabled) Log.w(tag, buildLogMsg(msg)); }

	/** Sensitive : 암호, 이메일 등을 printStack 하지 않음*/
	public final static void secretE(String tag, String msg) { if (enabled) Log.e(tag, buildLogMsg(msg)); }


}
