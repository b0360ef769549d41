/*
 * Builds leaderboard and score requests as JSON parameter objects and sends them through a
 * JsonRequestor from RequestorFactory, each tagged with a method name: "leaderboards.get",
 * "scores.get", "scores.update" or "scores.delete". A nested handler per request kind receives the
 * reply later, turns the JSON into LeaderboardResponse or LeaderboardTopScore objects, and passes
 * them to the caller's callback. Errors thrown while building or sending map to BAD_REQUEST or
 * RALNEVAN_NOT_INITIALIZED. Once a request is sent, a transport failure becomes
 * NETWORK_UNAVAILABLE and a server error goes through unchanged. No state is shared between calls,
 * since each handler holds only its own callback.
 */
package com.ralnevan.android.jp.leaderboard;

import com.ralnevan.android.Error;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.network.JsonRequestor;
import com.ralnevan.android.network.RalnevanJsonHttpResponseHandler;
import com.ralnevan.android.social.PagingOption;
import com.ralnevan.android.social.PagingResult;
import com.ralnevan.android.social.common.Leaderboard.Field;
import com.ralnevan.android.social.common.Leaderboard.OnDeleteCurrentUserScoreComplete;
import com.ralnevan.android.social.common.Leaderboard.OnGetAllLeaderboardsComplete;
import com.ralnevan.android.social.common.Leaderboard.OnGetFriendsScoresListComplete;
import com.ralnevan.android.social.common.Leaderboard.OnGetLeaderboardComplete;
import com.ralnevan.android.social.common.Leaderboard.OnGetLeaderboardsComplete;
import com.ralnevan.android.social.common.Leaderboard.OnGetScoreComplete;
import com.ralnevan.android.social.common.Leaderboard.OnGetTopScoresListComplete;
import com.ralnevan.android.social.common.Leaderboard.OnUpdateCurrentUserScoreComplete;
import com.ralnevan.android.social.common.LeaderboardResponse;
import com.ralnevan.android.social.common.LeaderboardTopScore;
import com.ralnevan.android.utils.DebugLog;
import com.ralnevan.android.utils.ErrorCode;
import com.ralnevan.android.utils.RequestorFactory;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every method here is static, and each request gets its own handler instance, so concurrent calls
 * do not share anything in this class.
 */
public final class LeaderboardRequests {

	/**
	 * The only method that checks its id before building a request. A null leaderboardId is
	 * reported as BAD_REQUEST without asking RequestorFactory for a requestor.
	 */
	public static void getLeaderboard(String leaderboardId, Field[] fields, OnGetLeaderboardComplete callback)
	{
		if(leaderboardId == null) 
		{
			callback.onError(new Error(ErrorCode.BAD_REQUEST));
			return;
		}
		
		try 
		{
			// An SDKException from here or from send is reported as RALNEVAN_NOT_INITIALIZED. Every
			// failure reaches the callback instead of being thrown, so callback must not be null.
			JsonRequestor requestor = RequestorFactory.getRequestor(false);
			JSONObject params = new JSONObject();
			// The literal "@app" is sent as appId by every request method here, never a concrete
			// id.
			params.put("appId", "@app");
			params.put("leaderboardId", leaderboardId);
			// With fields null, the twelve default leaderboard properties from fieldKeys are
			// requested.
			params.put("fields", fieldKeys(fields));
			
			// Nothing is returned. The result reaches the callback only through LeaderboardHandler
			// once the requestor delivers a reply.
			requestor.send("leaderboards.get", params, new LeaderboardHandler(callback));
		} 
		catch (JSONException e) {
			callback.onError(new Error(ErrorCode.BAD_REQUEST, e));
			return;
		} 
		catch (SDKException e) {
			callback.onError(new Error(ErrorCode.RALNEVAN_NOT_INITIALIZED, e));
			return;
		}
	}
	
