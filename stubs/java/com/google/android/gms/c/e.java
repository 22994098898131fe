// Stand-in for the tag manager's function names: each function is registered under its name.
package com.google.android.gms.c;

public enum e {
    GTM_VERSION, HASH
}
