/*
 * Handles notification broadcasts that carry a serialized AnalyticsData. A "delete" action records
 * a failed notification event, while "service" and "activity" start the wrapped "intent" extra and
 * then record a success. A broadcast with no action or no analytics data is logged and dropped
 * before any work is done.
 */
package com.belmenix.cmg.analytics;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.belmenix.cmg.common.Logz;

public class BroadcastReceiverAnalytics extends BroadcastReceiver {
    private final static String TAG = "n7.BroadcastReceiverAnalytics";

    @Override
    public void onReceive(Context ctx, Intent intent) {
        String action = intent.getAction();
        if (action == null) {
            Log.e(TAG, "BroadcastReceiverAnalytics received broadcast without action! Ignoring.");
            return;
        }

        Analytics.AnalyticsData analyticsData = (Analytics.AnalyticsData) intent.getSerializableExtra("analytics_data");
        if (analyticsData == null) {
            Log.e(TAG, "BroadcastReceiverAnalytics received broadcast without Analytics Data! Ignoring.");
            return;
        }

        // Action strings are compared exactly. Any other value only logs a warning, and that
        // warning is hidden unless Logz logging is on.
        if (action.equals("delete")) {
            Analytics.getInst(ctx).sendNotificationEvent(false, analyticsData);
        } else if (action.equals("service")) {
            Intent serviceIntent = intent.getParcelableExtra("intent");
            // Expects an "intent" extra holding an Intent. setFlags replaces any flags already on
            // it rather than adding to them.
            serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            ctx.startService(serviceIntent);
            Analytics.getInst(ctx).sendNotificationEvent(true, analyticsData);
        } else if (action.equals("activity")) {
            Intent activityIntent = intent.getParcelableExtra("intent");
            // FLAG_ACTIVITY_NEW_TASK is required when startActivity is called from a receiver's
            // non-Activity context.
            activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            ctx.startActivity(activityIntent);
            Analytics.getInst(ctx).sendNotificationEvent(true, analyticsData);
        } else {
            Logz.w(TAG, "Unrecognized command! Ignoring.");
        }

        // Result codes apply only to ordered broadcasts. This line is also reached after an
        // unrecognized action.
        if (isOrderedBroadcast()) this.setResultCode(Activity.RESULT_OK);
    }
}
