/*
 * Handles taps on the VOD list button. While the owner is seeking or its controls are disabled, it
 * only shows a retry-later toast. Otherwise it builds the info URL, shows a cancelable progress
 * dialog and starts an HTTP GET. The response is routed through AjaxCallback to a
 * VodSelectAlertHelper that holds the list layout ids.
 */
package app.vod.viewer;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import app.live.net.AjaxCallback;
import app.live.net.HttpFetchTask;
import app.live.net.VodSelectAlertHelper;
import kr.co.zalnevik.libanchorlive.utility.SB_DLog;
import kr.co.zalnevik.libanchorlive.viewer.ViewerCustomData;

public class VodListClickListener implements View.OnClickListener {
    public final VodViewer owner;

    public VodListClickListener(VodViewer owner) {
        this.owner = owner;
    }

	@Override
	public void onClick(View v) {
		if (owner.seeking || !owner.controlsEnabled) {
    		Toast.makeText(owner.activity, "잠시 후에 다시 시도하세요.", Toast.LENGTH_SHORT).show();
    	} else {
    		// vodInfoUrl is the URL template and broadCode fills the date slot, as in formatUrl.
    		String infoUrl = VodInfoRouter.formatUrl(owner.vodInfoUrl, owner.serverInfo.vodFtpId , owner.viewerInfo.broadCode);
			VodSelectAlertHelper vodFileInfoRequester = new VodSelectAlertHelper();
			Context context = owner.activity;
			ViewerCustomData customData = owner.customData;
			int fileListLayoutId = customData.resid_flVodFileList;
			int fileListTextId = customData.resid_tvVodFileListText;
			// Only onFailure is overridden here. It turns any failure into the same retry-later
			// toast plus a debug log line.
			VodSelectAlertHelper.Callback callback = new MessageCallback(this) {
						@Override//실패시 메세지 보여주는 형식.
						public void onFailure(String message) {
							Toast.makeText(owner.activity, "잠시 후에 다시 시도하세요.", Toast.LENGTH_SHORT).show();
							SB_DLog.debugD("VodViewer", "vod select cancel : " + message);
						}
					};
			vodFileInfoRequester.context = context;
			vodFileInfoRequester.callback = callback;
			// Indeterminate and cancelable; cancelling goes to the helper's own cancelListener.
			vodFileInfoRequester.progressDialog = ProgressDialog.show(context, null, "Vod 정보 가져오는 중...", true, true,
					vodFileInfoRequester.cancelListener);
			// AjaxCallback is built with the helper, the URL and the failure callback above.
			vodFileInfoRequester.fetchTask = new HttpFetchTask(vodFileInfoRequester.timeoutMillis,
					new AjaxCallback(vodFileInfoRequester, infoUrl, callback));
			vodFileInfoRequester.fetchTask.execute(new String[] { "GET", infoUrl, "" });
			vodFileInfoRequester.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			vodFileInfoRequester.itemLayoutRes = fileListLayoutId;
			vodFileInfoRequester.textViewRes = fileListTextId;
    	}
	}
}
