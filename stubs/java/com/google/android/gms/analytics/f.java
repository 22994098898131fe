// Stand-in for the analytics library's short-named hit builders: d builds a screen view hit.
package com.google.android.gms.analytics;

import java.util.Map;

public class f {
    public static class d {
        public Map<String, String> a() {
            return new HitBuilders.ScreenViewBuilder().build();
        }
    }
}
