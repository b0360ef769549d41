/*
 * Holds helpers for the SDK's networking. createApiClient builds an OAuth-signing HTTP client from
 * the current user's credentials and the game id and version, then points it at the API URL.
 * buildHtmlPage builds a small HTML page that shows a title and a message.
 */
package com.ralnevan.android.utils;

import com.ralnevan.android.ServerUrls;
import com.ralnevan.android.SdkUtils;
import com.ralnevan.android.UserManager;
import com.ralnevan.android.http.OAuthHttpClient;
import com.ralnevan.android.http.exception.ParameterException;
import com.ralnevan.android.http.url.UrlBuilder;
import com.ralnevan.android.lang.SDKException;

public final class NetworkUtils {
	
	/**
	 * The client is built before the URL is set, so a ParameterException from the constructor is
	 * rethrown as SDKException and no URL is built. The autocommit flag is used only by
	 * UrlBuilder.build.
	 */
	public static OAuthHttpClient createApiClient(boolean autocommit) throws SDKException {
		String url = ServerUrls.getInstance().getApiUrl();
		OAuthCredentials credential = UserManager.getInstance().getCredentials();
		String apiUrl = "";
		OAuthHttpClient apiClient = null;
		try {

			apiClient = new OAuthHttpClient(credential, SdkUtils
					.getInstance().getGameId(), SdkUtils.getInstance()
					.getVersionCode(), SdkUtils.getVersion());
									
		} catch (ParameterException e) {
			DebugLog.error("NetworkUtils", "Credentials are invalid", e);
			throw new SDKException("Credentials are invalid");
		}
		apiUrl = UrlBuilder.build(url, autocommit);
		DebugLog.debug("NetworkUtils", "API URL:" + apiUrl);
		apiClient.setBaseUrl(apiUrl);
		return apiClient;
	}
	
	public static String buildHtmlPage(String title, String message, boolean enableToggle)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("<html lang=\"ja\"><head>");
		sb.append("<meta content=\"text/html; charset=utf-8\" http-equiv=\"Content-Type\"><title>");
		// The title is appended as given, once in the page title here and again as the h3 heading
		// below.
		sb.append(title);
		sb.append("</title></head><body ");
		if (enableToggle)
		{
			// With enableToggle set, a tap anywhere on the body navigates to the dismiss URL
			// through location.replace, so no new history entry is added.
			sb.append("onClick=\"(function(){location.replace('ngcore:///dismiss_window');})();\"");
		}
		sb.append(">");
		
		sb.append("<div align=\"center\">");
		sb.append("<h3>" + title + "</h3>");
		sb.append("<p>" + message + "</p>");
		sb.append("</div>");
		sb.append("<script>window.onload = function(){document.body.style.backgroundColor='#ffffff';}</script></body></html>");
		
		return sb.toString();
	}
}
