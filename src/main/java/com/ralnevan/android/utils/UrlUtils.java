package com.ralnevan.android.utils;

import android.os.Bundle;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public final class UrlUtils {

    /**
     * Parses the query string of a URL such as "ngcore:///upgrade_callback?status=success" into a
     * Bundle of URL-decoded strings. A URL without a query gives an empty Bundle; a key without
     * "=" maps to "".
     */
    public static Bundle parseQuery(String url) {
        Bundle params = new Bundle();
        int start = url.indexOf('?');
        if (start < 0) {
            return params;
        }
        // The fragment is cut off, so "a?x=1#top" gives x as "1".
        int end = url.indexOf('#', start);
        String query = (end < 0) ? url.substring(start + 1) : url.substring(start + 1, end);
        for (String pair : query.split("&")) {
            // Empty pieces from "&&" or from a trailing "&" are skipped.
            if (pair.length() == 0) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = (eq < 0) ? pair : pair.substring(0, eq);
            String value = (eq < 0) ? "" : pair.substring(eq + 1);
            try {
                // A repeated key keeps its last value, because putString overwrites the earlier
                // one.
                params.putString(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                // UTF-8 is always supported
            }
        }
        return params;
    }
}
