/*
 * Calls the app data, token, blacklist, profanity, leaderboard and text data functions as a
 * signed-in player. It checks what Unity or the Textdata callbacks receive, including error codes
 * for bad or repeated input.
 */
package com.ralnevan.android;

import static org.junit.Assert.assertEquals;

import com.ralnevan.android.social.kr.Textdata;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** App data, token authorization, blacklist, profanity, leaderboards and text data. */
public class GameDataTest extends GameTest {

    /**
     * Every test runs as alice, already signed in.
     */
    private void signedIn() throws Exception {
        initialize();
        signIn("alice");
    }

    @Test
    public void appdataUpdateGetDelete() throws Exception {
        signedIn();
        // Sets level and name; deleting level next leaves only name, which is all GetEntries
        // returns for both keys.
        steps(PROXY + "UpdateEntries \"{\\\"level\\\":\\\"7\\\",\\\"name\\\":\\\"Alice\\\"}\"");
        expect("OnUpdateEntriesCompleteSuccess ", 2000);
        steps(PROXY + "DeleteEntries \"[\\\"level\\\"]\"");
        expect("OnDeleteEntriesCompleteSuccess level", 2000);
        steps(PROXY + "GetEntries \"[\\\"level\\\",\\\"name\\\"]\"");
        expect("OnGetEntriesCompleteSuccess {\"name\":\"Alice\"}", 2000);
        // An empty key list is refused with code 400.
        steps(PROXY + "DeleteEntries \"[]\"", "wait 50");
        expect("OnDeleteEntriesCompleteError {\"code\":400", 0);
    }

    @Test
    public void authorizeTokenOnlyForIssuedTokens() throws Exception {
        signedIn();
        steps(PROXY + "AuthorizeToken \"req-token-2\"");
        expect("AuthorizeTokenSuccess ", 2000);
        // The same request token a second time is refused with 401, so a token authorizes only
        // once.
        steps(PROXY + "AuthorizeToken \"req-token-2\"");
        expect("AuthorizeTokenError {\"code\":401", 2000);
    }

    @Test
    public void blacklistAndProfanity() throws Exception {
        signedIn();
        steps(PROXY + "CheckBlacklist \"{\\\"userId\\\":\\\"1001\\\",\\\"targetUserId\\\":\\\"1004\\\",\\\"OptStart\\\":1,\\\"OptCount\\\":10}\"");
        // User 1004 is found on the list of user 1001, and the result echoes start 1, count 1 and
        // total 1.
        expect("OnCheckBlacklistCompleteSuccess {{1004},{start::1}{count::1}{total::1}}", 2000);
        steps(PROXY + "CheckProfanity \"oh darn\"");
        // Each text gets its own boolean: false for this one, true for the next.
        expect("OnCheckProfanityCompleteSuccess false", 2000);
        steps(PROXY + "CheckProfanity \"good game\"");
        expect("OnCheckProfanityCompleteSuccess true", 2000);
    }

    @Test
    public void scoresAreRankedAndDeleted() throws Exception {
        signedIn();
        steps(PROXY + "getAllLeaderboards \"[]\"");
        expect("OnGetAllLeaderBoardsCompleteSuccess {\"entry\":[{\"id\":\"1\"", 2000);
        steps(PROXY + "updateCurrentUserScore \"1\" 1800");
        // A first score of 1800 ranks second on leaderboard 1 and is displayed as 1800 pts.
        expect("OnUpdateUserScoreCompleteSuccess {\"userId\":\"1001\",\"value\":1800,\"displayValue\":\"1800 pts\",\"rank\":2}", 2000);
        steps(PROXY + "updateCurrentUserScore \"1\" 100");
        // Submitting 100 afterwards still reports 1800, so a lower score does not replace the
        // stored one.
        expect("OnUpdateUserScoreCompleteSuccess {\"userId\":\"1001\",\"value\":1800", 2000);
        // Starting at position 2 with count 1 returns user 1001, matching the rank reported above.
        steps(PROXY + "getTopScoresList \"1\" \"[\\\"userId\\\",\\\"rank\\\"]\" \"{\\\"start\\\":2,\\\"count\\\":1}\"");
        expect("OnGetTopScorelistCompleteSuccess {\"entry\":[{\"userId\":\"1001\"", 2000);
        steps(PROXY + "deleteCurrentUserScore \"1\"");
        expect("OnDeleteUserScoreCompleteSuccess ", 2000);
        steps(PROXY + "getScore \"1\" \"@me\" \"[\\\"userId\\\"]\"");
        // After the delete, reading the player's own score gives 404.
        expect("OnGetScoreCompleteError {\"code\":404", 2000);
    }

    @Test
    public void textdataThroughJpAndKr() throws Exception {
        signedIn();
        steps(PROXY + "textdataJPCreateEntries \"diary\" \"{\\\"data\\\":\\\"first\\\",\\\"status\\\":0}\"");
        expect("OnTextDataCreateEntriesCompleteSuccess {\"data\":\"first\"", 2000);
        steps(PROXY + "textdataJPUpdateEntries \"diary\" \"1\" \"{\\\"data\\\":\\\"second\\\"}\"");
        expect("OnTextDataUpdateEntriesCompleteSuccess ", 2000);
        final List<String> read = new ArrayList<>();
        // The group name is 41 characters, over the 32 allowed, so creation fails with 400; the
        // error is already in the list when checked, with no wait.
        Textdata.createEntry("a-group-name-longer-than-thirty-two-chars", new Textdata.TextdataEntry(),
                new Textdata.OnCreateEntryComplete() {
                    @Override public void onSuccess(Textdata.TextdataEntry result) { read.add("created"); }
                    @Override public void onError(Error error) { read.add(error.toString()); }
                });
        assertEquals(List.of("400:Illegal length of groupName"), read);
        // The entry updated above now holds second. This callback arrives later, hence the 500 ms
        // wait before the delete.
        Textdata.getEntries("diary", new ArrayList<>(List.of("1")), new Textdata.OnGetEntriesComplete() {
            @Override public void onSuccess(ArrayList<Textdata.TextdataEntry> result) { read.add(result.get(0).getData()); }
            @Override public void onError(Error error) { read.add(error.toString()); }
        });
        game.waitFor(500);
        Textdata.deleteEntry("diary", "1", new Textdata.OnUpdateEntryComplete() {
            @Override public void onSuccess() { read.add("deleted"); }
            @Override public void onError(Error error) { read.add(error.toString()); }
        });
        game.waitFor(500);
        // The callbacks arrived in call order: the length error, the updated data, then the
        // delete.
        assertEquals(List.of("400:Illegal length of groupName", "second", "deleted"), read);
    }
}
