// Stand-in for the analytics library's short-named tracker: a(String) sets the screen name and
// a(Map) sends a hit, both through Tracker.
package com.google.android.gms.analytics;

import java.util.Map;

public class i extends Tracker {
    public void a(String screenName) {
        setScreenName(screenName);
    }

    public void a(Map<String, String> hit) {
        send(hit);
    }
}
