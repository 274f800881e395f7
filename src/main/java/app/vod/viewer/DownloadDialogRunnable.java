/*
 * Shows a horizontal download progress dialog and starts a daemon DownloadThread on the owner.
 * Cancelling the dialog does not stop the download directly. It opens a confirmation alert through
 * SafeDelayDialogHelper, whose controller either stops playback and aborts the current FTP
 * transfer or shows the progress dialog again.
 */
package app.vod.viewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import app.live.net.CancelClickListener;
import app.live.net.ConfirmStopAltListener;
import app.live.net.PendingDialogShowRunnable;
import app.live.net.SafeDelayDialogHelper;
import kr.co.zalnevik.libanchorlive.utility.SB_DLog;

public class DownloadDialogRunnable implements Runnable {	
	public final VodViewer owner;
	public final String url;
	public DownloadDialogRunnable(VodViewer owner, String url) {
		this.owner = owner;
		this.url = url;
	}
	@Override
    public void run() {
        owner.downloadDialog = new ProgressDialog(owner.activity);
        owner.downloadDialog.setTitle("다운로드 중...");
        owner.downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Integer division: a fileSize of 2,500,000 gives a maximum of 2500, and any size under
        // 1000 gives 0.
        owner.downloadDialog.setMax(owner.fileSize/1000);
        owner.downloadDialog.setProgress(0);
        owner.downloadDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog)
            {
            	SafeDelayDialogHelper handler = new SafeDelayDialogHelper();
            	final Activity activity = owner.activity;

            	// Dialog calls inside onStop and onCancel are posted to the UI thread, and both
            	// skip that step if owner.activity has become null.
            	SafeDelayDialogHelper.BroadcastController controller = new SafeDelayDialogHelper.BroadcastController() {
        			@Override
        			public void onStop() {
        				if (owner.activity != null) {
        					owner.activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                	VodViewer.dismissLoading(owner);
                        			if (owner.downloadDialog != null) {
                        				owner.downloadDialog.cancel();
                        			}
                                }
                            });
        				}
        				
        				owner.onStop();
	                    
        				// Abort failures are only logged, so an exception here cannot escape
        				// onStop.
        				try{
        					owner.ftpClient.abortCurrentDataTransfer(true);
        					SB_DLog.secretD("VodViewerAct","client.abortCurrentDataTransfer");
        				}catch(Exception e){
        					SB_DLog.secretE("Transfer canceled", new StringBuilder()
        								.append("Abort Exception:")
        								.append(e.toString()).toString());
        				}
        			}
        			
        			@Override
        			public void onDismissed(){
        				owner.onDismissed();
        			}
        			
        			@Override
        			public void onCancel() {
        				// Cancelling the progress dialog hid it. This shows it again while the
        				// download keeps running.
        				if (owner.activity != null) {
                            owner.activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                	if (owner.downloadDialog != null) {
                            			owner.downloadDialog.show();
                            		}
                                }
                            });
                        }        				
        			}
        			
        			@Override
            		public boolean isReady(){
        				return owner.isReady();
        			}
        		};
        		handler.context = activity;
        		handler.controller = controller;
        		// The alert uses the activity captured when the cancel happened and is not
        		// cancelable, so only one of its two buttons can close it.
        		handler.dialogBuilder = new AlertDialog.Builder(handler.context);
        		handler.dialogBuilder.setIcon(android.R.drawable.ic_dialog_alert).setTitle("알림")
        				.setMessage("다운로드를 취소하고 종료하시겠습니까?")
        				.setPositiveButton("확인", new ConfirmStopAltListener(handler))
        				.setNegativeButton("취소", new CancelClickListener(handler)).setCancelable(false);
        		
        		activity.runOnUiThread(new PendingDialogShowRunnable(handler));
            	
            }
        });
        // Cancelable, so the back key fires the cancel listener above and starts the confirmation
        // flow.
        owner.downloadDialog.setCancelable(true);
        owner.downloadDialog.show();

        // Set before start(), which makes the value visible to the new thread.
        owner.remoteName = url;
        Thread thread = owner.new DownloadThread();
        // Daemon, so this thread alone does not keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
    }
}
