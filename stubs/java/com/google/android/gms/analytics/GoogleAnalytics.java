// Stand-in for the analytics library's entry point: one instance per process, handing out a
// tracker for a configuration resource. Nothing is dispatched anywhere.
package com.google.android.gms.analytics;

import android.content.Context;

public class e {
    private static e instance;
    private int dispatchPeriod;

    public static synchronized e a(Context context) {
        if (instance == null) {
            instance = new e();
        }
        return instance;
    }

    public void b(int dispatchPeriodSeconds) {
        dispatchPeriod = dispatchPeriodSeconds;
    }

    public i a(int configResId) {
        return new i();
    }
}
