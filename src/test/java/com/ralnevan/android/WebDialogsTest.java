package com.ralnevan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The platform's web dialogs, the dashboard and the community button. */
public class WebDialogsTest extends GameTest {

    /**
     * Every test here starts from an initialized game with alice signed in.
     */
    private void signedIn() throws Exception {
        initialize();
        signIn("alice");
    }

    @Test
    public void friendPickerPicksInvitesAndCloses() throws Exception {
        signedIn();
        steps(PROXY + "openFriendPicker \"2\"", "wait 300");
        // The 2 passed in shows up as maxFriendsToSelect in the page URL.
        assertTrue(game.printed().contains("_pf_sdk_pick_friend_list?gid=100&maxFriendsToSelect=2&_sdk_api=1"));
        // %2C decodes to a comma, so the picked list reaches the game as 1002,1003.
        steps("web ngcore:///users_picked?user_list=1002%2C1003", "web ngcore:///invitation_sent?inv_list=1003", "back", "wait 50");
        expect("OnFriendPickerCompletePicked 1002,1003", 0);
        expect("OnFriendPickerCompleteInvite 1003", 0);
        expect("OnFriendPickerCompleteDismiss ", 0);
    }

    @Test
    public void profileAndPortalShowTheSandboxNoticeAndBankShowsItsPage() throws Exception {
        signedIn();
        steps(PROXY + "openUserProfile \"1002\"", "wait 300", "tap OK", "wait 50");
        expect("OnDialogComplete openUserProfile.onDismiss()::onSuccess", 0);
        // In the sandbox, the profile is replaced by this notice with one OK button; tapping it
        // dismisses the dialog.
        assertTrue(game.printed().contains("\"この機能はSandbox上では確認できません。\" [OK]"));
        steps(PROXY + "showCommunityUI", "wait 300", "tap OK", "wait 50");
        expect("OnDialogComplete showCommunityUI", 0);
        steps(PROXY + "showBankUi", "wait 300", "web ngcore:///dismiss_window", "wait 50");
        assertTrue(game.printed().contains("web view loads " + server.getUrl() + "/_sdk_bank?app_id=100"));
        expect("OnDialogComplete showBankUi :onDismiss", 0);
    }

    @Test
    public void documentsOpenInTheDashboardWhileItsObserverHears() throws Exception {
        signedIn();
        steps(PROXY + "openDocument 1", "wait 300", "web ngcore:///dismiss_window", "wait 50");
        assertTrue(game.printed().contains("web view loads " + server.getUrl() + "/thisgame/agreement?app_id=100"));
        expect("OnDashboardOpen", 0);
        expect("OnDashboardDismiss", 0);
        // With the dashboard observer removed, the second document still completes but adds no
        // OnDashboardOpen. That count stays at 1, while OnDialogComplete reaches 2.
        steps(PROXY + "removeDashboardObserver", "wait 50", PROXY + "KRopenDocument 5", "wait 300", "back", "wait 50");
        assertTrue(game.printed().contains("/thisgame/user_verification?app_id=100"));
        assertEquals(2, heardTimes("OnDialogComplete openDocument.onDismiss()"));
        assertEquals(1, heardTimes("OnDashboardOpen"));
    }

    @Test
    public void shareFriendRequestAndUpgradeAnswerOnClose() throws Exception {
        signedIn();
        steps(PROXY + "JPshareMessage \"{\\\"message\\\":\\\"hi\\\",\\\"title\\\":\\\"t\\\",\\\"pictureUrl\\\":\\\"\\\"}\"", "wait 300",
                "web ngcore:///share_message_sent", "back", "wait 50");
        expect("OnDialogComplete shareMessage.onDismiss()", 0);
        steps(PROXY + "KRopenFriendRequestSender \"[\\\"1004\\\"]\"", "wait 300", "web ngcore:///friend_request_sent?user_ids=1004",
                "web ngcore:///dismiss_window", "wait 50");
        expect("OnFriendRequestCompleteDismiss [\"1004\"]", 0);
        steps(PROXY + "openUpgradeDialog 2 7", "wait 300", "web ngcore:///upgrade_callback?status=cancel", "wait 50");
        // Argument 2 shows up as grade 3 in the upgrade URL, and 7 comes back in the dismiss
        // message.
        assertTrue(game.printed().contains("_quick_upgrade_sdk_pf?grade=GRADE3&specified_grade=3"));
        expect("OnOpenUpgradeDialogDismiss 7", 0);
    }

    @Test
    public void nicknameRegisteredUnlessTakenOrClosed() throws Exception {
        signedIn();
        String platform = "new com.ralnevan.android.unity3d.UnityProxyRalnevanPlatform showNicknameRegistrationDialog ";
        steps(platform + "\"Bob\"", "wait 50", "tap OK", "wait 300", platform + "\"ally\"", "wait 50", "tap OK", "wait 300",
                platform + "\"al\"", "wait 50", "back", "wait 50");
        assertTrue(game.printed().contains("OnNicknameRegistrationSuccess.OnSuccess false\n"));
        // Each lazy match eats the text up to one OnSuccess answer and leaves that word plus a
        // space, so the answers line up in order at the start.
        String answers = game.printed().replaceAll("(?s).*?UnitySendMessage OnNicknameRegistrationSuccess.OnSuccess (\\w+)", "$1 ");
        // Bob is refused as taken, ally is registered, and al is closed with back: false, true,
        // false.
        assertTrue(answers, answers.startsWith("false true false"));
    }

    @Test
    public void communityButtonInItsCornerWithTheBadge() throws Exception {
        signedIn();
        steps(PROXY + "JPshowCommunityButton 3 \"default\"", "wait 500", "screen",
                PROXY + "KRshowCommunityButton 0 \"default\"", "wait 500", "screen", PROXY + "KRhideCommunityButton", "wait 50", "screen");
        // screens[0] is what was printed before the first screen step.
        String[] screens = game.printed().split("screen:");
        // Corner 3 must place the button at positive x and y; corner 0 puts it at x 0.
        assertTrue(screens[1], screens[1].matches("(?s) \\[ralnevan_community_button at [1-9]\\d*,[1-9]\\d*\\] \\[ralnevan_community_badge .*"));
        assertTrue(screens[2], screens[2].matches("(?s) \\[ralnevan_community_button at 0,\\d+\\] \\[ralnevan_community_badge .*"));
        // After hiding, the first thing on screen is [Ralnevan SDK] instead of the button.
        assertTrue(screens[3], screens[3].startsWith(" [Ralnevan SDK]"));
    }
}
