// Stand-in for the analytics library's entry point: one instance per process, handing out a
// tracker for a configuration resource. Nothing is dispatched anywhere.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;
    private int dispatchPeriod;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public void setLocalDispatchPeriod(int dispatchPeriodSeconds) {
        dispatchPeriod = dispatchPeriodSeconds;
    }

    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
