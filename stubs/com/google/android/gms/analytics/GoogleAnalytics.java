package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Stand-in for Google Analytics, which can't be had here: its trackers only log their hits, and
 * nothing is dispatched. The context is never touched, as callers pass activities that have none.
 */
public class GoogleAnalytics {
    private static GoogleAnalytics sInstance;
    private final Logger mLogger = new Logger();

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null)
            sInstance = new GoogleAnalytics();
        return sInstance;
    }

    public void setLocalDispatchPeriod(int seconds) {
    }

    public Logger getLogger() {
        return mLogger;
    }

    /**
     * Unlike the library, the tracker config resource is ignored.
     */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }

    public void dispatchLocalHits() {
    }

    public static class Logger {
        public void setLogLevel(int level) {
        }
    }
}
