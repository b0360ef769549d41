/*
 * Enumerates the error conditions the SDK reports, each with a numeric code and an English
 * description. The codes are grouped by range: 1xx for API responses, 4xx matching HTTP statuses,
 * 1000x for SDK failures, then 2xxxx RPC, 3xxxx analytics, 4xxxx bank, 5xxxx cache and
 * configuration, 6xxxx and 8xxxx app errors, 7xxxx login and Facebook, and 9xxxx login throttling.
 * Init copies every code and description into a static map, and getLocalizedDescription reads from
 * that map, so Init must run before any lookup.
 */
package com.ralnevan.android.utils;

import android.content.Context;

import java.util.HashMap;

public enum ErrorCode implements ErrorType {
	
	// API RESPONSE
	SERVER_DOWN(109, "Server Down"),
	UPGRADE_REQUIRED(110, "Upgrade Required"),
	USER_BANNED(111, "User Banned"),
	AGREEMENT_NEEDED(112, "Agreement Needed"),
	

	// REST RESPONSE
	BAD_REQUEST(400, "Bad Request"),
	UNAUTHORIZED(401, "Unauthorized"),
	PERMISSION_DENIED(403, "Permission Denied"),
	RECORD_NOT_FOUND(404, "Record Not Found"),

	
	// SDK ERROR
	SERVER_ERROR(10001, "Server Error"),
	NETWORK_UNAVAILABLE(10002, "Network Unavailable"),
	MISSING_DATA(10003, "Missing Data"),
	INVALID_DATA(10004, "Invalid Data"),
	UNKNOWN_ERROR(10005, "Unknown Error"),
	PARSE_ERROR(10006, "Parse Error"),
	NO_AUTH_TOKEN(10007, "No Auth Token"),
	NO_CONSUMER_KEY(10008, "No Consumer Key"),
	RALNEVAN_NOT_INITIALIZED(10009, "Ralnevan Is Not Initialized"),
	SERVER_UNEXPECTED_RESPONSE(10010, "Server returned unexpected response"),
	NO_ACTIVE_CAMPAIGNS(10011, "No active campaigns available"),

	// RPC ERROR
	COMMON_APIINVALID_SESSION(20001, "Common API Invalid Session"),
	COMMON_APIMETHOD_MISSING_ARGUMENT(20002, "Common API Method Missing Argument"),
	COMMON_APIMETHOD_INVALID_ARGUMENT(20003, "Common API Method Invalid Argument"),
	COMMON_APIMETHOD_NOT_IMPLEMENTED(20004, "Common API Method Not Implemented"),
	COMMON_APIMETHOD_NOT_SUPPORTED(20005, "Common API Method Not Supported"),
	
	// ANALYTICS ERROR
	ANALYTICS_INVALID_RESPONSE(30001, "Analytics Invalid Response"),
	ANALYTICS_SERVER_REJECTED_EVENT(30002, "Analytics Server Rejected Event"),
	ANALYTICS_SERVER_EVENT_SIZE_TOO_LARGE(30003, "Analytics Server Event Size Too Large"),
	ANALYTICS_SERVER_EVENT_PROPERTY_SIZE_TOO_LARGE(30004, "Analytics Server Event Property Size Too Large"),
	ANALYTICS_SERVER_EVENT_CONTAINS_ARRAY(30005, "Analytics Server Event Contains Array"),

	// BANK ERROR
	BANK_ERROR_INVALID_STATE_TRANSITION(40001, "Bank Error Invalid State Transition"),
	BANK_ERROR_DEAD_TRANSACTION(40002, "Bank Error Dead Transaction"),
	BANK_ERROR_GET_ITEM_FAIL(40003, "Bank Error Get Item Fail"),
	BANK_ERROR_PURCHASE_FAIL(40004, "Bank Error Purchase Fail"),
	BANK_ERROR_CREDIT_FAIL(40005, "Bank Error Credit Fail"),
	BANK_ERROR_OPEN_TRANSACTION(40006, "Bank Error Transaction Already Open"),
	BANK_ERROR_PROCESS_FAILURE(40007, "Bank Error Process Failure"),
	BANK_ERROR_INVALID_CREDENTIALS(40008, "Bank Error Invalid Credentials"),
	
	//CACHE ERROR
	CACHE_DISK_FAILED(50001, "Cache Disk Failed"),
	INVALID_CONFIGURATION(50002, "Invalid Configuration"),
	
	//APP ERROR, produced by this library
	UI_ACTIVITY_ALREADY_SHOWING(60001, "UI Activity Already Showing"),
	USER_CANCELLED(60002, "User Cancelled"),
	
	//LOGINREG ERROR
	LOGINREG_LOGIN_CANCELLED(70001, "Login Cancelled"),
	LOGINREG_NAME_TAKEN(70002, "Name Taken"),
	LOGINREG_REGISTRATION_CANCELLED(70003, "Registration Cancelled"),
	
	//FB PLUGIN ERROR
	FACEBOOK_INVALID_SESSION(70004, "Facebook Invalid Session"),
	FACEBOOK_ERROR(70005, "Facebook Error"),
	FACEBOOK_CANCEL(70006, "Facebook Cancel"),

	//LOGINREG ERROR CONT..
	LOGINREG_ALREADY_IN_FLIGHT(70007, "Login already in progress"),

	//APP ERROR CONT..
	LOGGED_IN_WITH_A_DIFFERENT_USER(80001, "Logged in with a different user."),
	GAME_NOT_OPENED_IN_MARKET(80002, "Could not open game in market"),

	/**
	 * The semicolon after this last constant ends the list, so a new constant goes before it. Its
	 * code must not repeat an existing one, because the map filled by Init is keyed by code alone.
	 */
	TOO_MANY_FAILED_LOGIN_ATTEMPTS(90001, "Too many failed attempts. Please try again later.");

	private int code;
	private String description;
	
	// Filled by Init(); the descriptions are copied as they are
	private static HashMap<Integer, String> localizedDescriptions = new HashMap<Integer, String>();
	/**
	 * Iterates over every constant and puts code to description into the shared map. Calling Init
	 * again writes the same pairs again.
	 */
	public static void Init(Context context)
	{
		for (ErrorCode code : ErrorCode.values())
		{
			// Two constants sharing a code would leave only the later constant's description under
			// that key.
			localizedDescriptions.put(code.code, code.description);
		}
	}
	
	private ErrorCode(int code, String description) {
		this.code = code;
		this.description = description;
	}
	
	public final int getCode() {
		return code;
	}
	
	public final String getDescription()  {
		return description;
	}
	
	/**
	 * Appends the extra text after a colon, e.g. NETWORK_UNAVAILABLE with "timeout" gives "Network
	 * Unavailable:timeout".
	 */
	public final String getCustomDescription(String addDesc) {
		return getDescription() + ":" + addDesc;
	}
	
	/**
	 * The int code is boxed to an Integer key for the lookup. Before Init has run the map is
	 * empty, so this returns null.
	 */
	public final String getLocalizedDescription() {
		return localizedDescriptions.get(code);
	}
	
}
