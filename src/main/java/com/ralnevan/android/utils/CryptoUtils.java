package com.ralnevan.android.utils;

import android.util.Base64;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides algorithm helpers above the JDK for use in implementing OAuth.
 */
public final class CryptoUtils {

	/**
	 * Converts a string to a SHA-1 hash
	 * @param 	data: Data to be digested
	 * @return 	String containing the sha-1 hex digest
	 */
	public static String sha1Hex(String data)
	{
		String digest = null;
		
		try {
			// Any other failure, such as null data, is not caught and propagates to the caller.
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			md.reset();
			// getBytes uses the platform default charset, so non-ASCII input hashes differently
			// across charsets.
			md.update(data.getBytes());
			byte[] hash = md.digest();

			// Signum 1 reads the hash as a positive number. %040x pads to 40 hex digits (20 bytes
			// x 2), so leading zero bytes are kept.
			BigInteger bi = new BigInteger(1, hash);
			digest = String.format("%040x", bi);
			DebugLog.verbose("Crypt", "sha-1 format  :" + digest);
			DebugLog.verbose("Crypt", "sha-1 conv hex:" + toHex(hash));
		} catch (NoSuchAlgorithmException e) {
			// The result stays null when SHA-1 is unavailable.
			e.printStackTrace();
		}
		
		return digest;
	}
	
	/**
	 * Converts a string to a SHA-1 hash
	 * @param 	data: Data to be digested
	 * @return 	String containing the base64 encoded sha-1 digest
	 */
	public static String sha1Base64(String data)
	{
		String digest = null;
		
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			md.reset();
			md.update(data.getBytes());
			byte[] hash = Base64Encoder.encode(md.digest(), Base64.NO_WRAP);
			
			// trim drops any whitespace the encoder leaves at either end of the output.
			digest = new String(hash).trim();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		
		return digest;
	}
	
	
	/**
	 * Converts a string to a hmac-sha1 hash
	 * @param 	keyString: Key to be used
	 * @param	dataString: Data to be digested
	 * @return 	String containing the base64 encoded digest
	 */
	public static String hmacSha1Base64(String keyString, String dataString)
	{				
		// Any failure returns an empty string here, whereas the SHA-1 helpers return null.
		String digest = "";
		try
		{
			//Get a key from the raw key bytes for the given algorithm
			byte[] keyBytes = keyString.getBytes();		 
			SecretKeySpec signingKey = new SecretKeySpec(keyBytes, "HmacSHA1");		 
			//Get a MAC instance initialized with keyBytes
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(signingKey);		 
			//Compute the hmac on input data dataBytes
			byte[] rawHmac = mac.doFinal(dataString.getBytes());
			rawHmac = Base64Encoder.encode(rawHmac, Base64.NO_WRAP);
			
			digest = new String(rawHmac).trim();
		} catch (Exception e1)
		{
			e1.printStackTrace();
		}
		
		return digest;
	}
	
	/**
	 * Hash String using HmacSHA256.
	 * @param key String to use as a secret
	 * @param data String to use as data
	 * @return the raw HMAC bytes, empty on failure
	 */
	private static byte[] hmacSha256(String key, String data)
	{
		// Stays empty if any step fails, and that empty array is what callers receive.
		byte[] result = {};
		try
		{
			SecretKeySpec signingKey = new SecretKeySpec(key.getBytes(), "HmacSHA256");
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(signingKey);
			result = mac.doFinal(data.getBytes());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Create JWT token string defined by JSON Web Token specification.
	 * 
	 * @param claims claims in JWT token to create, for example JSONObject which is converted to a string with {"dummy":true}
	 * @param secret secret key used to calculate HMAC-SHA256 signature
	 * @param algorithm cryptographic algorithm used for the HashMAC, supported algorithm is HS256
	 * @return JWT token
	 */
	public static String createJwt(JSONObject claims, String secret, String algorithm)
	{
		// Only the secret is checked; a null claims object fails later at claims.toString().
		if (secret == null)
		{
			throw new IllegalArgumentException("secrect must be specified");
		}
		
		if (!"HS256".equals(algorithm))
		{
			throw new IllegalArgumentException("Unknown algorithm");
		}
		
		JSONObject header = new JSONObject();
		try
		{
			header.put("alg", algorithm);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		String headerString = header.toString();
		String claimsString = claims.toString();
		
		StringBuilder jwtBuilder = new StringBuilder();
		
		String encodedHeader = Base64Encoder.encode(headerString.getBytes());
		jwtBuilder.append(encodedHeader).append('.');
		
		String encodedClaims = Base64Encoder.encode(claimsString.getBytes());
		jwtBuilder.append(encodedClaims);
		
		// The signing input is "header.claims" taken before the signature is appended, so this
		// must be read before the final append.
		String signingInput = jwtBuilder.toString();
		
		byte[] hash = hmacSha256(secret, signingInput);
		String encodedHash = Base64Encoder.encode(hash);
		
		jwtBuilder.append('.').append(encodedHash);
		return jwtBuilder.toString();
	}
	
	private static String toHex(byte[] data)
	{
		StringBuffer sb = new StringBuffer();
		int len = data.length;
		for (int i = 0; i < len; i++)
		{
			// Each byte gives two hex digits, high nibble first. Masking with 0xf drops the sign
			// extension: (byte)0xF3 >> 4 is -1, and & 0xf gives 15, printed as "f".
			sb.append(Integer.toHexString((data[i] >> 4) & 0xf));
			sb.append(Integer.toHexString(data[i] & 0xf));
		}
		return sb.toString();
	}
}
