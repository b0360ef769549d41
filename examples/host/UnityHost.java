package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnevan.android.unity3d.RalnevanUnitySDKActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/**
 * Host example: plays Unity's part (static calls from C#) and the device's part (activities,
 * dialogs, web views, the person's taps) for a game whose main activity is
 * RalnevanUnitySDKActivity, under Robolectric. It reads a script, one step a line:
 *   call <class> <method> <args…>   a static call as C#'s AndroidJavaClass.CallStatic makes it
 *                                    (arguments as JSON literals; a JSON array for String[];
 *                                    $last for the object the previous call returned)
 *   new <class> <method> <args…>    the same call on a new instance
 *   wait <ms>                        lets the main looper and background work run that long
 *   web <url>                        the person taps a link with that address in the web view
 *                                    now shown ("/path" is on the stand-in server)
 *   tap <label>                      the person taps the button with that label in the dialog
 *   back                             the person presses back
 *   recreate                         the device recreates the game's activity (a configuration
 *                                    change)
 *   screen                           prints the texts, images and web views the game's screen
 *                                    shows over it (buttons), with where each image and web view is
 *   broadcast <action> <extras>      the device (or the Play Store, or the push service) sends a
 *                                    broadcast; extras as a JSON object ("name:long" for a long)
 *   buy <sku> <order-id>             the game buys an item through the Play Store (see
 *                                    BillingDevice, which also runs the services the app starts)
 *   kv <get|has|set|task> <key> …    another app uses the game's shared key-value store (see
 *                                    KeyValueCaller)
 *   alarms <seconds>                 the device's clock moves on that long: it fires the alarms due
 *   tray                             prints what the notification tray holds
 *   notification <title>             the person taps the notification with that title in the tray
 *   background                       the game goes to the back: the device pauses and stops its
 *                                    activity on top
 *   foreground                       the game comes back: the device restarts and resumes it
 *   server <path>                    asks the stand-in server for that path (e.g. what the
 *                                    analytics collector holds) and prints its answer
 * It prints each UnitySendMessage (the Unity stand-in does), each dialog shown, each activity
 * started (a singleTask one already running gets the intent instead), each URL a web view loads
 * and each intent that leaves the app.
 * The app's data directory is kept in the directory named by "unity.host.device" between runs, as
 * a device keeps it between starts of the game.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceWebView.class, DevicePackageManager.class})
public class UnityHost {

    // Same runner as AirHost's: the script path passes as a system property, and the exit code is
    // 0 only on success.
    public static void main(String[] args) {
        System.setProperty("unity.host.script", args[0]);
        Result result = new JUnitCore().run(UnityHost.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void runScript() throws Exception {
        // The default is "target/unity-host-device". Nothing is copied in when it does not exist
        // yet.
        File device = new File(System.getProperty("unity.host.device", "target/unity-host-device"));
        copyTree(device, RuntimeEnvironment.getApplication().getDataDir());
        start();
        for (String line : Files.readAllLines(new File(System.getProperty("unity.host.script")).toPath())) {
            if (line.trim().length() > 0 && !line.trim().startsWith("#")) {
                System.out.println("> " + line.trim());
                step(line.trim());
            }
        }
        // Stopped before copying back, so files the app writes while its activities are destroyed
        // are kept too.
        stop();
        copyTree(RuntimeEnvironment.getApplication().getDataDir(), device);
    }

    // The game
    // ////////////////////////////////////////////////////////////////////////////
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    // Dialogs already reported as shown, so each is reported once when shown and once when closed.
    private final List<Dialog> knownDialogs = new ArrayList<>();
    // Keyed by identity. Data loads are compared by reference, so loading equal data again still
    // counts as a new page.
    private final Map<WebView, String> loadedUrls = new IdentityHashMap<>();
    private final Map<WebView, Object> loadedData = new IdentityHashMap<>();
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private final BillingDevice billing = new BillingDevice();
    private Object lastResult;
    private PrintStream console;

    /**
     * Starts the game's main activity. Everything printed from here on is also kept for
     * {@link #printed()}.
     */
    public void start() {
        final PrintStream out = System.out;
        console = out;
        // The list is static and outlives a run in the same JVM; views from an earlier run would
        // otherwise be browsed again.
        synchronized (DeviceWebView.LOADED) {
            DeviceWebView.LOADED.clear();
        }
        System.setOut(new PrintStream(new java.io.OutputStream() {
            @Override
            public void write(int b) {
                out.write(b);
                // Background threads print too, and printed() reads under the same lock.
                synchronized (printed) {
                    printed.write(b);
                }
            }
        }, true));
        billing.start();
        activities.add(Robolectric.buildActivity(RalnevanUnitySDKActivity.class).setup());
        // Reports whatever the game's onCreate started or showed.
        settle();
    }

    /**
     * The game goes away: its activities are destroyed.
     */
    public void stop() {
        // Top to bottom. Only the top activity is resumed, so only it is paused; the ones under it
        // were stopped when covered.
        for (int i = activities.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = activities.get(i);
            if (i == activities.size() - 1) {
                controller.pause();
            }
            controller.stop().destroy();
        }
        activities.clear();
        billing.stop();
        settle();
        // Restored last, so what the final settle prints is still recorded.
        System.setOut(console);
    }

    public String printed() {
        synchronized (printed) {
            return new String(printed.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    public Activity topActivity() {
        return activities.get(activities.size() - 1).get();
    }

    public void step(String line) throws Exception {
        // The command word, then the rest of the line as one string for the step to parse.
        String[] words = line.split("\\s+", 2);
        String rest = (words.length > 1) ? words[1] : "";
        switch (words[0]) {
            case "call":
            case "new":
                call(words[0].equals("new"), rest);
                break;
            case "wait":
                waitFor(Long.parseLong(rest));
                break;
            case "web":
                web(rest);
                break;
            case "tap":
                tap(rest);
                break;
            case "back":
                back();
                break;
            case "recreate":
                recreate();
                break;
            case "broadcast":
                broadcast(rest);
                break;
            case "buy":
                BillingDevice.buy(rest);
                break;
            case "kv":
                KeyValueCaller.step(rest);
                break;
            case "alarms":
                fireAlarms(Long.parseLong(rest));
                break;
            case "screen":
                screen();
                break;
            case "tray":
                tray();
                break;
            case "notification":
                tapNotification(rest);
                break;
            case "background":
            case "foreground":
                toBack(words[0].equals("background"));
                break;
            case "server":
                askServer(rest);
                break;
            default:
                throw new IllegalArgumentException("Unknown step: " + line);
        }
        // After every step, activities, dialogs and web views the step caused are reported and
        // handled before the next line.
        settle();
    }

    /**
     * Prints the texts shown on the top activity's screen, outside dialogs.
     */
    public void screen() {
        List<View> views = new ArrayList<>();
        collect(topActivity().getWindow().getDecorView(), View.class, views);
        StringBuilder texts = new StringBuilder("screen:");
        for (View view : views) {
            if (!view.isShown()) {
                continue;
            }
            // Buttons are TextViews too, so their labels print here. Empty texts are left out.
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                texts.append(" [").append(((TextView) view).getText()).append("]");
            } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
                int[] where = new int[2];
                view.getLocationInWindow(where);
                // 0 when the drawable did not come from a resource; such an image is shown as
                // "image".
                int image = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
                texts.append(" [").append(image > 0 ? view.getResources().getResourceEntryName(image) : "image")
                        .append(" at ").append(where[0]).append(",").append(where[1]).append("]");
            } else if (view instanceof WebView) {
                int[] where = new int[2];
                view.getLocationInWindow(where);
                texts.append(" [web view ").append(shadowOf((WebView) view).getLastLoadedUrl()).append(" at ")
                        .append(where[0]).append(",").append(where[1]).append("]");
            }
        }
        System.out.println(texts);
    }

    /**
     * The device destroys the game's activity and creates it again.
     */
    public void recreate() {
        // Always the game's main activity, at the bottom, even when others are over it.
        ActivityController<? extends Activity> game = activities.get(0);
        game.recreate();
        System.out.println("activity recreated: " + game.get().getClass().getSimpleName());
    }

    /**
     * The game goes to the back (the person switches to another app) or comes back to the front:
     * the device pauses and stops its activity on top, or restarts and resumes it.
     */
    public void toBack(boolean back) {
        ActivityController<? extends Activity> top = activities.get(activities.size() - 1);
        if (back) {
            top.pause().stop();
        } else {
            top.restart().start().resume();
        }
        System.out.println(back ? "game in the back" : "game in front");
    }

    /**
     * Asks the stand-in server for a path (GET) and prints its status and answer.
     */
    public void askServer(String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(server(path)).openConnection();
        int status = connection.getResponseCode();
        // HttpURLConnection gives the body of a 4xx or 5xx answer only through the error stream.
        java.io.InputStream in = (status < 400) ? connection.getInputStream() : connection.getErrorStream();
        System.out.println("server answers " + status + ": " + new String(in.readAllBytes(), StandardCharsets.UTF_8));
    }

    /**
     * A broadcast as the device sends it, to the receivers of the app.
     */
    public void broadcast(String rest) throws Exception {
        String[] words = rest.split("\\s+", 2);
        Intent intent = new Intent(words[0]);
        JSONObject extras = new JSONObject(words.length > 1 ? words[1] : "{}");
        for (java.util.Iterator<String> keys = extras.keys(); keys.hasNext();) {
            String key = keys.next();
            Object value = extras.get(key);
            // A key "name:long" puts a long extra "name": {"t:long": 5} gives t = 5L. Ints and
            // booleans keep their type; anything else, doubles included, goes in as text.
            if (key.endsWith(":long")) {
                intent.putExtra(key.substring(0, key.length() - 5), ((Number) value).longValue());
            } else if (value instanceof Integer) {
                intent.putExtra(key, (Integer) value);
            } else if (value instanceof Boolean) {
                intent.putExtra(key, (Boolean) value);
            } else {
                intent.putExtra(key, String.valueOf(value));
            }
        }
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }

    private void call(boolean onInstance, String rest) throws Exception {
        String[] words = rest.split("\\s+", 3);
        Class<?> cls = Class.forName(words[0]);
        List<Object> args = new ArrayList<>();
        if (words.length > 2) {
            JSONTokener tokener = new JSONTokener(words[2]);
            while (tokener.more()) {
                Object value = tokener.nextValue();
                // The string "$last" becomes the previous call's result, which is null after a
                // call that returns void.
                args.add("$last".equals(value) ? lastResult : value);
            }
        }
        // The first public method matching name, argument count and static or not is called.
        // Overloads are told apart only by their number of arguments.
        for (Method method : cls.getMethods()) {
            if (method.getName().equals(words[1]) && method.getParameterCount() == args.size()
                    && Modifier.isStatic(method.getModifiers()) != onInstance) {
                Object[] values = new Object[args.size()];
                Class<?>[] types = method.getParameterTypes();
                for (int i = 0; i < values.length; i++) {
                    values[i] = convert(args.get(i), types[i]);
                }
                // A "new" call needs a public no-argument constructor.
                Object result = method.invoke(onInstance ? cls.getConstructor().newInstance() : null, values);
                lastResult = result;
                if (method.getReturnType() != void.class) {
                    System.out.println("returns " + result);
                }
                return;
            }
        }
        throw new NoSuchMethodException(rest);
    }

    private static Object convert(Object value, Class<?> type) {
        if (type == int.class) {
            // JSON numbers are fitted to the parameter, e.g. 3 for a double gives 3.0. A String
            // parameter takes any literal as text (5 gives "5"). Other values pass as parsed.
            return ((Number) value).intValue();
        } else if (type == long.class) {
            return ((Number) value).longValue();
        } else if (type == double.class) {
            return ((Number) value).doubleValue();
        } else if (type == String[].class) {
            JSONArray array = (JSONArray) value;
            String[] strings = new String[array.length()];
            for (int i = 0; i < strings.length; i++) {
                strings[i] = array.optString(i);
            }
            return strings;
        } else if (type == String.class && !(value instanceof String)) {
            return String.valueOf(value);
        }
        return value;
    }

    /**
     * Runs the main looper and lets background work go on for that long; the looper's clock keeps
     * in step with the real one, as on a device.
     */
    public void waitFor(long ms) throws InterruptedException {
        // Each round sleeps 10 ms of real time, then advances the looper by the time passed,
        // capped at ms. "wait 25" runs rounds at about 10, 20 and 25 ms. Even "wait 0" runs one
        // round.
        long start = System.currentTimeMillis();
        long ran = 0;
        do {
            Thread.sleep(10);
            long now = Math.min(System.currentTimeMillis() - start, ms);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - ran));
            ran = now;
            // Settles every round, so pages and activities started while waiting are handled at
            // once, not at the end.
            settle();
        } while (ran < ms);
    }

    // The device
    // ////////////////////////////////////////////////////////////////////////////
    /**
     * Runs what is due on the main looper, then reports and acts on what changed: activities the
     * app starts or finishes, dialogs it shows, pages its web views load.
     */
    public void settle() {
        // Order matters: posted work first, then started services, then started activities. Each
        // start is followed by an idle, since starting one may start another.
        shadowOf(Looper.getMainLooper()).idle();
        billing.settle();
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            startActivity(intent);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Only finishing activities at the top are closed. The one then on top is restarted and
        // resumed.
        while (!activities.isEmpty() && topActivity().isFinishing()) {
            ActivityController<? extends Activity> finished = activities.remove(activities.size() - 1);
            System.out.println("activity closes: " + finished.get().getClass().getSimpleName());
            finished.pause().stop().destroy();
            if (!activities.isEmpty()) {
                activities.get(activities.size() - 1).restart().start().resume();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && !knownDialogs.contains(dialog)) {
                knownDialogs.add(dialog);
                System.out.println("dialog shown: " + describe(dialog));
            } else if (!dialog.isShowing() && knownDialogs.remove(dialog)) {
                System.out.println("dialog closed: " + dialog.getClass().getSimpleName());
            }
        }
        List<WebView> views;
        synchronized (DeviceWebView.LOADED) {
            // A copy, since loads may add views meanwhile and browse() settles again while this
            // loop runs.
            views = new ArrayList<>(DeviceWebView.LOADED);
        }
        for (WebView view : views) {
            ShadowWebView shadow = shadowOf(view);
            String url = shadow.getLastLoadedUrl();
            Object data = shadow.getLastLoadData();
            // New data wins over a URL; the page is reported by its title.
            if (data != null && data != loadedData.get(view)) {
                loadedData.put(view, data);
                System.out.println("web view shows a page: " + title(shadow.getLastLoadData().data));
            } else if (url != null && !url.equals(loadedUrls.get(view))) {
                // Recorded before browse, whose own settle would otherwise load the same URL
                // again.
                loadedUrls.put(view, url);
                System.out.println("web view loads " + url);
                browse(view, url);
            }
        }
    }

    private void startActivity(Intent intent) {
        ComponentName component = intent.getComponent();
        Class<? extends Activity> cls = null;
        // Only classes of the app's own package that can be found run here. Anything else is
        // reported as leaving the app, and BillingDevice checks whether it was opened for a
        // result.
        if (component != null && component.getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
            try {
                cls = Class.forName(component.getClassName()).asSubclass(Activity.class);
            } catch (ClassNotFoundException e) {
                cls = null;
            }
        }
        if (cls == null) {
            System.out.println("opens outside: " + intent.getAction() + " " + intent.getDataString());
            billing.openedOutside(topActivity());
            return;
        }
        if (newIntent(cls, intent)) {
            return;
        }
        System.out.println("activity starts: " + cls.getSimpleName());
        ActivityController<? extends Activity> top = activities.get(activities.size() - 1);
        // The device's order: the old top pauses, the new activity is created and resumed, then
        // the old top stops.
        top.pause();
        ActivityController<? extends Activity> started = Robolectric.buildActivity(cls, intent).setup();
        top.stop();
        activities.add(started);
    }

    /**
     * An activity the manifest declares singleTask that is running gets the intent (onNewIntent)
     * instead of a new one: the activities over it close, and it comes to the front.
     */
    private boolean newIntent(Class<? extends Activity> cls, Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        try {
            // The launch mode comes from the manifest; an activity it does not list starts
            // normally.
            if (app.getPackageManager().getActivityInfo(new ComponentName(app, cls), 0).launchMode != ActivityInfo.LAUNCH_SINGLE_TASK) {
                return false;
            }
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        for (int i = 0; i < activities.size(); i++) {
            ActivityController<? extends Activity> running = activities.get(i);
            if (running.get().getClass() == cls) {
                while (activities.size() > i + 1) {
                    ActivityController<? extends Activity> over = activities.remove(activities.size() - 1);
                    System.out.println("activity closes: " + over.get().getClass().getSimpleName());
                    (over.get().isResumed() ? over.pause() : over).stop().destroy();
                }
                System.out.println("activity gets the intent: " + cls.getSimpleName());
                if (running.get().isResumed()) {
                    // onNewIntent arrives while paused, then the activity resumes; a stopped one
                    // is restarted first.
                    running.pause().newIntent(intent).resume();
                } else {
                    running.restart().start().newIntent(intent).resume();
                }
                return true;
            }
        }
        return false;
    }

    private static String describe(Dialog dialog) {
        if (dialog instanceof AlertDialog) {
            AlertDialog alert = (AlertDialog) dialog;
            // Newlines are escaped so each dialog prints on one line. Buttons are listed positive,
            // neutral, negative, visible ones only.
            StringBuilder text = new StringBuilder("\"" + shadowOf(alert).getTitle() + "\" \"" + shadowOf(alert).getMessage() + "\"");
            for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE}) {
                if (alert.getButton(which) != null && alert.getButton(which).getVisibility() == View.VISIBLE) {
                    text.append(" [").append(alert.getButton(which).getText()).append("]");
                }
            }
            return text.toString().replace("\n", "\\n");
        }
        return dialog.getClass().getSimpleName();
    }

    /**
     * The windows on screen, bottom to top: each activity, then the dialogs it shows.
     */
    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        for (ActivityController<? extends Activity> controller : activities) {
            roots.add(controller.get().getWindow().getDecorView());
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                // A dialog belongs to the activity its context unwraps to. It follows its activity
                // in the list, so later roots are higher.
                if (dialog.isShowing() && dialog.getWindow() != null && ownerOf(dialog) == controller.get()) {
                    roots.add(dialog.getWindow().getDecorView());
                }
            }
        }
        return roots;
    }

    /**
     * The dialog shown on top of the top activity, or null.
     */
    private Dialog topDialog() {
        Dialog top = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // The last showing dialog of the top activity, in the order they were shown.
            if (dialog.isShowing() && ownerOf(dialog) == topActivity()) {
                top = dialog;
            }
        }
        return top;
    }

    /**
     * The activity whose window a dialog was made for.
     */
    private static Activity ownerOf(Dialog dialog) {
        android.content.Context context = dialog.getContext();
        // Dialogs often get a wrapper around the activity, such as a themed one. The chain is
        // unwrapped until an Activity or a plain Context.
        while (!(context instanceof Activity) && context instanceof android.content.ContextWrapper) {
            context = ((android.content.ContextWrapper) context).getBaseContext();
        }
        return (context instanceof Activity) ? (Activity) context : null;
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> into) {
        if (type.isInstance(view)) {
            into.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), type, into);
            }
        }
    }

    /**
     * The web view shown on top: in the newest showing dialog, or else in the top activity.
     */
    private WebView shownWebView() {
        List<View> roots = roots();
        // Searched from the top window down, and within a window from the last view in tree order;
        // only shown views count.
        for (int i = roots.size() - 1; i >= 0; i--) {
            List<WebView> views = new ArrayList<>();
            collect(roots.get(i), WebView.class, views);
            for (int j = views.size() - 1; j >= 0; j--) {
                if (views.get(j).isShown()) {
                    return views.get(j);
                }
            }
        }
        throw new IllegalStateException("No web view is shown.");
    }

    private static String server(String url) {
        // "/shop" becomes the "ralnevan.server" address plus "/shop"; full URLs are left as they
        // are.
        return url.startsWith("/") ? System.getProperty("ralnevan.server") + url : url;
    }

    /**
     * The person taps a link: the page's client decides, and a link it leaves to the web view is
     * loaded there.
     */
    public void web(String url) {
        WebView view = shownWebView();
        url = server(url);
        WebViewClient client = shadowOf(view).getWebViewClient();
        if (!client.shouldOverrideUrlLoading(view, url)) {
            view.loadUrl(url);
        }
    }

    /**
     * What the web view's engine does with a load: fetches the page (with the cookies the app set),
     * follows a redirect through the client as a navigation, and reports the page loaded, or the
     * error when the server cannot be reached.
     */
    private void browse(WebView view, String url) {
        WebViewClient client = shadowOf(view).getWebViewClient();
        // Only http and https loads on a view with a client are fetched; other loads are only
        // reported.
        if (client == null || !(url.startsWith("http://") || url.startsWith("https://"))) {
            return;
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Redirects are not followed here, so the client sees each one as a navigation and may
            // take it over.
            connection.setInstanceFollowRedirects(false);
            String cookie = CookieManager.getInstance().getCookie(url);
            if (cookie != null) {
                connection.setRequestProperty("Cookie", cookie);
            }
            int status = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            if (location != null) {
                location = java.net.URI.create(url).resolve(location).toString();
            }
            // For a status of 400 or more this throws, so such a page is reported through
            // onReceivedError too.
            connection.getInputStream().close();
            // A redirect gets onPageStarted but no onPageFinished for its own URL.
            client.onPageStarted(view, url, null);
            if (status >= 300 && status < 400 && location != null) {
                System.out.println("web view is sent to " + location);
                if (!client.shouldOverrideUrlLoading(view, location)) {
                    view.loadUrl(location);
                }
            } else {
                client.onPageFinished(view, url);
            }
        } catch (IOException e) {
            System.out.println("web view cannot load " + url + ": " + e);
            client.onReceivedError(view, WebViewClient.ERROR_CONNECT, e.toString(), url);
        }
        // Settles so the redirect's target, once loaded, is browsed too.
        settle();
    }

    private static String title(String html) {
        int start = html.indexOf("<title>");
        int end = html.indexOf("</title>");
        // 7 is the length of "<title>": "<title>Shop</title>" gives "Shop". A page with no title
        // prints whole.
        return (start >= 0 && end > start) ? html.substring(start + 7, end) : html;
    }

    /**
     * The person taps the button with that label in the dialog shown on top of the top activity.
     */
    public void tap(String label) {
        Dialog dialog = topDialog();
        if (dialog == null) {
            throw new IllegalStateException("No dialog is shown.");
        }
        List<TextView> views = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), TextView.class, views);
        for (TextView view : views) {
            // The first clickable view in tree order whose text equals the label exactly.
            if (label.contentEquals(view.getText()) && view.isClickable()) {
                view.performClick();
                return;
            }
        }
        throw new IllegalStateException("The dialog shown has no button " + label);
    }

    /**
     * The person presses back: on the dialog shown on top, or else on the top activity.
     */
    public void back() {
        // A Play Store page opened for a result takes the back press before any dialog or
        // activity.
        if (billing.back()) {
            return;
        }
        Dialog dialog = topDialog();
        if (dialog != null) {
            // Down, then up, as a real key press arrives; back handling acts on the release.
            dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            return;
        }
        Activity activity = topActivity();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /**
     * The device's clock moves on that many seconds: it fires each alarm due by then (wall-clock
     * time).
     */
    public void fireAlarms(long seconds) {
        // For example, 60 gives now plus 60000 ms. The clock itself does not move, and later steps
        // count from the real time again.
        long due = System.currentTimeMillis() + seconds * 1000;
        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (alarm.getTriggerAtMs() <= due) {
                Intent intent = shadowOf(alarm.operation).getSavedIntent();
                // Printed by target class, or by action when the intent names no component.
                System.out.println("alarm fires: " + (intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction()));
                alarms.fireAlarm(alarm);
            }
        }
    }

    private static List<Notification> posted() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }

    /**
     * Prints what the notification tray holds: the title and text of each notification posted.
     */
    public void tray() {
        List<Notification> notifications = posted();
        if (notifications.isEmpty()) {
            System.out.println("tray: empty");
        }
        for (Notification notification : notifications) {
            System.out.println("tray: \"" + shadowOf(notification).getContentTitle() + "\" \"" + shadowOf(notification).getContentText() + "\"");
        }
    }

    /**
     * The person taps the notification with that title: its content intent is sent (an activity it
     * starts is launched by {@link #settle()}).
     */
    public void tapNotification(String title) throws Exception {
        for (Notification notification : posted()) {
            if (title.contentEquals(shadowOf(notification).getContentTitle())) {
                // The first notification with that exact title; settle launches any activity it
                // starts.
                notification.contentIntent.send();
                return;
            }
        }
        throw new IllegalStateException("The tray holds no notification " + title);
    }

    private static void copyTree(File from, File to) throws IOException {
        // A missing source copies nothing.
        if (!from.isDirectory()) {
            return;
        }
        for (File file : from.listFiles()) {
            File target = new File(to, file.getName());
            if (file.isDirectory()) {
                target.mkdirs();
                copyTree(file, target);
            } else {
                to.mkdirs();
                // Existing files are replaced. Files the target has and the source lacks stay.
                Files.copy(file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
