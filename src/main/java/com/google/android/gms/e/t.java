/*
 * Computes a message digest of the ARG0 argument and returns the digest bytes after passing them
 * through cu.a and then cj.e. The optional ALGORITHM and INPUT_FORMAT arguments pick the
 * MessageDigest algorithm (MD5 when absent) and how the argument string becomes bytes ("text" when
 * absent, or "base16" through cu.a). A missing argument, an unknown format or an algorithm
 * MessageDigest rejects all end in cj.f(); the last two are first logged through aj.a.
 */
package com.google.android.gms.e;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

class t extends o {

    private static final String ALGORITHM;
    private static final String ARG0;
    private static final String NAME;
    private static final String INPUT_FORMAT;

    public t() {
        super(NAME, ARG0);
    }

    /**
     * A new MessageDigest is made per call, so no digest state carries from one evaluation to the
     * next; an unknown name throws NoSuchAlgorithmException here.
     */
    private byte[] hash(String algorithm, byte[] input) throws NoSuchAlgorithmException {
        MessageDigest instance = MessageDigest.getInstance(algorithm);
        instance.update(input);
        return instance.digest();
    }

    @Override
    public com.google.android.gms.c.h.a a(Map<String, com.google.android.gms.c.h.a> map) {
        com.google.android.gms.c.h.a argument = map.get(ARG0);
        // The comparison with cj.f() is by reference, so only that exact object short-circuits.
        if (argument == null || argument == cj.f()) {
            return cj.f();
        }
        String input = cj.a(argument);
        com.google.android.gms.c.h.a option = map.get(ALGORITHM);
        String algorithm = option == null ? "MD5" : cj.a(option);
        String format;
        option = map.get(INPUT_FORMAT);
        if (option == null) {
            format = "text";
        } else {
            format = cj.a(option);
        }
        byte[] bytes;
        if ("text".equals(format)) {
            // getBytes() uses the platform default charset, so the digest of non-ASCII text
            // depends on it.
            bytes = input.getBytes();
        } else if ("base16".equals(format)) {
            bytes = cu.a(input);
        } else {
            aj.a("Hash: unknown input format: " + format);
            return cj.f();
        }
        try {
            return cj.e(cu.a(hash(algorithm, bytes)));
        } catch (NoSuchAlgorithmException ex) {
            aj.a("Hash: unknown algorithm: " + algorithm);
            return cj.f();
        }
    }

    @Override
    public boolean a() {
        return true;
    }

    static {
        NAME = com.google.android.gms.c.e.HASH.toString();
        ARG0 = com.google.android.gms.c.f.ARG0.toString();
        ALGORITHM = com.google.android.gms.c.f.ALGORITHM.toString();
        INPUT_FORMAT = com.google.android.gms.c.f.INPUT_FORMAT.toString();
    }
}
