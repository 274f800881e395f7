/*
 * Carries viewer launch parameters between a caller and ViewerActivity through an Android Bundle
 * with fixed string keys. The create methods write the keys for a live or a VOD session, and
 * putExtraOption adds the auto-hide flag to the same bundle. readBundle and readExtraOption then
 * rebuild a ViewerInfo, using a default for every missing key.
 */
package kr.co.zalnevik.libanchorlive.viewer;

import android.os.Bundle;

public class ViewerInfo {

	/**
	 * type holds one of these two values. ViewerActivity tests for LIVE and treats any other value
	 * as VOD.
	 */
	public static final String LIVE = "LIVE";			//	라이브

	public static final String VOD = "VOD";			//	녹화
	
	
	public String type = "";			//	라이브 LIVE, 녹화 VOD

	public String broadCode = "";

	public String titleName = "";

	public String userId = "";

	public String userNickname = "";

	/**
	 * -1 is also what readBundle yields when no password is present, as in every VOD bundle.
	 */
	public int authPassword = -1;

	public int siteNo = 0;

	public String remoteCode = "";

    public boolean dataAllow = false;
	
	public boolean fitScreen = true;
	
	public int alignScreen = 0;
	
	public String appName = "";
	
	public int resid_icon = 0;

	public boolean useAutoHideChatPanel = false;

	public ViewerInfo() {

	}


	/**
	 * Same as createLiveBundle. The password is passed as text and parsed back to an int on read.
	 */
	public static Bundle createLiveInfo(
			String appName,
			int resid_icon,
            String broadCode, // 방송 코드
            String titleName,
            String userId,
            String userNickname,
			String authPassword,
            int siteNo,
            String sbRemoteCode,
            boolean dataAllow,
			boolean fitScreen,
			int alignScreen
	) {

		return createLiveBundle(appName, resid_icon, broadCode, titleName, userId, userNickname, authPassword, siteNo, sbRemoteCode, dataAllow, fitScreen, alignScreen);
	}

	public static Bundle createLiveBundle(
			String appName,
			int resid_icon,
            String broadCode, // 방송 코드
            String titleName,
            String userId,
            String userNickname,
			String authPassword,
            int siteNo,
            String sbRemoteCode,
            boolean dataAllow,
			boolean fitScreen,
			int alignScreen
	) {

		Bundle bundle = new Bundle();

		bundle.putString("TYPE", LIVE);

		bundle.putString("BROAD_CODE", broadCode);

		bundle.putString("TITLE_NAME", titleName);

		bundle.putString("USER_ID", userId);

		bundle.putString("USER_NICKNAME", userNickname);

		// Must be decimal digits or null, since any other text makes readBundle throw
		// NumberFormatException.
		bundle.putString("AUTH_PASSWORD", authPassword);

		bundle.putInt("SITE_NUMBER", siteNo);

		bundle.putString("SB_REMOTE_CODE", sbRemoteCode);

		bundle.putBoolean("DATA_ALLOW_OPTION", dataAllow);
		
		bundle.putBoolean("KEY_FIT_SCREEN", fitScreen);
		
		bundle.putInt("KEY_ALIGN_SCREEN", alignScreen);
		
		bundle.putString("APP_NAME", appName);
		
		bundle.putInt("ICON", resid_icon);

		return bundle;
	}


	public static Bundle createVodInfo(
			String appName,
			int resid_icon,
            String recCode, // 녹화 코드
            String recTitle,
            int siteNo,
            String sbRemoteCode,
            boolean dataAllow,
			boolean fitScreen,
			int alignScreen
	) {


		return createVodBundle(appName, resid_icon, recCode, recTitle, siteNo, sbRemoteCode, dataAllow, fitScreen, alignScreen);
	}

	public static Bundle createVodBundle(
			String appName,
			int resid_icon,
			String recCode, // 녹화 코드
			String recTitle,
			int siteNo,
            String sbRemoteCode,
            boolean dataAllow,
			boolean fitScreen,
			int alignScreen
	) {

		Bundle bundle = new Bundle();

		bundle.putString("TYPE", VOD);

		// The recording code shares the BROAD_CODE key with the live broadcast code, and only TYPE
		// tells them apart.
		bundle.putString("BROAD_CODE", recCode);

		bundle.putString("TITLE_NAME", recTitle);

		bundle.putInt("SITE_NUMBER", siteNo);

		bundle.putString("SB_REMOTE_CODE", sbRemoteCode);

		bundle.putBoolean("DATA_ALLOW_OPTION", dataAllow);
		
		bundle.putBoolean("KEY_FIT_SCREEN", fitScreen);
		
		bundle.putInt("KEY_ALIGN_SCREEN", alignScreen);

		bundle.putString("APP_NAME", appName);
		
		bundle.putInt("ICON", resid_icon);

		return bundle;
	}

	/**
	 * Changes the given bundle and returns it, so it can wrap a create call directly.
	 */
	public static Bundle putExtraOption(Bundle bundle, boolean useAutoHideChatPanel) {

		bundle.putBoolean("USE_AUTO_HIDE_CHAT_PANEL", useAutoHideChatPanel);

		return bundle;
	}

	/**
	 * Android's getString with a default returns that default for both a missing key and a null
	 * value. For example, a VOD bundle reads back userId "none", userNickname "" and authPassword
	 * -1.
	 */
	public static ViewerInfo readBundle(Bundle bundle) {

		ViewerInfo viewerInfo = new ViewerInfo();

		// A missing type becomes "none" here rather than the field's "" default.
		viewerInfo.type = bundle.getString("TYPE", "none");

		viewerInfo.broadCode = bundle.getString("BROAD_CODE", "none");

		viewerInfo.titleName = bundle.getString("TITLE_NAME", "none");

		viewerInfo.userId = bundle.getString("USER_ID", "none");

		viewerInfo.userNickname = bundle.getString("USER_NICKNAME", "");

		// Integer.valueOf with radix 10 turns "1234" into 1234, and the "-1" default into -1.
		viewerInfo.authPassword = Integer.valueOf(bundle.getString("AUTH_PASSWORD", "-1"),10);

		viewerInfo.siteNo = bundle.getInt("SITE_NUMBER", 0);

		viewerInfo.remoteCode = bundle.getString("SB_REMOTE_CODE", "");

		viewerInfo.dataAllow = bundle.getBoolean("DATA_ALLOW_OPTION", false);
		
		viewerInfo.fitScreen = bundle.getBoolean("KEY_FIT_SCREEN", true);
		
		viewerInfo.alignScreen = bundle.getInt("KEY_ALIGN_SCREEN",0);
		
		viewerInfo.appName = bundle.getString("APP_NAME", "");
		
		viewerInfo.resid_icon = bundle.getInt("ICON", 0);

		return viewerInfo;
	}

	/**
	 * Kept apart from readBundle, so callers that want the extra flag must call both.
	 */
	public static void readExtraOption(ViewerInfo viewerInfo, Bundle bundle) {

		viewerInfo.useAutoHideChatPanel = bundle.getBoolean("USE_AUTO_HIDE_CHAT_PANEL", false);
	}


	
}
