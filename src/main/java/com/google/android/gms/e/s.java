/*
 * Registers under the GTM_VERSION constant's name and answers every call with the fixed string
 * "4.00" passed to cj.e, ignoring the argument map.
 */
package com.google.android.gms.e;

import java.util.Map;

class s extends o {

    private static final String NAME = com.google.android.gms.c.e.GTM_VERSION.toString();

    public s() {
        super(NAME);
    }

    @Override
    public com.google.android.gms.c.h.a a(Map<String, com.google.android.gms.c.h.a> map) {
        return cj.e("4.00");
    }

    @Override
    public boolean a() {
        return true;
    }

}
