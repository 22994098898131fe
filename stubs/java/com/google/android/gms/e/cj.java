// Stand-in for the tag manager's value helpers: e wraps an object as a value, f is the default
// value (one shared instance, so it can be told by identity) and a reads a value as text.
package com.google.android.gms.e;

import com.google.android.gms.c.h;

class cj {
    private static final h.a defaultValue = new h.a("");

    static h.a e(Object object) {
        return new h.a(String.valueOf(object));
    }

    static h.a f() {
        return defaultValue;
    }

    static String a(h.a value) {
        return value.string;
    }
}
