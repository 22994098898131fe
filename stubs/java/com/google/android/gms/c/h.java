// Stand-in for the tag manager's value types: a is one value, held as its text.
package com.google.android.gms.c;

public class h {
    public static class a {
        public final String string;

        public a(String string) {
            this.string = string;
        }
    }
}
