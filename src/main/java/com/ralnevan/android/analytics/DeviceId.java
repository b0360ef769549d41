package com.ralnevan.android.analytics;

import com.ralnevan.android.SdkUtils;
import com.ralnevan.android.UserManager;
import com.ralnevan.android.utils.CryptoUtils;
import com.ralnevan.android.utils.DebugLog;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceId {

    /**
     * Computes a duid from the runtime's device identifier.
     *
     * @return duid
     */
    public static String getDeviceId() {
        // EventBase sends this hash as "device_id" instead of the UUID itself.
        return CryptoUtils.sha1Hex(SdkUtils.getInstance().getDeviceUuid());
    }

    /**
     * Computes a JWS representation of a duid. The input json is
     * { jti: trackingId, iat: timestamp, iss: sku }
     * signed with the user's secret using HS256.
     *
     * @return JWS representation of a duid
     */
    public static String getDuidToken() {
        JSONObject obj = buildClaims();
        DebugLog.verbose("EventBase", "getDuidObject = " + obj.toString());
        final String secret = UserManager.getInstance().getCredentials().getTokenSecret();
        return CryptoUtils.createJwt(obj, secret, "HS256");
    }

    private static JSONObject buildClaims() {
        String trackingId = SdkUtils.getInstance().getTrackingId();
        // Epoch milliseconds held as a double, so "iat" is a number in milliseconds.
        double timestamp = System.currentTimeMillis();
        String iss = SdkUtils.getInstance().getAppSku();
        JSONObject obj = new JSONObject();
        try {
            obj.put("jti", trackingId);
            obj.put("iat", timestamp);
            obj.put("iss", iss);
        } catch (JSONException e) {
            // A failed put leaves that claim out, and the token is still signed.
            e.printStackTrace();
        }
        return obj;
    }
}
