/*
 * Runs the ad features through UnityProxy calls against the test server and checks the order of
 * the Unity messages. It covers icon list load, show, tap and hide; a load that fails because no
 * server answers; popup and offerwall open and close; and custom events.
 */
package com.ralnevan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.view.View;

import com.ralnevan.android.unity3d.UnityProxy;

import java.net.ServerSocket;

import org.junit.Test;

/** The icon list, the popup and the offerwall on the stand-in's ad pages, and custom events. */
public class AdsTest extends GameTest {

    /**
     * Each search starts at the index where the previous line was found, so the lines must appear
     * in the given order, each as a UnitySendMessage line.
     */
    private void expectInOrder(String... lines) {
        String printed = game.printed();
        int at = 0;
        for (String line : lines) {
            at = printed.indexOf("UnitySendMessage " + line, at);
            assertTrue("Unity did not hear " + line + " in order\n" + printed, at >= 0);
        }
    }

    @Test
    public void iconListIsReceivedShownTappedAndHidden() throws Exception {
        initialize();
        signIn("alice");
        steps(PROXY + "loadAdIconListView 1 \"IconList\"", PROXY + "getLastAdIconListView", PROXY + "showAdIconListView $last 1");
        expectInOrder("IconList.OnCreated", "IconList.OnReceiveAd");
        // A player signed in keeps playing: no second sign-in page opens over the game.
        assertEquals(1, game.printed().split("dialog shown: LoginDialog", -1).length - 1);
        View view = UnityProxy.getLastAdIconListView();
        assertTrue(view.isShown());
        // Opening a market link from the icon list tells Unity OnLeaveApplication and hands the
        // link to an outside VIEW intent.
        steps("web market://details?id=com.example.xpromo.frame1.game1");
        expectInOrder("IconList.OnLeaveApplication");
        assertTrue(game.printed().contains("opens outside: android.intent.action.VIEW market://details?id=com.example.xpromo.frame1.game1"));
        steps("back", PROXY + "hideAdIconListView");
        assertFalse(view.isShown());
    }

    @Test
    public void iconListFromNoServerFailsWithTheErrorPage() throws Exception {
        // Port 0 picks a free port, and closing the socket at once leaves nothing listening there,
        // so requests to that address fail.
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        System.setProperty(ServerUrls.SERVER_PROPERTY, "http://127.0.0.1:" + socket.getLocalPort());
        // With the user cleared, the player is a guest, which is why the sign-in dialog appears.
        UserManager.getInstance().clearUser();
        initialize();
        steps(PROXY + "loadAdIconListView 1 \"IconList\"");
        expectInOrder("IconList.OnCreated", "IconList.OnFailedToReceiveAd 2");
        // A guest is shown the sign-in page.
        assertTrue(game.printed().contains("dialog shown: LoginDialog"));
        assertTrue(game.printed().contains("web view shows a page: ネットワークエラー"));
    }

    @Test
    public void popupIsReceivedShownAndClosedByItsLink() throws Exception {
        initialize();
        steps(PROXY + "loadAd 2 \"from-title\"", PROXY + "getLastAdPopDialog", PROXY + "showAdPopupDialog $last",
                "web ngcore:///dismiss_window");
        expectInOrder("RalnevanAdPopupDialog2.OnCreated", "RalnevanAdPopupDialog2.OnReceiveAd",
                "RalnevanAdPopupDialog2.OnPresentScreen", "RalnevanAdPopupDialog2.OnDismissScreen");
    }

    @Test
    public void offerwallIsClosedByBack() throws Exception {
        initialize();
        steps(PROXY + "loadAdOfferwall 3 \"level-5\"", PROXY + "getLastAdOfferwall", PROXY + "showAdOfferwall $last", "back");
        expectInOrder("RalnevanAdOfferwall3.OnReceiveAd", "RalnevanAdOfferwall3.OnPresentScreen",
                "RalnevanAdOfferwall3.OnDismissScreen");
    }

    @Test
    public void customEventIsKeptAndAnEmptyIdRefused() throws Exception {
        initialize();
        steps(PROXY + "sendCustomEvent \"level_clear\"");
        expect("OnSendCustomEventSuccess ", 2000);
        assertTrue(game.printed().contains("custom event \"level_clear\" kept for app 100, device "
                + SdkUtils.getInstance().getDuid() + " (1 from it)"));
        // steps rewraps only IllegalStateException, so the IllegalArgumentException for an empty
        // id reaches this catch unchanged, and no error callback may have been sent.
        try {
            steps(PROXY + "sendCustomEvent \"\"");
            fail();
        } catch (IllegalArgumentException e) {
            assertFalse(heard("OnSendCustomEventError"));
        }
    }
}