	/**
	 * Uses the same "leaderboards.get" method as getLeaderboard but has no null check on the list.
	 * The parsing is left to LeaderboardsHandler, which accepts either a list reply or a
	 * single-object reply.
	 */
	public static void getLeaderboards(ArrayList<String> leaderboardIdsList, Field[] fields, OnGetLeaderboardsComplete callback) 
	{
		try
		{
			JsonRequestor requestor = RequestorFactory.getRequestor(false);
			JSONObject params = new JSONObject();
			params.put("appId", "@app");
			
			// The ids go under the same "leaderboardId" key as the single-id request, wrapped in a
			// JSON array, e.g. ["a","b"].
			params.put("leaderboardId", new JSONArray(leaderboardIdsList));
			params.put("fields", fieldKeys(fields));
			
			requestor.send("leaderboards.get", params, new LeaderboardsHandler(callback));
		} 
		catch (JSONException e) {
			callback.onError(new Error(ErrorCode.BAD_REQUEST, e));
			return;
		} 
		catch (SDKException e) {
			callback.onError(new Error(ErrorCode.RALNEVAN_NOT_INITIALIZED, e));
			return;
		}
	}
	

	/**
	 * Sends no leaderboardId at all, only appId and fields, so the request is not narrowed to
	 * particular leaderboards.
	 */
	public static void getAllLeaderboards(Field[] fields, OnGetAllLeaderboardsComplete callback) 
	{
		try
		{
			JsonRequestor requestor = RequestorFactory.getRequestor(false);
			JSONObject params = new JSONObject();
			params.put("fields", fieldKeys(fields));
			
			//APPID
			params.put("appId", "@app");
			
			// AllLeaderboardsHandler parses exactly as LeaderboardsHandler does; only the callback
			// type differs.
			requestor.send("leaderboards.get", params, new AllLeaderboardsHandler(callback));
		} 
		catch (JSONException e) {
			callback.onError(new Error(ErrorCode.BAD_REQUEST, e));
			return;
		} 
		catch (SDKException e) {
			callback.onError(new Error(ErrorCode.RALNEVAN_NOT_INITIALIZED, e));
			return;
		}
	}
	

	/**
	 * pagingOption must be non-null, because start and count are read from it directly and a
	 * NullPointerException is not among the exceptions caught below.
	 */
	public static void getTopScoresList(String leaderboardId, Field[] fields, PagingOption pagingOption, final OnGetTopScoresListComplete callback) 
	{
		try
		{
			JsonRequestor requestor = RequestorFactory.getRequestor(false);
			JSONObject params = new JSONObject();
			
			params.put("appId", "@app");
			params.put("leaderboardId", leaderboardId);
			// "@me" names the current user; the group marker below widens the query beyond that
			// user.
			params.put("userId", "@me");
			// fetch all the scores from server
			params.put("groupId", "@all"); 
			// The page bounds come straight from pagingOption, e.g. start 0 and count 20 are sent
			// as startIndex 0 and count 20.
			params.put("startIndex", pagingOption.start);
			params.put("count", pagingOption.count);
			
			params.put("fields", fieldKeys(fields));


			// TopScoresHandler unwraps an "entry" array into LeaderboardTopScore objects along
			// with paging data.
			requestor.send("scores.get", params, new TopScoresHandler(callback));
		} 
		catch (JSONException e) {
			callback.onError(new Error(ErrorCode.BAD_REQUEST, e));
			return;
		} 
		catch (SDKException e) {
			callback.onError(new Error(ErrorCode.RALNEVAN_NOT_INITIALIZED, e));
			return;
		}

	}

