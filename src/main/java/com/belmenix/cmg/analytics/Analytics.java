/*
 * Sends app-start, screen-view and event hits to Google Analytics through one lazily created
 * Tracker that is shared by the whole process. Every screen and event hit carries the same six
 * custom dimensions, taken from an AnalyticsData snapshot. That snapshot holds the package, SDK
 * level, build number and library version, plus a campaign id and dispatch id that callers set.
 * Event hits use the package and campaign id as their category and turn a success flag into a
 * Success or Failure label. Screen hits are dispatched at once, while other hits wait for the
 * periodic local dispatch.
 */
package com.belmenix.cmg.analytics;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.belmenix.cmg.R;
import com.belmenix.cmg.common.Config;

import java.io.Serializable;

public class Analytics {

    private static Analytics mInst;
    private static final String TAG = "n7.Analytics";

    /**
     * Creates the singleton on the first call; the ctx passed to any later call is ignored.
     */
    public static Analytics getInst(Context ctx) {
        if (mInst == null) mInst = new Analytics(ctx);
        return mInst;
    }


    private Tracker mTracker;

    private Analytics(Context ctx) {
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(ctx);
        // Queued hits are batched and dispatched every 10 seconds.
        analytics.setLocalDispatchPeriod(10);
        analytics.getLogger().setLogLevel(0);

        // Tracker settings come from the cmg_analytics XML resource.
        mTracker = analytics.newTracker(R.xml.cmg_analytics);
    }

    public void reportAppStart() {
        mTracker.send(new HitBuilders.AppViewBuilder().build());
    }


    public void reportScreenHit(Activity act, AnalyticsData analyticsData) {
        Log.d(TAG, "Reporting to GA screen launch: " + act.getClass().getCanonicalName());

        // The canonical class name becomes the screen name. The Tracker keeps it set, so later
        // event hits sent through sendEvent also carry it.
        mTracker.setScreenName(act.getClass().getCanonicalName());

        // Uses the same dimension index-to-field mapping as sendEvent, so screen hits and event
        // hits report the same six fields.
        mTracker.send(new HitBuilders.AppViewBuilder()
                .setCustomDimension(1, analyticsData.applicationPackage)
                .setCustomDimension(2, analyticsData.platformVersion)
                .setCustomDimension(3, analyticsData.buildNumber)
                .setCustomDimension(4, analyticsData.cmgVersion)
                .setCustomDimension(5, analyticsData.campaignId)
                .setCustomDimension(6, analyticsData.dispatchId)
                .build()
        );

        GoogleAnalytics.getInstance(act).dispatchLocalHits(); // Send out the screen hit now
    }

    public void sendFetchEvent(Context ctx, boolean success) {
        Log.d(TAG, "Reporting to GA fetch event with success: " + success);

        // Builds a fresh AnalyticsData, so campaignId and dispatchId are null in fetch events.
        AnalyticsData data = new AnalyticsData(ctx);

        sendEvent("FETCH", statusFromBool(success), data);
    }

    public void sendNotificationEvent(boolean success, AnalyticsData data) {
        Log.d(TAG, "Reporting to GA notification event with success: "+ success);

        sendEvent("NOTIFICATION", statusFromBool(success), data);
    }


    public void sendDialogEvent(boolean success, AnalyticsData data) {
        Log.d(TAG, "Reporting to GA dialog event with success: " + success);

        sendEvent("DIALOG", statusFromBool(success), data);
    }

    /**
     * Maps true to "Success" and false to "Failure" for the event label.
     */
    private String statusFromBool(boolean success) {
        return (success) ? ("Success") : ("Failure");
    }

    private void sendEvent(String action, String label, AnalyticsData data) {
        Log.d(TAG, "Reporting to GA event with params: "
                + "Category: " + data.applicationPackage +" : " + data.campaignId +
                ", Action: " + action +
                ", Label: " + label);

        // The category joins the package and campaign id, for example "com.app : 42". A campaign
        // id that was never set shows up as the text "null" because of string concatenation.
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory(data.applicationPackage + " : " + data.campaignId)
                .setAction(action)
                .setLabel(label)
                .setCustomDimension(1, data.applicationPackage)
                .setCustomDimension(2, data.platformVersion)
                .setCustomDimension(3, data.buildNumber)
                .setCustomDimension(4, data.cmgVersion)
                .setCustomDimension(5, data.campaignId)
                .setCustomDimension(6, data.dispatchId)
                .build()
        );
    }

    /**
     * Serializable so it can travel as an Intent extra; BroadcastReceiverAnalytics reads it back
     * under the "analytics_data" key.
     */
    public static class AnalyticsData implements Serializable {
        public final String applicationPackage;
        public final String platformVersion;
        public final String buildNumber;
        public final String cmgVersion;

        /**
         * The constructor does not set these two fields; they stay null unless a caller assigns
         * them.
         */
        public String campaignId;
        public String dispatchId;

        private static final long serialVersionUID = 8724591655372821962L;

        public AnalyticsData(Context ctx) {
            // Falls back to the literal "null" when the package lookup fails, so buildNumber never
            // holds a null reference.
            String bn = "null";
            try {
                bn = String.valueOf(ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            applicationPackage = ctx.getPackageName();
            buildNumber = bn;
            platformVersion = String.valueOf(Build.VERSION.SDK_INT);
            cmgVersion = Config.CMG_VERSION;
        }
    }

}
