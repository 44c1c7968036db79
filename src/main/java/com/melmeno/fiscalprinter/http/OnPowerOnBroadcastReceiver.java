/*
 * Starts WebService when the broadcast arrives, but only if the last button pressed in
 * MainActivity was start, which AppSettings.shouldStartService reports.
 */
package com.melmeno.fiscalprinter.http;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class OnPowerOnBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = "OnPowerOnBroadcastReceiver";

    public OnPowerOnBroadcastReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!AppSettings.shouldStartService(context)) {
            return;
        }
        Helper.startAppService(context, new Intent(context, WebService.class));
    }

}
