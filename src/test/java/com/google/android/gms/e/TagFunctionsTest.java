/*
 * Checks the values that the functions s and t return for argument maps built by args. Each result
 * is either read back through cj.a or compared by identity with cj.f().
 */
package com.google.android.gms.e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.google.android.gms.c.f;
import com.google.android.gms.c.h;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Calls the functions s and t as the tag manager's own code in their package does. */
@RunWith(RobolectricTestRunner.class)
public class TagFunctionsTest {

    private static final String MD5_ABC = "900150983cd24fb0d6963f7d28e17f72";

    /**
     * Takes keys and values in pairs, with each key at an even index. An odd count throws
     * ArrayIndexOutOfBoundsException.
     */
    private static Map<String, h.a> args(Object... keysAndValues) {
        Map<String, h.a> map = new HashMap<String, h.a>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i].toString(), cj.e(keysAndValues[i + 1]));
        }
        return map;
    }

    @Test
    public void versionFunctionGivesTheVersion() {
        assertEquals("4.00", cj.a(new s().a(args())));
    }

    @Test
    public void hashFunctionHashesArg0() {
        t hash = new t();
        assertEquals(MD5_ABC, cj.a(hash.a(args(f.ARG0, "abc"))));
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d",
                cj.a(hash.a(args(f.ARG0, "abc", f.ALGORITHM, "SHA-1"))));
        // base16 input is decoded before it is hashed: 616263 is "abc".
        assertEquals(MD5_ABC, cj.a(hash.a(args(f.ARG0, "616263", f.INPUT_FORMAT, "base16"))));
        // Giving the text input format explicitly must produce the same hash as leaving it out.
        assertEquals(MD5_ABC, cj.a(hash.a(args(f.ARG0, "abc", f.INPUT_FORMAT, "text"))));
    }

    @Test
    public void hashFunctionGivesTheDefaultValueOnBadArguments() {
        t hash = new t();
        // assertSame needs the very object that cj.f() returns, in three cases: no ARG0, a base64
        // input format and an unknown algorithm.
        assertSame(cj.f(), hash.a(args()));
        assertSame(cj.f(), hash.a(args(f.ARG0, "abc", f.INPUT_FORMAT, "base64")));
        assertSame(cj.f(), hash.a(args(f.ARG0, "abc", f.ALGORITHM, "NO-SUCH-HASH")));
    }
}
