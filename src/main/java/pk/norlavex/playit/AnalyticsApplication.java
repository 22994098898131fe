package pk.norlavex.playit;

import android.app.Application;
import android.content.Context;

public class AnalyticsApplication extends Application {
    private com.google.android.gms.analytics.i tracker;

    public AnalyticsApplication() {
        super();
    }

    /**
     * Synchronized so concurrent first calls build one tracker, which every later call reuses.
     */
    synchronized public com.google.android.gms.analytics.i getTracker() {
        if(tracker == null) {
            com.google.android.gms.analytics.e analytics = com.google.android.gms.analytics.e.a((Context) this);
            analytics.b(15);
            tracker = analytics.a(R.xml.tracker);
        }
        return tracker;
    }

}
