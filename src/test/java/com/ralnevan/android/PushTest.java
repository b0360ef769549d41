/*
 * Checks push through the game. It covers sending to another user and the server's reply, and the
 * enabled flag read back after each write. It also covers broadcasts received in front and in the
 * back, registration, and that the same intent handed over twice is heard once.
 */
package com.ralnevan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.ralnevan.android.unity3d.UnityProxy;

import org.junit.Test;

/** Push: sending, the setting on and off, pushes received in front and in the back, registration. */
public class PushTest extends GameTest {
    /**
     * Prefix for a C2DM receive broadcast; each use appends the pushed extras as JSON.
     */
    private static final String RECEIVE = "broadcast com.google.android.c2dm.intent.RECEIVE ";

    @Test
    public void sendGivesTheServersAnswerAndAnEmptyMessageIsRefusedHere() throws Exception {
        initialize();
        signIn("alice");
        // Three levels of quoting: the Java string, the script argument, and the JSON message
        // inside it.
        steps(PROXY + "PushSend \"1002\" \"{\\\"message\\\":\\\"Your turn!\\\"}\"");
        expect("OnPushSendCompleteSuccess {\"id\":\"1\",\"senderId\":\"1001\",\"recipientId\":\"1002\"", 2000);
        // Answered at once, with the local error: the stand-in server would take an empty message.
        steps(PROXY + "PushSend \"1002\" \"{\\\"message\\\":\\\"\\\"}\"");
        assertTrue(heard("OnPushSendCompleteError {\"code\":10004"));
    }

    @Test
    public void setEnabledIsWhatGetEnabledReads() throws Exception {
        initialize();
        signIn("bob");
        steps(PROXY + "setPushEnabled false");
        expect("OnPushSetEnableCompleteSuccess", 2000);
        steps(PROXY + "getPushEnabled");
        expect("OnPushGetEnableCompleteSuccess false", 2000);
        // With a 300 wait between the two, so the read follows the write.
        steps(PROXY + "setPushEnabled true", "wait 300", PROXY + "getPushEnabled");
        expect("OnPushGetEnableCompleteSuccess true", 2000);
    }

    @Test
    public void pushInFrontGoesToUnityInTheBackToTheTrayAndFromThereToUnityOnce() throws Exception {
        initialize();
        steps(RECEIVE + "{\"message\":\"Hi\",\"extras\":\"{\\\"a\\\":\\\"1\\\"}\"}");
        assertTrue(heard("OnPushHandleReceivedComplete {\"message\":\"Hi\""));
        // Sent while the game is in the back, the push shows in the tray with its title and
        // message. Unity hears nothing yet: the count stays at one, from the push received in
        // front.
        steps("background", RECEIVE + "{\"message\":\"Gift\"}", "wait 300", "tray");
        assertTrue(game.printed().contains("tray: \"Ralnevan SDK\" \"Gift\"\n"));
        assertEquals(1, heardTimes("OnPushHandleReceivedComplete"));
        // Opening that notification delivers the Gift push, and only once.
        steps("notification Ralnevan SDK");
        assertEquals(1, heardTimes("OnPushHandleReceivedComplete {\"message\":\"Gift\""));
    }

    @Test
    public void registrationStoresTheId() throws Exception {
        initialize();
        steps("broadcast com.google.android.c2dm.intent.REGISTRATION {\"registration_id\":\"reg-1\"}");
        assertEquals("reg-1", C2DMBaseReceiver.getRegistrationId());
    }

    @Test
    public void anIntentsPayloadIsHandledOnce() throws Exception {
        initialize();
        Intent intent = new Intent().putExtra("message", "Hi");
        // The same Intent object twice; the second call must not deliver its message again.
        UnityProxy.handleIntent(intent);
        UnityProxy.handleIntent(intent);
        assertEquals(1, heardTimes("OnPushHandleReceivedComplete"));
    }
}
