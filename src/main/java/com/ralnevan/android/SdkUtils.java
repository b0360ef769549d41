package com.ralnevan.android;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.ralnevan.android.analytics.DeviceId;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.UuidManager;

/**
 * The configuration given at initialization (region, server mode, consumer key and secret, app
 * id), and what the SDK reads of the device and the platform.
 */
public final class SdkUtils {

    /**
     * getMajorRelease reads the digits before the first dot, so this must contain a dot and begin
     * with a number.
     */
    private static final String VERSION = "1.4.6.5";

    private static SdkUtils instance = null;

    private final Ralnevan.Region region;
    private final Ralnevan.ServerMode serverMode;
    private final String appId;
    private final boolean nativeSdk;
    private final Context context;

    /**
     * The mobile carrier, sent with each signed request of the Unity SDK.
     */
    public interface CarrierSdk {
        String getCarrierName();
    }

    private SdkUtils(Ralnevan.Region region, Ralnevan.ServerMode serverMode, String appId,
            boolean nativeSdk, Context context) {
        this.region = region;
        this.serverMode = serverMode;
        this.appId = appId;
        this.nativeSdk = nativeSdk;
        this.context = context;
    }

    /**
     * Each initialization replaces the configuration.
     */
    static SdkUtils createInstance(Ralnevan.Region region, Ralnevan.ServerMode serverMode, String appId,
            boolean nativeSdk, Context context) {
        // Only the application context is held, so the configuration keeps no activity alive.
        instance = new SdkUtils(region, serverMode, appId, nativeSdk, context.getApplicationContext());
        return instance;
    }

    /**
     * Returns null until the SDK is initialized.
     */
    public static SdkUtils getInstance() {
        return instance;
    }

    /**
     * Throws SDKException until createInstance has run.
     */
    public static void checkInitialized() throws SDKException {
        if (instance == null) {
            throw new SDKException("Ralnevan is not initialized yet.");
        }
    }

    // Server mode
    // ////////////////////////////////////////////////////////////////////////////
    public static boolean isProductionMode() {
        // These mode and region checks answer false before initialization instead of throwing.
        return instance != null && instance.serverMode == Ralnevan.ServerMode.PRODUCTION;
    }

    public static boolean isSandboxMode() {
        return instance != null && instance.serverMode == Ralnevan.ServerMode.SANDBOX;
    }

    /**
     * Sandbox is available exactly when the server mode is SANDBOX.
     */
    public static boolean isSandboxAvailable() {
        return isSandboxMode();
    }

    // Region
    // ////////////////////////////////////////////////////////////////////////////
    public static boolean isJP() {
        return instance != null && instance.region == Ralnevan.Region.JP;
    }

    public static boolean isKR() {
        return instance != null && instance.region == Ralnevan.Region.KR;
    }

    /**
     * Same answer as isJP.
     */
    public static boolean isJapanRegion() {
        return isJP();
    }

    /**
     * Same answer as isKR.
     */
    public static boolean isKoreaRegion() {
        return isKR();
    }

    // Features
    // ////////////////////////////////////////////////////////////////////////////
    /**
     * False for the Unity SDK, which initializes through UnityProxy.
     */
    public static boolean isNativeSdk() {
        return instance != null && instance.nativeSdk;
    }

    /**
     * No restricted text data limit applies to this SDK.
     */
    public static boolean isRestricted() {
        return false;
    }

    /**
     * OAuth header values are encoded once, not twice.
     */
    public static boolean isHeaderEncodingEnabled() {
        return false;
    }

    /**
     * The bank API levels this SDK speaks.
     */
    public static boolean v102Enabled() {
        return true;
    }

    public static boolean v103Enabled() {
        return true;
    }

    /**
     * The SDK swallows no key of the dialogs it shows.
     */
    public static boolean handleKeyEvent(KeyEvent event) {
        return false;
    }

    // Platform and device
    // ////////////////////////////////////////////////////////////////////////////
    public static String getVersion() {
        return VERSION;
    }

    public static String getPlatformName() {
        return "Android";
    }

    public static String getPlatformVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getHardwareRevision() {
        return Build.HARDWARE;
    }

    public static String getBundleId() {
        // Null before initialization.
        return (instance == null) ? null : instance.context.getPackageName();
    }

    public static CarrierSdk getCarrierSdk() {
        // The carrier is read at each call, not when this object is made, so it always uses the
        // current configuration.
        return new CarrierSdk() {
            @Override
            public String getCarrierName() {
                TelephonyManager manager = (instance == null) ? null
                        : (TelephonyManager) instance.context.getSystemService(Context.TELEPHONY_SERVICE);
                String name = (manager == null) ? null : manager.getNetworkOperatorName();
                // Never null: it gives "" when there is no instance, no telephony service or no
                // operator name.
                return (name == null) ? "" : name;
            }
        };
    }

    // Configuration
    // ////////////////////////////////////////////////////////////////////////////
    /**
     * Called on the splash timer's thread; the platform listener hears it on the main thread.
     */
    public void onSplashComplete() {
        // The listener is looked up when the post runs, so one set after the post is still heard.
        // With no listener, nothing happens.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Ralnevan.PlatformListener listener = Ralnevan.getPlatformListener();
                if (listener != null) {
                    listener.onSplashComplete();
                }
            }
        });
    }

    public String getGameId() {
        return appId;
    }

    /**
     * The app's version code, as the native user agent carries it.
     */
    public String getVersionCode() {
        try {
            // The version code in decimal, e.g. 12 gives "12". If the package is not found, it
            // gives "0".
            return Integer.toString(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            return "0";
        }
    }

    /**
     * The app's SKU on the platform is its app id.
     */
    public String getAppSku() {
        return appId;
    }

    public String getTrackingId() {
        // The tracking id is the device UUID.
        return getDeviceUuid();
    }

    public String getDuid() {
        return DeviceId.getDeviceId();
    }

    public String getDeviceUuid() {
        return UuidManager.getInstance().getUuid().toString();
    }

    /**
     * The major number of the SDK's version.
     */
    public int getMajorRelease() {
        return Integer.parseInt(VERSION.substring(0, VERSION.indexOf('.')));
    }

    /**
     * Games of this SDK are sold through the platform's own market.
     */
    public Ralnevan.MarketCode getMarket() {
        // Always MBGA, whatever the region.
        return Ralnevan.MarketCode.MBGA;
    }
}
