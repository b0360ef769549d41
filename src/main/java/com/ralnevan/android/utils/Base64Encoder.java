package com.ralnevan.android.utils;

import android.util.Base64;

public final class Base64Encoder {

    /**
     * Standard Base64 with the given android.util.Base64 flags (the OAuth body hash and signature
     * use NO_WRAP).
     */
    public static byte[] encode(byte[] data, int flags) {
        return Base64.encode(data, flags);
    }

    /**
     * base64url without padding, as a JSON Web Token's segments are written.
     */
    public static String encode(byte[] data) {
        // Bytes 0xFB 0xFF give "-_8" here, where standard Base64 gives "+/8=".
        return Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