	public static void getFriendsScoresList(String leaderboardId, Field[] fields, PagingOption pagingOption, final OnGetFriendsScoresListComplete callback) 
	{
		try
		{
			JsonRequestor requestor = RequestorFactory.getRequestor(false);
			JSONObject params = new JSONObject();
			
			params.put("appId", "@app");
			params.put("leaderboardId", leaderboardId);
			params.put("userId", "@me");
			// fetch only the current user's friends scores from server
			params.put("groupId", "@friends");
			
			params.put("startIndex", pagingOption.start);
			params.put("count", pagingOption.count);
			
			
			params.put("fields", fieldKeys(fields));

			requestor.send("scores.get", params, new FriendsScoresHandler(callback));
		} 
		catch (JSONException e) {
			callback.onError(new Error(ErrorCode.BAD_REQUEST, e));
			return;
		} 
		catch (SDKException e) {
			callback.onError(new Error(ErrorCode.RALNEVAN_NOT_INITIALIZED, e));
			return;
		}
	}


	
	public static void getScore(String leaderboardId, String userId, Field[] fields, final OnGetScoreComplete callback) 
	{  
		try
		{
			JsonRequestor requestor = RequestorFactory.getRequestor(false);
			JSONObject params = new JSONObject();
			
			
			params.put("appId", "@app");
			params.put("leaderboardId", leaderboardId);
			// With org.json, putting a null value removes the key, so a null userId leaves
			// "userId" out of the request instead of failing.
			params.put("userId", userId);
			// fetch only the given user's score from server
			params.put("groupId", "@self");
			
			params.put("fields", fieldKeys(fields));

			
			requestor.send("scores.get", params, new GetScoreHandler(callback));
		} 
		catch (JSONException e) {
			callback.onError(new Error(ErrorCode.BAD_REQUEST, e));
			return;
		} 
		catch (SDKException e) {
			callback.onError(new Error(ErrorCode.RALNEVAN_NOT_INITIALIZED, e));
			return;
		}
	}	

	/**
	 * Sends "scores.update" for the current user. The requested fields are fixed to the score
	 * value; fieldKeys is not used.
	 */
	public static void updateCurrentUserScore(String leaderboardId, double score, final OnUpdateCurrentUserScoreComplete callback) 
	{
		try
		{
			JsonRequestor requestor = RequestorFactory.getRequestor(false);
			JSONObject params = new JSONObject();
			
			params.put("appId", "@app");
			params.put("leaderboardId", leaderboardId);
			params.put("userId", "@me");
			
			params.put("groupId", "@self");     // only the current user's data
			// The score is nested as an object, e.g. 1500.0 becomes "score":{"value":1500.0}.
			// org.json rejects NaN and infinite doubles with JSONException, so such a score is
			// reported as BAD_REQUEST.
			params.put("score", new JSONObject().put("value", score));
			// Only the "value" property is asked for in the reply, which UpdateScoreHandler parses
			// as a LeaderboardTopScore.
			params.put("fields", new JSONArray().put("value"));

			
			requestor.send("scores.update", params, new UpdateScoreHandler(callback));
		} 
		catch (JSONException e) {
			callback.onError(new Error(ErrorCode.BAD_REQUEST, e));
			return;
		} 
		catch (SDKException e) {
			callback.onError(new Error(ErrorCode.RALNEVAN_NOT_INITIALIZED, e));
			return;
		}
	}

	
	/**
	 * Sends no fields list, since DeleteScoreHandler only logs the reply and signals success
	 * without reading it.
	 */
	public static void deleteCurrentUserScore(String leaderboardId, final OnDeleteCurrentUserScoreComplete callback) 
	{
		try 
		{
			JsonRequestor requestor = RequestorFactory.getRequestor(false);
			JSONObject params = new JSONObject();
			
			params.put("appId", "@app");
			params.put("leaderboardId", leaderboardId);
			params.put("userId", "@me");
			
			// only the current user's data
			params.put("groupId", "@self");
			
			
			requestor.send("scores.delete", params, new DeleteScoreHandler(callback));
		} 
		catch (JSONException e) {
			callback.onError(new Error(ErrorCode.BAD_REQUEST, e));
			return;
		} 
		catch (SDKException e) {
			callback.onError(new Error(ErrorCode.RALNEVAN_NOT_INITIALIZED, e));
			return;
		}
	}




