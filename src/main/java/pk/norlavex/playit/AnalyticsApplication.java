/*
 * Lazily builds a single Google Analytics Tracker from the R.xml.tracker configuration and hands
 * that same instance to every caller, such as Channel.
 */
package pk.norlavex.playit;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class AnalyticsApplication extends Application {
    private Tracker tracker;

    public AnalyticsApplication() {
        super();
    }

    /**
     * synchronized so two first calls cannot both see null and build two trackers; the local
     * dispatch period is 15 seconds.
     */
    synchronized public Tracker getTracker() {
        if(tracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            analytics.setLocalDispatchPeriod(15);
            tracker = analytics.newTracker(R.xml.tracker);
        }
        return tracker;
    }

}
