/*
 * Runs user and friend queries as a signed-in alice and checks the JSON that each success or error
 * callback carries. It also covers a request signed with the wrong secret.
 */
package com.ralnevan.android;

import org.junit.Test;

/** Users and friends, signed requests checked by the stand-in. */
public class UsersTest extends GameTest {

    @Test
    public void usersAndFriendsWithPaging() throws Exception {
        initialize();
        signIn("alice");
        steps(PROXY + "GetCurrentUser \"[\\\"nickname\\\"]\"");
        expect("OnGetUserCompleteSuccess {\"id\":\"1001\",\"displayName\":\"\",\"nickname\":\"alice\"", 2000);
        steps(PROXY + "GetUsers \"{\\\"userIds\\\":[\\\"1003\\\"]}\"");
        expect("OnGetUsersCompleteSuccess {\"entry\":[{\"id\":\"1003\",\"displayName\":\"Carol\"", 2000);
        steps(PROXY + "GetFriends \"{\\\"userId\\\":\\\"1001\\\",\\\"option\\\":{\\\"start\\\":3,\\\"count\\\":2}}\"");
        // Starting at 3 of 3 total results leaves one entry, so itemsPerPage is 1 even though
        // count asked for 2.
        expect("\"startIndex\":3,\"itemsPerPage\":1,\"totalResults\":3}", 2000);
        steps(PROXY + "GetFriendsWithGame \"{\\\"userId\\\":\\\"1001\\\"}\"");
        expect("\"startIndex\":1,\"itemsPerPage\":2,\"totalResults\":2}", 2000);
    }

    @Test
    public void unknownUserAndBadSignatureAreErrors() throws Exception {
        initialize();
        signIn("alice");
        steps(PROXY + "GetUser \"{\\\"userId\\\":\\\"9999\\\"}\"");
        expect("OnGetUserCompleteError {\"code\":404,\"description\":\"The specified user was not found\"}", 2000);
        // With a changed consumer secret, the request's signature no longer matches, and the
        // answer is 401.
        UserManager.getInstance().getCredentials().setConsumerSecret("not-the-secret");
        steps(PROXY + "GetUser \"{\\\"userId\\\":\\\"1002\\\"}\"");
        expect("OnGetUserCompleteError {\"code\":401,\"description\":\"Invalid OAuth signature\"}", 2000);
    }
}
