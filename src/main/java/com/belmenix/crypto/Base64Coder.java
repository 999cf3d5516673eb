package com.belmenix.crypto;

import android.util.Base64;

/**
 * Base64 of the request fields and signatures, on the platform's coder.
 */
public class Base64Coder {

    public static char[] encode(byte[] in) {
        return new String(Base64.encode(in, Base64.NO_WRAP)).toCharArray();
    }

    public static byte[] decode(String s) {
        return Base64.decode(s, Base64.DEFAULT);
    }
}
