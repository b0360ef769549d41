/*
 * Builds an Authorization header for a POST and recomputes its HMAC-SHA1 signature from the oauth
 * parameters it sent. The two must agree for a URL both with and without a query. The note
 * parameter's value holds characters that form encoding and OAuth encoding treat differently.
 */
package com.ralnevan.android.utils;

import static org.junit.Assert.assertEquals;

import com.ralnevan.android.UserManager;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.entity.StringEntity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Authorization header signs each request by OAuth 1's rules (RFC 5849). */
@RunWith(RobolectricTestRunner.class)
public class OAuthHeaderBuilderTest {

    @Test
    public void eachRequestIsSignedWithOAuthPercentEncoding() throws Exception {
        // Set on the shared UserManager instance; the two secrets here form the HMAC key below.
        OAuthCredentials credentials = UserManager.getInstance().getCredentials();
        credentials.setConsumerKey("game-key");
        credentials.setConsumerSecret("game-secret");
        credentials.setToken("token");
        credentials.setTokenSecret("token-secret");
        OAuthHeaderBuilder builder = new OAuthHeaderBuilder();
        ArrayList<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
        params.add(new Pair<String, String>("xoauth_note", "a b*~"));
        for (String url : new String[] {"http://127.0.0.1/api", "http://127.0.0.1/api?autocommit=true"}) {
            String header = builder.buildAuthorizationHeader("POST", url, params, new StringEntity("{}"));
            TreeMap<String, String> sent = new TreeMap<String, String>();
            // substring(6) drops the leading "OAuth ", and each value is decoded after its quotes
            // are stripped.
            for (String part : header.substring(6).split(",")) {
                String[] pair = part.split("=", 2);
                sent.put(pair[0], URLDecoder.decode(pair[1].replace("\"", ""), "UTF-8"));
            }
            // The signature is taken out, so the remaining parameters, sorted by the TreeMap's key
            // order, make up the signed pairs.
            String signature = sent.remove("oauth_signature");
            assertEquals("a b*~", sent.get("xoauth_note"));
            StringBuilder pairs = new StringBuilder();
            for (Map.Entry<String, String> entry : sent.entrySet()) {
                pairs.append(pairs.length() == 0 ? "" : "&").append(entry.getKey()).append('=').append(percent(entry.getValue()));
            }
            Mac mac = Mac.getInstance("HmacSHA1");
            // The key is the consumer secret, then &, then the token secret.
            mac.init(new SecretKeySpec("game-secret&token-secret".getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            // The signed base is the method, the whole URL as given (query included) and the
            // joined pairs, each percent-encoded and separated by &.
            String base = "POST&" + percent(url) + "&" + percent(pairs.toString());
            assertEquals(url, Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8))), signature);
        }
    }

    private static String percent(String text) throws Exception {
        // Turns form encoding into OAuth's: "a b*~" becomes a+b*%7E from URLEncoder, then
        // a%20b%2A~ after the replacements.
        return URLEncoder.encode(text, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }
}
