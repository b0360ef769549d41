/*
 * Signs requests with OAuth 1.0 HMAC-SHA1. Parameters are collected, percent-encoded, into a
 * sorted TreeMap field along with the oauth_ consumer key, nonce, timestamp, token and version.
 * buildSignatureBaseString joins them as METHOD&url&pairs, and sign runs HMAC-SHA1 over the result
 * with consumerSecret&tokenSecret as the key. signRequest adds the outputs to a RequestParams,
 * while buildAuthorizationHeader also hashes the body and returns an "OAuth" header. signRequest
 * and buildAuthorizationHeader reset the map first, but addOAuthParameters adds to whatever the
 * map already holds.
 */
package com.ralnevan.android.utils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.security.SecureRandom;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpEntity;
import org.apache.http.ParseException;
import org.apache.http.util.EntityUtils;

import com.ralnevan.android.SdkUtils;
import com.ralnevan.android.UserManager;
import com.ralnevan.android.http.RequestParams;

public final class OAuthHeaderBuilder {
    
	/**
	 * Credentials start out null here, so setCredentials must be called before signRequest or
	 * addOAuthParameters. buildAuthorizationHeader fetches its own credentials.
	 */
	public OAuthHeaderBuilder() {
		reset();
	}

	public OAuthHeaderBuilder(OAuthCredentials credentials) {
		reset();
		setCredentials(credentials);
	}

	/**
	 * Clears the cached header and swaps in a new TreeMap. Its sorted key order is what the
	 * signature base string depends on.
	 */
	private void reset() {
		authorizationHeader = null;
		parameters = new TreeMap<String, String>();
	}
	
	/**
	 * Joins the map as key=value pairs with & in key order, e.g. {a=1, b=2} gives "a=1&b=2". An
	 * empty map gives "".
	 */
	public final String getParameterString() {
		String parameterString = "";
		int index = 0;
		
		for (String key : parameters.keySet()) {
		    // Append the and sign for every parameter after the first
			if (0 != index) {
				parameterString += "&";
			}
			
			parameterString += key + "=" + parameters.get(key);
			index++;
		}

		return parameterString;
	}

	public final void setCredentials(OAuthCredentials credentials) {
		// Keeps a copy, so later changes to the caller's object don't change the credentials used
		// for signing.
		this.credentials = new OAuthCredentials(credentials);
	}

