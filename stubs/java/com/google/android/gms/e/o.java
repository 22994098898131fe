// Stand-in for the tag manager's function base: a function has a name and the argument keys it
// requires; a(Map) evaluates it and a() tells whether its result may be cached.
package com.google.android.gms.e;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

abstract class o {
    final String name;
    final Set<String> requiredKeys;

    o(String name, String... requiredKeys) {
        this.name = name;
        this.requiredKeys = new HashSet<String>(Arrays.asList(requiredKeys));
    }

    public abstract com.google.android.gms.c.h.a a(Map<String, com.google.android.gms.c.h.a> map);

    public abstract boolean a();
}
