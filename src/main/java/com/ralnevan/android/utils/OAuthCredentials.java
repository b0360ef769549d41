/*
 * Holds the four OAuth 1.0 strings as a mutable object: consumer key, consumer secret, token and
 * token secret. The copy constructor creates an independent holder whose setters don't affect the
 * source, because the Strings it shares are immutable. getTokenCopy and getTokenSecretCopy return
 * the same values as the plain getters.
 */
package com.ralnevan.android.utils;

public final class OAuthCredentials {
	
	/**
	 * The empty defaults make OAuthHeaderBuilder.sign build the key "&" rather than "null&null"
	 * before any secret has been set.
	 */
	public OAuthCredentials() {
		this.consumerKey = "";
		this.consumerSecret = "";
		this.token = "";
		this.tokenSecret = "";
	}
	
	/**
	 * Copy Constructor
	 */
	public OAuthCredentials(OAuthCredentials copy) {
		this.consumerKey = copy.consumerKey;
		this.consumerSecret = copy.consumerSecret;
		this.token = copy.token;
		this.tokenSecret = copy.tokenSecret;
	}
	
	public final String getConsumerKey() {
		return consumerKey;
	}
	
	public final void setConsumerKey(String consumerKey) {
		this.consumerKey = consumerKey;
	}
	
	public final String getConsumerSecret() {
		return consumerSecret;
	}
	
	public final void setConsumerSecret(String consumerSecret) {
		this.consumerSecret = consumerSecret;
	}
	
	public final String getToken() {
		return token;
	}
	
	public final String getTokenCopy() {
		return token;
	}
	
	public final void setToken(String token) {
		this.token = token;
	}
	
	public final String getTokenSecret() {
		return tokenSecret;
	}
	
	public final String getTokenSecretCopy() {
		return tokenSecret;
	}
	
	public final void setTokenSecret(String tokenSecret) {
		this.tokenSecret = tokenSecret;
	}
	
	private String consumerKey;
	private String consumerSecret;
	private String token;
	private String tokenSecret;
  
}
