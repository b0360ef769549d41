package com.ralnevan.android;

import static org.junit.Assert.assertTrue;

import host.DeviceWebView;
import host.UnityHost;

import java.io.File;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.PlatformServer;

/**
 * A game (the Unity host example) against the stand-in server on a free port.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceWebView.class)
public abstract class GameTest {
    protected static final String PROXY = "call com.ralnevan.android.unity3d.UnityProxy ";

    protected static PlatformServer server;
    protected UnityHost game;

    @BeforeClass
    public static void startServer() throws Exception {
        server = PlatformServer.start(0, new File("stubs/server/data"));
        System.setProperty(ServerUrls.SERVER_PROPERTY, server.getUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void startGame() {
        game = new UnityHost();
        game.start();
    }

    @After
    public void stopGame() {
        game.stop();
    }

    protected void steps(String... lines) throws Exception {
        for (String line : lines) {
            game.step(line);
        }
    }

    /** Unity initializes the SDK (JP, SANDBOX) and listens for the login. */
    protected void initialize() throws Exception {
        steps(PROXY + "Initialize 0 0 \"game-key\" \"game-secret\" \"100\"", PROXY + "LoginListener", "wait 50");
    }

    /** Waits up to the time given for Unity to hear the message ("Method text"). */
    protected void expect(String message, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!heard(message) && System.currentTimeMillis() < end) {
            game.waitFor(20);
        }
        assertTrue("Unity did not hear: " + message + "\n" + game.printed(), heard(message));
    }

    protected boolean heard(String message) {
        return game.printed().contains("UnitySendMessage RalnevanCallback." + message);
    }
}