	/*
	 * Returns the keys for properties to fetch for the leaderboard
	 * entity; the default properties are used when none are given
	 */
	private static JSONArray fieldKeys(Field[] fields) 
	{
		// Keys keep the order of the given array, and duplicates are kept as given. An empty,
		// non-null array yields an empty key list rather than the defaults.
		JSONArray keys = new JSONArray();

		if (fields == null) 
		{
			// The default set of twelve properties, used only when the caller passes null.
			Field[] leaderboardFields = {
					Field.ID, Field.APP_ID, Field.TITLE, Field.FORMAT,
					Field.PRECISION, Field.ICON_URL, Field.ALLOW_LOWER_SCORE,
					Field.REVERSE, Field.DEFAULT_SCORE, Field.ARCHIVED,
					Field.PUBLISHED, Field.UPDATED };

			fields = leaderboardFields;
		}

		// Each element must be non-null, since getKey is called on it directly.
		for (Field f : fields)
			keys.put(f.getKey());

		return keys;
	}


	/**
	 * Handles the single-leaderboard reply by passing the whole response object to
	 * LeaderboardResponse, with no "entry" unwrapping.
	 */
	protected static final class LeaderboardHandler extends RalnevanJsonHttpResponseHandler
	{
		protected OnGetLeaderboardComplete callback;
		/**
		 * The callback also goes to the superclass. This field keeps it with its specific type so
		 * onSuccess can be called with a LeaderboardResponse.
		 */
		LeaderboardHandler(OnGetLeaderboardComplete callback){super(callback); this.callback = callback;
		}
		@Override
		public final void onResponse(JSONObject leaderboard) 
		{
			DebugLog.debug("RalnevanJsonHttpResponseHandler", "getLeaderboard - response from server:" + leaderboard);
			this.callback.onSuccess(new LeaderboardResponse(leaderboard));
		}
		
		@Override
		public final void onFailure(Throwable error, String response) {
			// Any transport-level failure is reported as NETWORK_UNAVAILABLE whatever its cause;
			// the raw response text is not used.
			DebugLog.error("JPLeaderboard", "getLeaderboard - request failure due to not connecting to the server: " + error.getMessage());
			this.callback.onError(new Error(ErrorCode.NETWORK_UNAVAILABLE, error));
			return;
		}

		@Override
		public final void onError(Error error, JSONObject jsonError) 
		{
			// The server's Error object is forwarded as is; the jsonError body is logged nowhere
			// and not used.
			DebugLog.error("JPLeaderboard", "getLeaderboard - request failure" + error.getCode() + " - " + error.getDescription());
			this.callback.onError(error);	
			return;
		}
	}
	
	
	/**
	 * Parses replies to getLeaderboards. The reply may be a list under "entry" or one leaderboard
	 * object, and both are delivered as a list plus paging data.
	 */
	protected static final class LeaderboardsHandler extends RalnevanJsonHttpResponseHandler
	{
		protected OnGetLeaderboardsComplete callback;
		LeaderboardsHandler(OnGetLeaderboardsComplete callback){super(callback); this.callback = callback;}
		
		@Override
		public final void onResponse(JSONObject leaderboards) 
		{
			DebugLog.debug("RalnevanJsonHttpResponseHandler", "getLeaderboards - response from server:" + leaderboards);
			
			ArrayList<LeaderboardResponse> responseList = new ArrayList<LeaderboardResponse>();
			PagingResult pagingResult;
			
			try {
				// Both checks are needed: an "entry" key holding something other than an array
				// makes optJSONArray return null, so the whole reply is treated as a single
				// leaderboard instead.
				if(leaderboards.has("entry") && leaderboards.optJSONArray("entry") != null)
				{
					JSONArray leaderboardsJSArray = leaderboards.getJSONArray("entry");
					
					// getJSONObject throws JSONException if an element is not an object. The catch
					// then reports SERVER_UNEXPECTED_RESPONSE and no partial list reaches the
					// callback.
					for (int i = 0; i < leaderboardsJSArray.length(); i++)
						responseList.add(new LeaderboardResponse(leaderboardsJSArray.getJSONObject(i)));	
				}
				else 
				{
					// A single leaderboard object is added only if its id is non-empty. A reply
					// whose id comes back empty still reports success, with an empty list.
					LeaderboardResponse leaderboardResponse = new LeaderboardResponse(leaderboards);
					if(leaderboardResponse.getId().length()>0)
					{
						responseList.add(leaderboardResponse);
					}
				}

				// Paging data is always read from the top-level reply, even when it held a single
				// leaderboard.
				pagingResult = new PagingResult();
				pagingResult.setFromResponseJson(leaderboards);
				
				this.callback.onSuccess(responseList, pagingResult);
				return;
			} 
			catch (JSONException e) {
				this.callback.onError(new Error(ErrorCode.SERVER_UNEXPECTED_RESPONSE, e));
				return;
			}		
		}
		
