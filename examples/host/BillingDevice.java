package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.ralnevan.android.GoogleInAppBillingV3Controller;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import standin.billing.PlayStoreBilling;

/**
 * The device's part in in-app billing, for UnityHost: the Play Store's billing services (the
 * stand-in, registered for the app's bindService calls), the services the app starts (run as the
 * device runs them), the billing classes' lines of the device's log (printed as "log <tag>: …"),
 * and a Play Store page the app opened for a result, which the person leaves with "back".
 * Its step "buy <sku> <order-id>": the game buys an item through the version 3 controller (the
 * coin shop's part) and prints what it hears.
 */
final class BillingDevice {
    /**
     * Only log lines whose tag is in this set are printed; all others are dropped.
     */
    private static final Set<String> LOG_TAGS = new HashSet<>(Arrays.asList("RalnevanPurchaseObserver",
            "RalnevanBillingService", "BillingService", "RalnevanSdk", "Security", "GoogleInAppBillingV3Controller",
            "GoogleInAppBillingV3Activity", "PurchaseTracker"));

    /**
     * One controller per service class. A later start of the same class reaches the running
     * instance with a new start id, as a started service keeps running on the device.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Start ids count up across all services, starting at 1.
     */
    private int startIds = 0;
    private Activity waiting = null;
    private ShadowActivity.IntentSenderRequest request = null;
    /**
     * The request already answered with "back". getLastIntentSenderRequest keeps returning it
     * afterwards, and without this it would be taken as a new page.
     */
    private ShadowActivity.IntentSenderRequest answered = null;

    void start() {
        PlayStoreBilling.register();
        // The device's log, as Robolectric writes it ("I/tag: message"), one line at a time
        ShadowLog.stream = new PrintStream(new OutputStream() {
            private final ByteArrayOutputStream line = new ByteArrayOutputStream();

            @Override
            public synchronized void write(int b) {
                if (b != '\n') {
                    line.write(b);
                    return;
                }
                String text = new String(line.toByteArray(), StandardCharsets.UTF_8);
                line.reset();
                int colon = text.indexOf(": ");
                // The tag sits between the level's "X/" and the first ": ". For example,
                // "D/Security: ok" prints "log Security: ok".
                if (text.length() > 2 && text.charAt(1) == '/' && colon > 0 && LOG_TAGS.contains(text.substring(2, colon))) {
                    System.out.println("log " + text.substring(2));
                }
            }
        }, true);
    }

    void settle() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        // Drains every service start the app made. Intents without a component are skipped.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            ComponentName component = intent.getComponent();
            if (component == null) {
                continue;
            }
            ServiceController<? extends Service> service = services.get(component.getClassName());
            try {
                if (service == null) {
                    // The service is created once, with the intent of its first start.
                    service = Robolectric.buildService(Class.forName(component.getClassName()).asSubclass(Service.class), intent).create();
                    services.put(component.getClassName(), service);
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            // The looper is idled after each start, so work the service posts runs before the next
            // start is handled.
            service.withIntent(intent).startCommand(0, ++startIds);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    void stop() {
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
        // Cleared, so a later start builds new services.
        services.clear();
    }

    /**
     * A page outside the app opened: kept when the activity on top opened it for a result.
     */
    void openedOutside(Activity top) {
        ShadowActivity.IntentSenderRequest last = shadowOf(top).getLastIntentSenderRequest();
        // A negative request code means no result is expected, so such a page is not kept for
        // "back".
        if (last != null && last.requestCode >= 0 && last != answered) {
            waiting = top;
            request = last;
        }
    }

    /**
     * The person leaves the page opened for a result, if there is one: the activity that opened
     * it hears RESULT_CANCELED.
     */
    boolean back() {
        if (request == null) {
            return false;
        }
        System.out.println("the person leaves the page");
        // Marked answered before the callback, so an openedOutside during it cannot take the same
        // request again.
        answered = request;
        request = null;
        // The page returns no data, only RESULT_CANCELED.
        shadowOf(waiting).callOnActivityResult(answered.requestCode, Activity.RESULT_CANCELED, null);
        return true;
    }

    static void buy(String rest) {
        // Needs both words: the SKU, then the order id.
        String[] words = rest.split("\\s+");
        GoogleInAppBillingV3Controller.getInstance().purchase(words[0], words[1],
                new GoogleInAppBillingV3Controller.OnPurchaseComplete() {
                    @Override
                    public void onSuccess(String purchaseData, String signature) {
                        System.out.println("game hears: bought " + purchaseData);
                    }

                    @Override
                    public void onCancel() {
                        System.out.println("game hears: purchase cancelled");
                    }

                    @Override
                    public void onError(int code, String message) {
                        System.out.println("game hears: purchase error " + code + " " + message);
                    }
                });
    }
}
