package standin.billing;

import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.ralnevan.android.iab.IInAppBillingService;
import com.ralnevan.android.iab.IMarketBillingService;

import java.util.Arrays;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/**
 * Stand-in for the Play Store's in-app billing services, which the SDK binds to: version 2
 * (MarketBillingService: a request bundle in, a response bundle out) and version 3
 * (InAppBillingService: the buy intent). It answers unpaid: billing is supported and a purchase
 * gets a buy page, where nothing is ever paid; it sends no broadcasts (the host sends the Play
 * Store's, as the device would). Purchase data is only taken with the nonce the SDK sent, which
 * only a test's own call ({@link #lastNonce()}) can read. It prints each request it answers.
 * Hosts and tests register it with Robolectric for the SDK's bindService calls.
 */
public final class PlayStoreBilling {
    private static final String PLAY_STORE = "com.android.vending";

    private static long requestIds = 0;
    private static long nonce = 0;

    private PlayStoreBilling() {
    }

    /**
     * Makes the app's bindService calls for the two services reach this stand-in.
     */
    public static void register() {
        requestIds = 0;
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        app.setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage(PLAY_STORE),
                new ComponentName(PLAY_STORE, "MarketBillingService"), new Market());
        app.setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage(PLAY_STORE),
                new ComponentName(PLAY_STORE, "InAppBillingService"), new InAppBilling());
    }

    /**
     * The nonce the app sent with its last GET_PURCHASE_INFORMATION request.
     */
    public static long lastNonce() {
        return nonce;
    }

    /**
     * The buy page, an activity of the Play Store.
     */
    private static PendingIntent buyPage(String item) {
        Intent page = new Intent("standin.billing.BUY_PAGE", Uri.parse("item:" + item)).setPackage(PLAY_STORE);
        return PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, page, PendingIntent.FLAG_IMMUTABLE);
    }

    private static final class Market extends IMarketBillingService.Stub {
        @Override
        public Bundle sendBillingRequest(Bundle request) {
            String name = request.getString("BILLING_REQUEST");
            String about = "";
            Bundle response = new Bundle();
            response.putInt("RESPONSE_CODE", 0);
            if (name.equals("REQUEST_PURCHASE")) {
                about = " " + request.getString("ITEM_ID") + " " + request.getString("DEVELOPER_PAYLOAD");
                response.putParcelable("PURCHASE_INTENT", buyPage(request.getString("ITEM_ID")));
            } else if (request.containsKey("NOTIFY_IDS")) {
                about = " " + Arrays.toString(request.getStringArray("NOTIFY_IDS"));
            }
            if (name.equals("GET_PURCHASE_INFORMATION")) {
                nonce = request.getLong("NONCE");
            }
            if (!name.equals("CHECK_BILLING_SUPPORTED")) {
                response.putLong("REQUEST_ID", ++requestIds);
                about += ", request " + requestIds;
            }
            System.out.println("Play Store billing: " + name + about + ": RESULT_OK");
            return response;
        }
    }

    private static final class InAppBilling extends IInAppBillingService.Stub {
        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            System.out.println("Play Store billing: buy intent for " + sku + " (" + developerPayload + "): RESULT_OK");
            Bundle response = new Bundle();
            response.putInt("RESPONSE_CODE", 0);
            response.putParcelable("BUY_INTENT", buyPage(sku));
            return response;
        }
    }
}