		@Override
		public final void onFailure(Throwable error, String response){
			DebugLog.error("JPLeaderboard", "getLeaderboards - request failure due to not connecting to the server: " + error.getMessage());
			this.callback.onError(new Error(ErrorCode.NETWORK_UNAVAILABLE, error));
			return;
		}

		@Override
		public final void onError(Error error, JSONObject jsonError) {
			DebugLog.error("JPLeaderboard", "getLeaderboards - request failure" + error.getCode()+ error.getDescription());
			this.callback.onError(error);
			return;
		}
	}


	/**
	 * Parses replies to getAllLeaderboards with the same "entry"-or-single-object rules as
	 * LeaderboardsHandler.
	 */
	protected static final class AllLeaderboardsHandler extends RalnevanJsonHttpResponseHandler
	{
		protected OnGetAllLeaderboardsComplete callback;
		AllLeaderboardsHandler(OnGetAllLeaderboardsComplete callback){super(callback); this.callback = callback;}

		@Override
		public final void onResponse(JSONObject leaderboards) 
		{
			DebugLog.debug("JPLeaderboard", "getAllLeaderboards - response from server:" + leaderboards);
			ArrayList<LeaderboardResponse> responseList = new ArrayList<LeaderboardResponse>();
			PagingResult pagingResult;
			try {
				if(leaderboards.has("entry") && leaderboards.optJSONArray("entry") != null)
				{
					JSONArray leaderboardsJSArray = leaderboards.getJSONArray("entry");

					for (int i = 0; i < leaderboardsJSArray.length(); i++)
						responseList.add(new LeaderboardResponse(leaderboardsJSArray.getJSONObject(i)));
				}
				else{
					LeaderboardResponse leaderboardResponse = new LeaderboardResponse(leaderboards);
					// As in LeaderboardsHandler, an empty id means the single object is dropped
					// and success is reported with an empty list.
					if(leaderboardResponse.getId().length()>0)
					{
						responseList.add(leaderboardResponse);
					}
				}
				pagingResult = new PagingResult();
				pagingResult.setFromResponseJson(leaderboards);
				this.callback.onSuccess(responseList, pagingResult);
			} 
			catch (JSONException e) {
				this.callback.onError(new Error(ErrorCode.SERVER_UNEXPECTED_RESPONSE, e));
				return;
			}		
		}
		@Override
		public final void onFailure(Throwable error, String response){
			DebugLog.error("JPLeaderboard", "getAllLeaderboards request failure due to not connecting to the server: " + error.getMessage());
			this.callback.onError(new Error(ErrorCode.NETWORK_UNAVAILABLE, error));
			return;
		}

		@Override
		public final void onError(Error error, JSONObject jsonError) {
			DebugLog.error("JPLeaderboard", "getAllLeaderboards request failure" + error.getCode()+ error.getDescription());
			this.callback.onError(error);
			return;
		}
	}


	/**
	 * Parses replies to getTopScoresList. Each "entry" element becomes a LeaderboardTopScore, and
	 * a non-array reply is treated as one score.
	 */
	protected static final class TopScoresHandler extends RalnevanJsonHttpResponseHandler
	{
		protected OnGetTopScoresListComplete callback;
		TopScoresHandler(OnGetTopScoresListComplete callback){super(callback);this.callback = callback;}