	/*
	 * Percent-encodes the given parameters, adds the OAuth parameters and signs them.
	 */
	public final void addOAuthParameters(String httpMethod, String url, TreeMap<String, String> parameters) {
		// Both the keys and the values from the caller are encoded. A caller entry named like one
		// of the oauth_ fields below is overwritten by them.
		try {
			Set<String> keys = parameters.keySet();
			for (String key : keys)
			{
				String parameter = parameters.get(key);
				this.parameters.put(percentEncode(key),percentEncode(parameter));
			}
	
			this.parameters.put("oauth_consumer_key", percentEncode(credentials.getConsumerKey()));
			this.parameters.put("oauth_nonce", percentEncode(generateNonce()));
			this.parameters.put("oauth_signature_method", percentEncode("HMAC-SHA1"));
			this.parameters.put("oauth_timestamp", percentEncode(currentTimestamp()));
			this.parameters.put("oauth_token", percentEncode(credentials.getToken()));
			this.parameters.put("oauth_version", percentEncode("1.0"));
			
			// The signature covers every entry in the map at this point, caller parameters and the
			// six oauth_ fields alike. oauth_signature is added only afterwards.
			String signatureString = buildSignatureBaseString(httpMethod, url, this.parameters);
			String signature = sign(signatureString);
			
			this.parameters.put("oauth_signature", percentEncode(signature));
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	private void addOAuthParametersWithBody(String httpMethod, String url, TreeMap<String, String> parameters, String body) {
		
		// Replaces any credentials set earlier with UserManager's current ones, and the field
		// keeps them for later calls as well.
		credentials = UserManager.getInstance().getCredentials();
		
		try {
			Set<String> keys = parameters.keySet();
			for (String key : keys)
			{
				String parameter = parameters.get(key);
				this.parameters.put(percentEncode(key),percentEncode(parameter));
			}
	
			this.parameters.put("oauth_consumer_key", percentEncode(credentials.getConsumerKey()));
			this.parameters.put("oauth_nonce", percentEncode(generateNonce()));
			this.parameters.put("oauth_signature_method", percentEncode("HMAC-SHA1"));
			this.parameters.put("oauth_timestamp", percentEncode(currentTimestamp()));
			this.parameters.put("oauth_token", percentEncode(credentials.getToken()));
			this.parameters.put("oauth_version", percentEncode("1.0"));
			
			// The body's base64 SHA-1 is added as oauth_body_hash before signing, so the signature
			// also covers the body.
			String sha1_encoded_body = CryptoUtils.sha1Base64(body);
							
			this.parameters.put("oauth_body_hash", percentEncode(sha1_encoded_body));
			
			String signatureString = buildSignatureBaseString(httpMethod, url, this.parameters);
			String signature = sign(signatureString);
			
			this.parameters.put("oauth_signature", percentEncode(signature));
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}


	public final void signRequest(String url, RequestParams requestParams) {
		try{
			// reset clears only this builder's map. The oauth_ entries are appended to whatever
			// requestParams already holds.
			reset();
			requestParams.addParam("oauth_consumer_key", credentials.getConsumerKey());
			requestParams.addParam("oauth_nonce", generateNonce());
			requestParams.addParam("oauth_signature_method", "HMAC-SHA1");
			requestParams.addParam("oauth_timestamp", currentTimestamp());
			
			// the token is only added when one is present
			String token = credentials.getTokenCopy();
			// A null or empty token is left out of both the request and the signature.
			if (null != token && token.length() > 0){
				requestParams.addParam("oauth_token", credentials.getTokenCopy());
			}
			
			requestParams.addParam("oauth_version", "1.0");
			
			List<Pair<String,String>> plist = requestParams.getParams();
			for(Pair<String,String> pair:plist){
				// Keys are stored here as they are and only the values are encoded, whereas
				// addOAuthParameters encodes both.
				parameters.put(pair.first,percentEncode(pair.second));
			}

			String method = requestParams.getMethod();
			String signatureString = buildSignatureBaseString(
					method, url, parameters);
			String signature = sign(signatureString);
			// The signature is added unencoded, and it is not part of the map the base string was
			// built from.
			requestParams.addParam("oauth_signature", signature);

		}catch(UnsupportedEncodingException uee){
			uee.printStackTrace();
		}
	}

	private String authorizationHeader;
	
	public final String buildAuthorizationHeader(String method, String url,
			ArrayList<Pair<String, String>> params, HttpEntity body) {
		// Each call signs its own request, with a new nonce and timestamp.
		reset();
		// reset has just cleared the header, so this branch runs on every call.
		if(authorizationHeader == null){
			TreeMap<String,String> sorted = new TreeMap<String,String>();
			boolean pushed = false;
			for(Pair<String,String> pair:params){
				// When params repeats a name, only its last value is kept, because the TreeMap
				// holds one value per key.
				sorted.put(pair.first, pair.second);
			}
			
			String stringfiedBody = "";
			try {
				// If the body can't be read, the empty string is hashed instead.
				stringfiedBody  = EntityUtils.toString(body);
			} catch (ParseException e) {
				DebugLog.error("OAuth", "could not stringfy request body:" + body, e);
			} catch (IOException e) {
				DebugLog.error("OAuth","could not stringfy request body:" + body, e);
			}
			

			addOAuthParametersWithBody(method, url, sorted,stringfiedBody);
			authorizationHeader = "OAuth ";
			Set<Map.Entry<String,String>> plist = parameters.entrySet();

			for(Map.Entry<String,String> pair:plist){
				String key = pair.getKey();
				String value = pair.getValue();
				// Only oauth_ and xoauth_ entries go into the header. Other parameters are signed
				// but left out of it.
				if(!key.startsWith("oauth_") && !key.startsWith("xoauth_")){
					continue;
				}
				if(pushed){
					authorizationHeader += ",";
				}
				try {
					// The stored values are already percent-encoded, so with header encoding on
					// they are encoded again, e.g. a "+" in the signature, stored as "%2B", is
					// sent as "%252B".
					String escaped = SdkUtils.isHeaderEncodingEnabled() ? percentEncode(value) : value;
					authorizationHeader += key + "=\"" + escaped + "\"";
					pushed = true;
				} catch (UnsupportedEncodingException e) {
					DebugLog.error("OAuth", "could not encode header string:" + value, e);
				}
			}
		}
		return authorizationHeader;
	}

	/**
	 * Produces METHOD&enc(url)&enc(pairs). Pairs stored encoded are encoded again here: "a b"
	 * becomes "a%20b", then "a%2520b".
	 */
	private static String buildSignatureBaseString(String httpMethod, String url, TreeMap<String, String> parameters) {
		
		int index = 0;
		String keyValuePairs = "";

		// Append the query parameters
		Set<String> set = parameters.keySet();
		// The TreeMap iterates in sorted key order, so {b=2, a=1} gives "a=1&b=2".
		Iterator<String> iter = set.iterator();
		while (iter.hasNext()) {			

			if (0 != index) {
				// Append the and sign for every parameter after the first
				keyValuePairs += "&";
			}

			String key = iter.next();
			
			// Append the key value pair to the list
			keyValuePairs += key + "=" + parameters.get(key);			
			index++;
		}		

		// Encode each of the three pieces
		String signatureString = "";
		try {
			// E.g. "POST", "/api" and the pairs "a=1" give "POST&%2Fapi&a%3D1".
			signatureString = percentEncode(httpMethod) + "&";
			signatureString += percentEncode(url) + "&";
			signatureString += percentEncode(keyValuePairs);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return signatureString;
	}

	/**
	 * The key keeps the ampersand even when the token secret is empty, e.g. "cs&". The result is
	 * the base64 HMAC-SHA1, or "" if the MAC fails.
	 */
	private String sign(String signatureString) {
		// Build key by concatenating credential strings with an ampersand.
		String key = credentials.getConsumerSecret() + "&" + credentials.getTokenSecret();		
		
		return CryptoUtils.hmacSha1Base64(key, signatureString);
	}

	private static String generateNonce() {
		// six random alphanumeric characters
		
		int nonceLength =6;
		String characters = 
			"abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";		
		// Each of the 6 characters is picked from 62 symbols, giving about 5.7e10 possible nonces.
		SecureRandom r = new SecureRandom();
		StringBuffer buffer = new StringBuffer(nonceLength);
		
		for(int i=0; i < nonceLength; i++)
		{						
			buffer.append(characters.charAt(r.nextInt(characters.length())));				
		}
		
		return new String(buffer);
	}

	/**
	 * A non-null timestamp field fixes the value. Otherwise the clock is used, truncated to whole
	 * seconds, e.g. 1234567 ms becomes "1234".
	 */
	private String currentTimestamp() {
		
		if(timestamp != null){
			return timestamp;
		}else{
			return Long.toString(
					TimeUnit.SECONDS.convert(
							(new Date()).getTime(), TimeUnit.MILLISECONDS));
		}
	}

	/**
	 * Returns the stored object itself, so changes made through it affect later signing.
	 */
	public final OAuthCredentials getCredentials() {
		return credentials;
	}

	// Percent-encodes the string as UTF-8; null stays null
	private static String percentEncode(String s) throws UnsupportedEncodingException {
		if (s == null) {
			return null;
		}
		// OAuth's percent-encoding (RFC 3986) from URLEncoder's form encoding: a space becomes
		// "%20", "*" becomes "%2A", and "~" stays as it is.
		return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
	}

	private OAuthCredentials credentials;
	/**
	 * Sorted map that the base string and the header are built from. reset replaces it.
	 */
	private TreeMap<String,String> parameters;
	private String timestamp;
}
