// Stand-in for the tag manager's logger: a(String) logs a warning.
package com.google.android.gms.e;

import android.util.Log;

class aj {
    static void a(String message) {
        Log.w("GoogleTagManager", message);
    }
}
