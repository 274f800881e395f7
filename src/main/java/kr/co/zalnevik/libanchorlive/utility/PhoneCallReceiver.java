/*
 * Reacts to phone-state broadcasts by driving SingleShotGate around incoming calls. Ringing
 * cancels the gate's listener and marks the gate pending. Going idle fires the gate only if the
 * call was never answered: ringing then idle fires, while ringing, off-hook, then idle does not,
 * and neither does an outgoing call.
 */
package kr.co.zalnevik.libanchorlive.utility;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import app.live.net.SingleShotGate;

public class PhoneCallReceiver extends BroadcastReceiver {


	public static final String TAG = "PHONE STATE";


    /** Last state caches here */
    public static String lastState = null;
    /** Is phone call answered (off-hook) or not */
    public static boolean wasOffHook = false;

    @Override
    public void onReceive(Context context, Intent intent) {

        String phoneState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        if (phoneState == null) {
            SB_DLog.debugD(TAG, "PHONE STATE is null");
            return;
        }


        SB_DLog.debugD(TAG, "PHONE STATE" + " :" + phoneState);
        // The static fields persist across receiver instances in the process, so a broadcast that
        // repeats the last state does nothing.
        if (phoneState.equals(lastState))
            return;


        lastState = phoneState;

        if (phoneState.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
            SingleShotGate myShot = SingleShotGate.getInstance();
            if (myShot.listener != null) {
                myShot.listener.onCancel();
                myShot.pending = true;
            }
            wasOffHook = false;
        }

        else if (phoneState.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
            wasOffHook = true;
        }

        else if (phoneState.equals(TelephonyManager.EXTRA_STATE_IDLE) && wasOffHook == false) {
            SingleShotGate.getInstance().fire();
        }
    }
}
