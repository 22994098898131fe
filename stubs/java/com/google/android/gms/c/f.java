// Stand-in for the tag manager's argument keys, the keys of a function's argument map.
package com.google.android.gms.c;

public enum f {
    ARG0, ALGORITHM, INPUT_FORMAT
}
