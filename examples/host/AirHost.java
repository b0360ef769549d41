package host;

import android.app.Activity;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import jp.peldeVan.android.ane.PeldeVanExtension;

import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Host example: plays the Adobe AIR runtime's part for an app that uses the native extension,
 * under Robolectric. It starts the app's activity and instantiates the extension class, then
 * reads a script, one step a line:
 *   create                        the extension creates its context; AIR gives it the activity
 *                                 and reads its function map (the names are printed)
 *   call <function> <args…>       calls the function of that name with FRE arguments (JSON
 *                                 literals: strings, ints, numbers) and prints what it returns
 *   dispose                       disposes the context
 * The outside ad/LTV SDK's stand-in prints what it is given; the functions print their errors.
 */
@RunWith(RobolectricTestRunner.class)
public class AirHost {

    /**
     * JUnitCore builds the test class itself, so the script path reaches it through a system
     * property. The exit code is 0 only when the test passed, after every failure's trace is
     * printed.
     */
    public static void main(String[] args) {
        System.setProperty("air.host.script", args[0]);
        Result result = new JUnitCore().run(AirHost.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void runScript() throws Exception {
        start();
        // Blank lines and lines starting with "#" are skipped. Each step is echoed as "> step"
        // before anything it prints, so the output reads as a transcript.
        for (String line : Files.readAllLines(new File(System.getProperty("air.host.script")).toPath())) {
            if (line.trim().length() > 0 && !line.trim().startsWith("#")) {
                System.out.println("> " + line.trim());
                step(line.trim());
            }
        }
    }

    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private Activity activity;
    private FREExtension extension;
    private FREContext context;
    private Map<String, FREFunction> functions;

    /**
     * Starts the app's activity and instantiates the extension class. Everything printed from here
     * on is also kept for {@link #printed()}.
     */
    public void start() {
        // The original stream is kept so output still reaches the console while every byte is also
        // copied into printed. Autoflush is on, so nothing waits in the PrintStream's buffer.
        final PrintStream out = System.out;
        System.setOut(new PrintStream(new java.io.OutputStream() {
            @Override
            public void write(int b) {
                out.write(b);
                printed.write(b);
            }
        }, true));
        // setup() drives the activity through create, start and resume, so it is live before any
        // step runs.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        extension = new PeldeVanExtension();
        extension.initialize();
    }

    public String printed() {
        return new String(printed.toByteArray(), StandardCharsets.UTF_8);
    }

    public void step(String line) throws Exception {
        // The line splits into at most three words, so for `call f "a b" 3` all arguments stay
        // together in words[2].
        String[] words = line.split("\\s+", 3);
        switch (words[0]) {
            case "create":
                // Every "call" and "dispose" needs a "create" before it: context and functions
                // stay null until then.
                context = extension.createContext("");
                context.setActivity(activity);
                functions = context.getFunctions();
                System.out.println("functions: " + new TreeSet<>(functions.keySet()));
                break;
            case "call":
                List<Object> args = new ArrayList<>();
                // Whitespace-separated JSON literals, one argument each: `"a b" 3` gives the
                // string and the number 3. With no arguments the function gets an empty array.
                JSONTokener tokener = new JSONTokener(words.length > 2 ? words[2] : "");
                while (tokener.more()) {
                    args.add(tokener.nextValue());
                }
                System.out.println("returns " + call(words[1], args.toArray()));
                break;
            case "dispose":
                context.dispose();
                break;
            default:
                throw new IllegalArgumentException("Unknown step: " + line);
        }
    }

    /**
     * Calls the function of that name as AIR does, each argument wrapped as an FREObject.
     */
    public FREObject call(String name, Object... args) {
        FREObject[] objects = new FREObject[args.length];
        for (int i = 0; i < args.length; i++) {
            objects[i] = new FREObject(args[i]);
        }
        // The name must be one of those printed at "create".
        return functions.get(name).call(context, objects);
    }
}
