// Stand-in for the analytics library's tracker (no analytics service can be had here): it keeps
// the hits it is sent, in order, each with the screen name that was current.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    public final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();
    private String screenName;

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Map<String, String> recorded = new HashMap<String, String>(hit);
        recorded.put("&cd", screenName);
        hits.add(recorded);
    }
}
