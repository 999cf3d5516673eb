package com.belmenix.cmg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belmenix.cmg.common.Config;

/**
 * Takes a GCM push and has ServiceMain download the message that it announces.
 */
public class BroadcastReceiverGcm extends BroadcastReceiver {

    @Override
    public void onReceive(Context ctx, Intent intent) {
        CMG.notifyClientStatusChanged(CMG.CMG_STATUS.GCM_MESSAGE_ARRIVED, "GCM message arrived");

        Intent serviceIntent = new Intent(ctx, ServiceMain.class);
        serviceIntent.setAction(Config.ACTION_DOWNLOAD_MESSAGE);
        serviceIntent.putExtra(Config.PAYLOAD_URL_PARAM, intent.getStringExtra(Config.PAYLOAD_URL_PARAM));
        serviceIntent.putExtra(Config.PAYLOAD_MSG_ID_PARAM, intent.getStringExtra(Config.PAYLOAD_MSG_ID_PARAM));
        ctx.startService(serviceIntent);
    }
}
