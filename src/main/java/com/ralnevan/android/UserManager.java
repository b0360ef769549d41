package com.ralnevan.android;

import com.ralnevan.android.utils.OAuthCredentials;

/**
 * The signed-in user and the OAuth credentials every request is signed with: the consumer key and
 * secret from initialization, the user's token and token secret from the sign-in.
 */
public final class UserManager {

    /**
     * Created eagerly, so getInstance never returns null, even before initialization.
     */
    private static final UserManager instance = new UserManager();

    /**
     * One credentials object serves every request. getCredentials hands out this same object, so
     * later changes apply to it.
     */
    private final OAuthCredentials credentials = new OAuthCredentials();
    private String userId = null;

    private UserManager() {
    }

    public static UserManager getInstance() {
        return instance;
    }

    /**
     * Null while nobody is signed in.
     */
    public String getUserId() {
        return userId;
    }

    public OAuthCredentials getCredentials() {
        return credentials;
    }

    void setConsumer(String consumerKey, String consumerSecret) {
        credentials.setConsumerKey(consumerKey);
        credentials.setConsumerSecret(consumerSecret);
    }

    public void setUser(String userId, String token, String tokenSecret) {
        this.userId = userId;
        credentials.setToken(token);
        credentials.setTokenSecret(tokenSecret);
    }

    public void clearUser() {
        // Signing out keeps the consumer key and secret. The user id becomes null, and the token
        // and its secret become empty strings.
        setUser(null, "", "");
    }
}
