/*
 * Keeps one shared ServerInfo, filled either from a remote JSON config or from a copy saved in
 * SharedPreferences. requestServerInfo fetches the remote file only when the last save is more
 * than a minute old. A parsed response goes through applyServerInfo, then saveServerInfoToLocal,
 * then onLoaded. A failed or null fetch, a parse error, or a call made inside the minute falls
 * back to loadLocalServerInfo, and its answer is passed to onFailed. The preference file holds the
 * config text, its version and the last save time.
 */
package app.live.crypto;

import android.content.Context;
import android.content.SharedPreferences;

import app.live.net.HttpFetchTask;
import app.util.math.MathUtils;

import kr.co.zalnevik.libanchorlive.ALiveBroadManager;
import kr.co.zalnevik.libanchorlive.sbstrings.KGLoader;
import kr.co.zalnevik.libanchorlive.utility.SB_DLog;
import kr.co.zalnevik.libanchorlive.viewer.ServerInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerInfoManager {
	public static ServerInfoManager instance;
	public ServerInfo serverInfo;
	public KGLoader kgLoader = new KGLoader();

	/**
	 * The object is created on the first call. Later calls return that same object unless the
	 * public instance field is reassigned.
	 */
	public static ServerInfoManager getInstance() {
		if (instance == null) {
			instance = new ServerInfoManager();
		}
		return instance;
	}

	public ServerInfo getServerInfo() {
		return this.serverInfo;
	}

	public void requestServerInfo(
		final Context context,
		String signature,
		int timeoutMillis,
		final LoadListener callback
	) {
		// Every branch below casts callback to ALiveBroadManager.ServerInfoCallback, so a
		// LoadListener that does not implement it throws ClassCastException.
		SharedPreferences pref = context.getSharedPreferences("SBRemoteConfigManager", Context.MODE_PRIVATE);
		long savedTime = pref.getLong("SI_SAVETIME", 0);
		// SI_SAVETIME defaults to 0, so a first call with nothing saved fetches. If the clock is
		// set back, the difference goes negative and the local copy is used.
		long currentTime = System.currentTimeMillis();

		// Fetch again only when the stored copy is older than one minute
		if (currentTime - savedTime > 60000) {
			SB_DLog.secretE("SBRemoteConfigManager", "saveTime is Over 60000ms. request serverinfo");

			// The signature fills the file name between the si_ prefix and .txt, so signature abc
			// asks for si_abc.txt.
			final String url = "https://config.example/mobile/android/libanchor/si_" + signature + ".txt";

			new HttpFetchTask(timeoutMillis, new HttpFetchTask.FetchCallback() {
				@Override
				public void onSuccess(String result) {
					SB_DLog.secretD("SBRemoteConfigManager", MathUtils.createBuilder("SBHttpTask url : ").append(url).toString());

					if (result == null) {
						String localResult = loadLocalServerInfo(context, "서버 정보가 없습니다");
						((ALiveBroadManager.ServerInfoCallback) callback).onFailed(localResult);
						return;
					}

					// Only the text from the eleventh character on is logged. A body of ten
					// characters or fewer is logged whole.
					SB_DLog.secretD("SBRemoteConfigManager", MathUtils.createBuilder("SBHttpTask result : ").append(result.length() > 10 ? result.substring(10) : result).toString());

					try {
						JSONObject json = new JSONObject(result);
						// applyServerInfo runs first, so a response that fails to parse is never
						// saved and onLoaded is not called.
						applyServerInfo(json);
						saveServerInfoToLocal(context, json);
						((ALiveBroadManager.ServerInfoCallback) callback).onLoaded();
					} catch (JSONException e) {
						e.printStackTrace();
						String localResult = loadLocalServerInfo(context, "서버 정보가 JSON 형식이 아닙니다");
						((ALiveBroadManager.ServerInfoCallback) callback).onFailed(localResult);
					} catch (Exception e) {
						e.printStackTrace();
						String localResult = loadLocalServerInfo(context, "서버 정보 JSON 파싱 오류");
						((ALiveBroadManager.ServerInfoCallback) callback).onFailed(localResult);
					}
				}

				@Override
				public void onError(String result) {
					String localResult = loadLocalServerInfo(context, result);
					((ALiveBroadManager.ServerInfoCallback) callback).onFailed(localResult);
				}
			}).execute(new String[] { "GET", url, "" });
		} else {
			SB_DLog.secretE("SBRemoteConfigManager", "saveTime in 60000ms. use local serverinfo");
			// Inside the one-minute window, onFailed is called even when the stored copy loads; in
			// that case the message is useLocalValue.
			String result = loadLocalServerInfo(context, "로컬 서버정보가 없습니다");
			((ALiveBroadManager.ServerInfoCallback) callback).onFailed(result);
		}
	}

	/**
	 * The existing ServerInfo is reused, so each parse writes into the same object. It is created
	 * only on first use, and parse also receives the two values from kgLoader.
	 */
	public final void applyServerInfo(JSONObject json) throws JSONException {
		if (serverInfo == null) {
			serverInfo = new ServerInfo();
		}

		serverInfo.parse(json, kgLoader.getHM(), kgLoader.getPI());
	}

	/**
	 * The JSON is stored only when its SI_VERSION is positive and newer than the stored one.
	 * Remote 5 over local 3 saves. Remote 3 over local 3 skips, and so does a missing SI_VERSION,
	 * which leaves both versions at -1.
	 */
	public final void saveServerInfoToLocal(Context context, JSONObject json) {
		SB_DLog.secretE("SBRemoteConfigManager", "saveServerInfoToLocal start");

		SharedPreferences pref = context.getSharedPreferences("SBRemoteConfigManager", Context.MODE_PRIVATE);
		long remoteVersion = -1;
		long localVersion = -1;

		try {
			remoteVersion = json.getLong("SI_VERSION");
			localVersion = pref.getLong("SI_VERSION", -1);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (remoteVersion > 0 && remoteVersion > localVersion) {
			pref.edit()
				.putString("SI_CONFIG", json.toString())
				.putLong("SI_VERSION", remoteVersion)
				.apply();
			SB_DLog.secretE("SBRemoteConfigManager", "saveServerInfoToLocal save finish : version " + remoteVersion);
		} else {
			SB_DLog.secretE("SBRemoteConfigManager", "saveServerInfoToLocal skip : remoteVersion " + remoteVersion + " / localVersion " + localVersion);
		}

		// The save time is refreshed whether or not the config was stored, which restarts the
		// one-minute window either way.
		pref.edit().putLong("SI_SAVETIME", System.currentTimeMillis()).apply();
	}

	// Returns "useLocalValue" when the stored config could be applied, otherwise the given message
	public final String loadLocalServerInfo(Context context, String errorMsg) {
		SB_DLog.secretE("SBRemoteConfigManager", "LoadLocalServerInfo start");
		boolean loadedSuccessfully = false;
		SharedPreferences pref = context.getSharedPreferences("SBRemoteConfigManager", Context.MODE_PRIVATE);
		// A value of -1 means nothing was ever stored. SI_CONFIG is written together with
		// SI_VERSION, so a positive version goes with saved text.
		long localVersion = pref.getLong("SI_VERSION", -1);

		if (localVersion > 0) {
			String json = pref.getString("SI_CONFIG", "");
			try {
				applyServerInfo(new JSONObject(json));
				SB_DLog.secretE("SBRemoteConfigManager", "LoadLocalServerInfo finish : version " + localVersion);
				loadedSuccessfully = true;
			} catch (Exception e) {
				// Stored text that fails to parse is ignored, and errorMsg is returned instead.
				e.printStackTrace();
			}
		}

		if (!loadedSuccessfully) {
			SB_DLog.secretE("SBRemoteConfigManager", "LoadLocalServerInfo skip : not exist");
		}

		if (loadedSuccessfully) {
			SB_DLog.debugE("SBRemoteConfigManager", "Use Local ServerInfo");
			return "useLocalValue";
		}

		return errorMsg;
	}

	/**
	 * It declares no methods; results reach the caller through the ServerInfoCallback cast in
	 * requestServerInfo.
	 */
	public interface LoadListener {}
}
