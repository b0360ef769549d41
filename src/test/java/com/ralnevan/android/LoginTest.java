/*
 * Signs users in, fails, cancels, dismisses and signs out through the game's script steps. Each
 * test then checks which listener messages were heard and whether UserManager still holds a user
 * id.
 */
package com.ralnevan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Sign-in and sign-out through the stand-in's sign-in page. */
public class LoginTest extends GameTest {

    @Test
    public void signInAndTheStoredSessionAfterARestart() throws Exception {
        initialize();
        signIn("alice");
        expect("addLoginListenerComp 1001", 0);
        // A new process starts with no user in memory; the stored session signs alice in again.
        UserManager.getInstance().clearUser();
        steps(PROXY + "CheckLoginStatus", "wait 50");
        // Heard twice: once from signIn above and once from the restored session.
        assertEquals(2, heardTimes("addLoginListenerComp 1001"));
    }

    @Test
    public void failedCancelledAndDismissedSignIn() throws Exception {
        initialize();
        // A wrong password submitted on the sign-in page must come back as error 401.
        steps(PROXY + "LoginDialog", "wait 50", "web /_sdk_login_submit?app_id=100&login_id=alice&password=nope");
        expect("addLoginListenerError 401:Invalid login ID or password", 2000);
        steps(PROXY + "LoginDialog true", "wait 50", "back", "wait 50");
        expect("addLoginListenerCancel ", 0);
        // Dismissing and then resetting the dialog, rather than backing out of it, must leave
        // sign-in required instead of reporting a cancellation.
        steps(PROXY + "LoginDialog true", "wait 50", PROXY + "dismissLoginDialog", PROXY + "ResetLoginDialog", "wait 50");
        expect("addLoginListenerRequied ", 0);
        assertNull(UserManager.getInstance().getUserId());
    }

    @Test
    public void logoutAsksToConfirm() throws Exception {
        initialize();
        signIn("bob");
        // The first round taps the Japanese cancel button, so no sign-out happens. The second taps
        // OK and then checks the status, which must now ask for sign-in.
        steps(PROXY + "Logout", "wait 50", "tap キャンセル", "wait 50");
        expect("LogoutCancel Logout()::onCancel", 0);
        steps(PROXY + "Logout", "wait 50", "tap OK", "wait 50", PROXY + "CheckLoginStatus", "wait 50");
        expect("LogoutComp Logout()::onSuccess", 0);
        expect("addLoginListenerRequied ", 0);
        assertNull(UserManager.getInstance().getUserId());
    }
}
