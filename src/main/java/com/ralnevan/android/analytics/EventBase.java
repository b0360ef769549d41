/*
 * Gathers device, app, SDK, region and user attributes once, at construction time. toJson then
 * combines them with fixed event-class values and the current time into a new JSONObject. Each
 * collected attribute is added only when it is non-null and non-empty, so a missing attribute
 * leaves out its key rather than sending an empty string. HeartbeatController builds a new
 * instance for every beat, so these lookups run once per event.
 */
package com.ralnevan.android.analytics;

import com.ralnevan.android.ActivityStateManager;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.SdkUtils;
import com.ralnevan.android.TrackingReceiver;
import com.ralnevan.android.UserManager;
import com.ralnevan.android.utils.PlatformUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class EventBase {
    /* fixed fields */
    private String deviceId = DeviceId.getDeviceId();
    private String androidId = "android_id";
    private String bundleId = null;
    private String sdkType = null;
    private String sdkVersion = null;
    private String installReferrer = null;
    private String sku = null;
    private String eventTime = null;
    private String hardwareRev = null;
    private String hardwareType = null;
    private String serviceRegion = null;
    private String userId = null;
    private String market = null;

    public EventBase() {
        bundleId = SdkUtils.getBundleId();

        sdkType = PlatformUtils.getTargetWithOs();

        sdkVersion = Ralnevan.getSdkVersion();

        // The install referrer is looked up through the primary activity held by
        // ActivityStateManager.
        installReferrer = TrackingReceiver.getInstallReferrer(ActivityStateManager.getInstance()
            .getPrimaryActivity());

        sku = SdkUtils.getInstance().getAppSku();

        hardwareRev = SdkUtils.getHardwareRevision();

        // Device model name as reported by the platform.
        hardwareType = android.os.Build.MODEL;

        //
        // Region ("srvc"): Japan or Korea, left unset otherwise.
        //
        if (SdkUtils.isJapanRegion()) {
            serviceRegion = "JP";
        } else if (SdkUtils.isKoreaRegion()) {
            serviceRegion = "KR";
        }

        userId = UserManager.getInstance().getUserId();

        // getMarket() must return non-null here, or construction throws.
        market = SdkUtils.getInstance().getMarket().toShortString();
    }

    /**
     * Builds a new object on each call, so evts is the time of this call, not of construction.
     */
    protected JSONObject toJson() {
        JSONObject obj = new JSONObject();

        try {
            /* major release */
            obj.put("arel", Integer.toString(SdkUtils.getInstance().getMajorRelease()));

            /* event creation timestamp */
            obj.put("evts", Long.toString(System.currentTimeMillis()));

            /* event class */
            obj.put("evcl", "PLUS"); /*FIXED*/

            /* Event ID*/
            obj.put("evid", "SHB");

            /* OS release */
            obj.put("osrev", "Android " + android.os.Build.VERSION.RELEASE);

            /* source type */
            obj.put("srcty", "PC");

            /* platform SKU */
            obj.put("pltfmsku", "ANDROID");

            // Each attribute below follows the same rule: its key is present only when the value
            // is non-empty.
            if (deviceId != null && !(deviceId.length() == 0)) {
                obj.put("device_id", deviceId);
            }
            if (androidId != null && !(androidId.length() == 0)) {
                obj.put("a_id", androidId);
            }
            if (bundleId != null && !(bundleId.length() == 0)) {
                obj.put("bundle_identifier", bundleId);
            }
            if (sdkType != null && !(sdkType.length() == 0)) {
                obj.put("sdk_type", sdkType);
            }
            if (sdkVersion != null && !(sdkVersion.length() == 0)) {
                obj.put("sdk_version", sdkVersion);
            }
            if (installReferrer != null && !(installReferrer.length() == 0)) {
                obj.put("install_referrer", installReferrer);
            }
            if (sku != null && !(sku.length() == 0)) {
                obj.put("asku", sku);
            }
            // Put after the default evts, so a non-empty eventTime replaces the call-time
            // timestamp.
            if (eventTime != null && !(eventTime.length() == 0)) {
                obj.put("evts", eventTime);
            }
            if (hardwareRev != null && !(hardwareRev.length() == 0)) {
                obj.put("hwrev", hardwareRev);
            }
            if (hardwareType != null && !(hardwareType.length() == 0)) {
                obj.put("hwty", hardwareType);
            }
            if (serviceRegion != null && !(serviceRegion.length() == 0)) {
                obj.put("srvc", serviceRegion);
            }
            if (userId != null && !(userId.length() == 0)) {
                obj.put("uid", userId);
            }
            if (market != null && !(market.length() == 0)) {
                obj.put("market", market);
            }

        } catch (JSONException e) {
            // The exception is only printed, and the partly filled object is still returned.
            e.printStackTrace();
        }

        return obj;
    }
}
