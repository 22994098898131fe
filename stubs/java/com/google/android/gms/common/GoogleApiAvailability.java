// Stand-in for the services availability check: the stand-in services are always there, so it
// answers 0, available.
package com.google.android.gms.common;

import android.content.Context;

public class a {
    private static final a instance = new a();

    public static a a() {
        return instance;
    }

    public int a(Context context) {
        return 0;
    }
}
