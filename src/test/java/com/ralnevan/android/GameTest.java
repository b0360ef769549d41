package com.ralnevan.android;

import static org.junit.Assert.assertTrue;

import host.DeviceWebView;
import host.UnityHost;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.PlatformServer;

/**
 * A game (the Unity host example) against its own stand-in server on a free port.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceWebView.class)
public abstract class GameTest {
    /**
     * Prefix for steps that call static methods on UnityProxy.
     */
    protected static final String PROXY = "call com.ralnevan.android.unity3d.UnityProxy ";

    protected PlatformServer server;
    protected UnityHost game;

    @Before
    public void startGame() throws Exception {
        // Port 0 gives each test its own server on a free port.
        server = PlatformServer.start(0, new File("stubs/server/data"));
        // Set before the game starts, so the SDK talks to this test's server.
        System.setProperty(ServerUrls.SERVER_PROPERTY, server.getUrl());
        game = new UnityHost();
        game.start();
    }

    @After
    public void stopGame() {
        // The game stops before the server, so it makes no calls to a server already gone.
        game.stop();
        server.stop();
    }

    protected void steps(String... lines) throws Exception {
        for (String line : lines) {
            try {
                game.step(line);
            } catch (IllegalStateException e) {
                throw new AssertionError(line + ": " + e.getMessage() + "\n" + game.printed(), e);
            }
        }
    }

    /** Unity initializes the SDK (JP, SANDBOX) and listens for the login. */
    protected void initialize() throws Exception {
        // The "wait 50" lets the listener register before a test goes on to sign in.
        steps(PROXY + "Initialize 0 0 \"game-key\" \"game-secret\" \"100\"", PROXY + "LoginListener", "wait 50");
    }

    /** The person signs in on the stand-in's sign-in page. */
    protected void signIn(String loginId) throws Exception {
        steps(PROXY + "LoginDialog", "wait 50", "web /_sdk_login_submit?app_id=100&login_id=" + loginId
                + "&password=" + loginId + "-pass");
        expect("addLoginListenerComp ", 2000);
    }

    /** Waits up to the time given for Unity to hear the message ("Method text"). */
    protected void expect(String message, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        // Polls every 20 ms until the deadline. With 0 ms it checks only once.
        while (!heard(message) && System.currentTimeMillis() < end) {
            game.waitFor(20);
        }
        assertTrue("Unity did not hear: " + message + "\n" + game.printed(), heard(message));
    }

    protected boolean heard(String message) {
        return heardTimes(message) > 0;
    }

    /** How many messages to "RalnevanCallback" hold the text ("Method text" or a part). */
    protected int heardTimes(String message) {
        int times = 0;
        // Each printed line counts at most once, even if it holds the text twice.
        for (String line : game.printed().split("\n")) {
            // Only messages to RalnevanCallback count. Messages to other objects, such as
            // IconList, are not seen here.
            if (line.startsWith("UnitySendMessage RalnevanCallback.") && line.contains(message)) {
                times++;
            }
        }
        return times;
    }
}
