/*
 * Turns a VOD list fetch result into the helper's selection dialog. A non-empty body is parsed
 * into the helper's shared item list and shown. An empty body or a fetch error goes to the
 * callback as a failure. Both paths dismiss the helper's progress dialog, which must already
 * exist.
 */
package app.live.net;

import app.vod.viewer.MessageCallback;

import kr.co.zalnevik.libanchorlive.utility.SB_DLog;

public class AjaxCallback implements HttpFetchTask.FetchCallback {
    private final String url;
    private final VodSelectAlertHelper.Callback callback;
    private final VodSelectAlertHelper helper;
    public AjaxCallback(VodSelectAlertHelper helper, String url, VodSelectAlertHelper.Callback cb) {
        this.helper = helper;
        this.url = url;
        this.callback = cb;
    }

    public void onSuccess(String result) {
        SB_DLog.secretD("ajaxCallback", "url : " + url);
        SB_DLog.secretD("ajaxCallback", "result : " + result);

        if (null == result || result.isEmpty()) {
            ((MessageCallback) callback).onFailure("ajax callback object is null");
        } else {
            // Cleared first because parseVodList appends, so a repeated fetch would otherwise list
            // its entries twice.
            helper.items.clear();
            helper.parseVodList(result, helper.items);
            helper.showVodSelectDialog(helper.items, helper.itemLayoutRes, helper.textViewRes);
        }
        helper.progressDialog.dismiss();
    }

    @Override
    public void onError(String error) {
        SB_DLog.debugE("ajaxCallback failed", "failed: " + error);
        ((MessageCallback) callback).onFailure("ajaxCallback failed - " + error);
        helper.progressDialog.dismiss();
    }
}