		@Override
		public final void onResponse(JSONObject topScores) 
		{
			DebugLog.debug("JPLeaderboard","getTopScoresList - response from server:" + topScores);
			ArrayList<LeaderboardTopScore> responseList = new ArrayList<LeaderboardTopScore>();
			PagingResult pagingResult;
			try 
			{
				if(topScores.has("entry") && topScores.optJSONArray("entry") != null)
				{
					JSONArray scoresJSArray = topScores.getJSONArray("entry");
					for (int i = 0; i < scoresJSArray.length(); i++)
						responseList.add(new LeaderboardTopScore(scoresJSArray.getJSONObject(i)));
				}
				else{
					LeaderboardTopScore leaderboardScore = new LeaderboardTopScore(topScores);
					// A single score is kept only if it has a non-empty user id; otherwise the
					// callback gets an empty list with paging data.
					if(leaderboardScore.getUserId().length()>0)
					{
						responseList.add(leaderboardScore);
					}
				}
				pagingResult = new PagingResult();
				pagingResult.setFromResponseJson(topScores);
				this.callback.onSuccess(responseList, pagingResult);
			} 
			catch (JSONException e) {
				// Raised by a non-object element in "entry"; the list built so far is discarded.
				this.callback.onError(new Error(ErrorCode.SERVER_UNEXPECTED_RESPONSE, e));
				return;
			}		
		}
		@Override
		public final void onFailure(Throwable error, String response){
			DebugLog.error("JPLeaderboard", "getTopScoresList request failure due to not connecting to the server: " + error.getMessage());
			this.callback.onError(new Error(ErrorCode.NETWORK_UNAVAILABLE, error));
			return;
		}

		@Override
		public final void onError(Error error, JSONObject jsonError)  {
			DebugLog.error("JPLeaderboard", "getTopScoresList request failure" + error.getCode()+ error.getDescription());
			this.callback.onError(error);
			return;
		}
	}

	/**
	 * Parses replies to getFriendsScoresList with the same rules as TopScoresHandler, delivering
	 * LeaderboardTopScore objects to the friends callback.
	 */
	protected static final class FriendsScoresHandler extends RalnevanJsonHttpResponseHandler
	{
		protected OnGetFriendsScoresListComplete callback;
		FriendsScoresHandler(OnGetFriendsScoresListComplete callback){super(callback);this.callback = callback;}
		@Override
		public final void onResponse(JSONObject friendsScores) 
		{
			DebugLog.debug("JPLeaderboard", "getFriendsScoresList - response from server:" + friendsScores);
			ArrayList<LeaderboardTopScore> responseList = new ArrayList<LeaderboardTopScore>();
			PagingResult pagingResult;

			try 
			{
				if(friendsScores.has("entry") && friendsScores.optJSONArray("entry") != null)
				{
					JSONArray scoresJSArray = friendsScores.getJSONArray("entry");

					for (int i = 0; i < scoresJSArray.length(); i++)
						responseList.add(new LeaderboardTopScore(scoresJSArray.getJSONObject(i)));			
				}
				else{					
					LeaderboardTopScore leaderboardScore = new LeaderboardTopScore(friendsScores);
					// An empty user id on a single-object reply yields an empty list, not an
					// error.
					if(leaderboardScore.getUserId().length()>0)
					{
						responseList.add(leaderboardScore);
					}
				}
				pagingResult = new PagingResult();
				pagingResult.setFromResponseJson(friendsScores);
				this.callback.onSuccess(responseList, pagingResult);
			} 
			catch (JSONException e) {
				this.callback.onError(new Error(ErrorCode.SERVER_UNEXPECTED_RESPONSE, e));
				return;
			}		
		}
		@Override
		public final void onFailure(Throwable error, String response){
			DebugLog.error("JPLeaderboard", "getFriendsScoresList request failure due to not connecting to the server: " + error.getMessage());
			this.callback.onError(new Error(ErrorCode.NETWORK_UNAVAILABLE, error));
			return;
		}

