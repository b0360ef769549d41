package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.Process;

import com.ralnevan.android.utils.sharedkeyvaluestore.IKeyValueStore;
import com.ralnevan.android.utils.sharedkeyvaluestore.KeyValueStore;
import com.ralnevan.android.utils.sharedkeyvaluestore.SharedKeyValueStoreService;
import com.ralnevan.android.utils.sharedkeyvaluestore.Value;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBinder;

/**
 * The host example's step "kv": another app on the device uses the game's shared key-value store.
 *   kv get|has <key> [same|other]    it binds SharedKeyValueStoreService and calls it, signed with
 *   kv set <key> <text> [same|other] the game's key ("same", the default) or another key ("other")
 *   kv task <key>                    the game itself looks the key up with KeyValueStore's
 *                                    asynchronous lookup
 * The device's part is Robolectric's: the other app's package, uid and signature (compared by
 * DevicePackageManager), the binding, and the caller's uid during the call, which crosses processes
 * (the binder is only reached through transactions). It prints what the caller gets.
 */
final class KeyValueCaller {
    /**
     * The game's package is signed with GAME_KEY at every bind. A caller is signed with either
     * key.
     */
    private static final Signature GAME_KEY = new Signature("0a1b2c3d");
    private static final Signature OTHER_KEY = new Signature("4e5f6a7b");

    static void step(String rest) throws Exception {
        String[] words = rest.split("\\s+");
        if (words[0].equals("task")) {
            task(words[1]);
            return;
        }
        boolean set = words[0].equals("set");
        // The signer is the word after the key, or after the text for "set". For example, "set k
        // hi other" gives "other". The text is a single word, since the line is split on
        // whitespace.
        String signer = (words.length > (set ? 3 : 2)) ? words[set ? 3 : 2] : "same";
        // Each signer gets its own uid and package, so DevicePackageManager compares that
        // package's signature with the game's.
        int uid = signer.equals("same") ? 10101 : 10102;
        IKeyValueStore store = bind(uid, signer.equals("same") ? GAME_KEY : OTHER_KEY);
        // Set after bind, so only the store call itself runs as the caller's uid.
        ShadowBinder.setCallingUid(uid);
        try {
            switch (words[0]) {
                case "get":
                    System.out.println("caller (" + signer + ") gets \"" + store.get(words[1]).getText() + "\"");
                    break;
                case "has":
                    System.out.println("caller (" + signer + ") has " + words[1] + ": " + store.has(words[1]));
                    break;
                case "set":
                    store.set(words[1], text(words[2]));
                    System.out.println("caller (" + signer + ") sets " + words[1] + " to \"" + words[2] + "\": no error");
                    break;
                default:
                    throw new IllegalArgumentException("Unknown kv step: " + rest);
            }
        } finally {
            // Runs even when the call throws. The next step then starts with the host's own uid
            // and a fresh service.
            ShadowBinder.setCallingUid(Process.myUid());
            unbind();
        }
    }

    /** A Value with that text: Value has no setter, so it is read from a parcel. */
    private static Value text(String text) {
        Parcel parcel = Parcel.obtain();
        parcel.writeString(text);
        // Rewinds, so the creator reads what was just written.
        parcel.setDataPosition(0);
        Value value = Value.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return value;
    }

    private static ServiceController<SharedKeyValueStoreService> service;
    private static ServiceConnection connection;

    /**
     * The other app (package "other.app.<uid>", signed with that key) binds the game's service by
     * its action; the device starts the service and hands over its binder.
     */
    private static IKeyValueStore bind(int uid, Signature key) {
        Application app = RuntimeEnvironment.getApplication();
        // The game's signature and uid mapping are set again at each bind, so both are in place
        // whatever ran before.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[] {GAME_KEY};
        shadowOf(app.getPackageManager()).setPackagesForUid(Process.myUid(), app.getPackageName());
        PackageInfo caller = new PackageInfo();
        caller.packageName = "other.app." + uid;
        caller.applicationInfo = new ApplicationInfo();
        caller.applicationInfo.packageName = caller.packageName;
        caller.signatures = new Signature[] {key};
        // Installed again at each bind; the same package name is used each time for a given uid.
        shadowOf(app.getPackageManager()).installPackage(caller);
        shadowOf(app.getPackageManager()).setPackagesForUid(uid, caller.packageName);

        Intent intent = new Intent(IKeyValueStore.class.getName()).setPackage(app.getPackageName());
        ComponentName component = new ComponentName(app, SharedKeyValueStoreService.class);
        // A new service for each step; unbind destroys it.
        service = Robolectric.buildService(SharedKeyValueStoreService.class, intent).create();
        final IBinder binder = service.get().onBind(intent);
        // queryLocalInterface answers null, so Stub.asInterface wraps the binder in a proxy that
        // goes through transact, as across processes. Otherwise it would hand back the service's
        // own object.
        IBinder remote = (IBinder) java.lang.reflect.Proxy.newProxyInstance(IBinder.class.getClassLoader(), new Class<?>[] {IBinder.class},
                (proxy, method, args) -> method.getName().equals("queryLocalInterface") ? null : method.invoke(binder, args));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, remote);
        final IKeyValueStore[] bound = new IKeyValueStore[1];
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                bound[0] = IKeyValueStore.Stub.asInterface(binder);
                System.out.println("caller binds " + name.getClassName().substring(name.getClassName().lastIndexOf('.') + 1));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        app.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        // onServiceConnected is delivered on the main looper. Idling runs it, so bound[0] is set
        // before it is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return bound[0];
    }

    private static void unbind() {
        RuntimeEnvironment.getApplication().unbindService(connection);
        service.unbind().destroy();
    }

    /**
     * The game's own asynchronous lookup; the step runs the main looper until the result comes (at
     * most 5 s).
     */
    private static void task(final String key) throws InterruptedException {
        final boolean[] delivered = new boolean[1];
        new KeyValueStore(RuntimeEnvironment.getApplication()).get(key, new KeyValueStore.Callback() {
            @Override
            public void onResult(Value value) {
                delivered[0] = true;
                System.out.println("task delivers " + key + ": \"" + value.getText() + "\" (hasContent " + value.hasContent()
                        + ") on the main thread: " + (Looper.myLooper() == Looper.getMainLooper()));
            }
        });
        // 500 rounds of 10 ms, about 5 s, ending early once the result arrives. If it never
        // arrives, nothing is printed.
        for (int i = 0; i < 500 && !delivered[0]; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