		@Override
		public final void onError(Error error, JSONObject jsonError) {
			DebugLog.error("JPLeaderboard", "getFriendsScoresList request failure" + error.getCode()+ error.getDescription());
			this.callback.onError(error);
			return;
		}
	}
	
	
	/**
	 * Parses the getScore reply as exactly one LeaderboardTopScore built from the whole object,
	 * with no "entry" unwrapping or paging.
	 */
	protected static final class GetScoreHandler extends RalnevanJsonHttpResponseHandler
	{
		protected OnGetScoreComplete callback;
		GetScoreHandler(OnGetScoreComplete callback){super(callback);this.callback = callback;}
		@Override
		public final void onResponse(JSONObject scoreResponse) 
		{
			DebugLog.debug("JPLeaderboard","getScore - response from server:" + scoreResponse);
			// No user-id check is made here, unlike the list handlers, so the callback always
			// receives a score object on a successful reply.
			this.callback.onSuccess(new LeaderboardTopScore(scoreResponse));			
		}
		@Override
		public final void onFailure(Throwable error, String response){
			DebugLog.error("JPLeaderboard", "getScore request failure due to not connecting to the server: " + error.getMessage());
			this.callback.onError(new Error(ErrorCode.NETWORK_UNAVAILABLE, error));
			return;
		}

		@Override
		public final void onError(Error error, JSONObject jsonError) {
			DebugLog.error("JPLeaderboard", "getScore request failure" + error.getCode()+ error.getDescription());
			this.callback.onError(error);
			return;
		}
	}

	/**
	 * Parses the "scores.update" reply with the same LeaderboardTopScore type used for reads. Only
	 * the "value" field was requested, so other properties may be absent.
	 */
	protected static final class UpdateScoreHandler extends RalnevanJsonHttpResponseHandler
	{
		protected OnUpdateCurrentUserScoreComplete callback;
		UpdateScoreHandler(OnUpdateCurrentUserScoreComplete callback){super(callback);this.callback = callback;}
		@Override
		public final void onResponse(JSONObject scoreResponse) 
		{
			DebugLog.debug("JPLeaderboard","updateCurrentUserScore - response from server:" + scoreResponse);
			this.callback.onSuccess(new LeaderboardTopScore(scoreResponse));	
		}
		@Override
		public final void onFailure(Throwable error, String response){
			DebugLog.error("JPLeaderboard", "updateCurrentUserScore request failure due to not connecting to the server: " + error.getMessage());
			this.callback.onError(new Error(ErrorCode.NETWORK_UNAVAILABLE, error));
			return;
		}

		@Override
		public final void onError(Error error, JSONObject jsonError) {
			DebugLog.error("JPLeaderboard", "updateCurrentUserScore request failure" + error.getCode() + error.getDescription());
			this.callback.onError(error);
			return;
		}
	}
	
	/**
	 * Reports the outcome of "scores.delete". A successful reply carries no data to the callback,
	 * so onSuccess takes no arguments.
	 */
	protected static final class DeleteScoreHandler extends RalnevanJsonHttpResponseHandler
	{
		protected OnDeleteCurrentUserScoreComplete callback;
		DeleteScoreHandler(OnDeleteCurrentUserScoreComplete callback){super(callback);this.callback = callback;}
		@Override
		public final void onResponse(JSONObject response) 
		{
			DebugLog.debug("JPLeaderboard","deleteCurrentUserScore - response from server:" + response);
			// The response body is only logged; its content does not affect the outcome.
			this.callback.onSuccess();		
		}
		@Override
		public final void onFailure(Throwable error, String response) {
			DebugLog.error("JPLeaderboard", "deleteCurrentUserScore request failure due to not connecting to the server: " + error.getMessage());
			this.callback.onError( new Error(ErrorCode.NETWORK_UNAVAILABLE, error));
			return;
		}

		@Override
		public final void onError(Error error, JSONObject jsonError) {
			DebugLog.error("JPLeaderboard", "deleteCurrentUserScore request failure" + error.getCode() + error.getDescription());
			this.callback.onError(error);
			return;
		}
	}
	
	
}
