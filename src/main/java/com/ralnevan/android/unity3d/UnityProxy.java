/*
 * Bridges a Unity game to the Ralnevan Android SDK through static methods that Unity calls with
 * ints, plain strings or JSON text. Each method parses its input into SDK types and calls the SDK.
 * The callbacks turn results into JSON or plain text and deliver it with
 * UnityPlayer.UnitySendMessage, mostly to the RalnevanCallback object under a method name chosen
 * per outcome; ad events go to per-frame or caller-named objects. Most dialog and view work is
 * posted to the main looper. Static fields hold the activity, the configuration saved by
 * Initialize, the dashboard observer, the overlay layouts and the last-loaded ad objects.
 */
package com.ralnevan.android.unity3d;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.widget.RelativeLayout;

import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.Ralnevan.TargetUserGrade;
import com.ralnevan.android.ad.RalnevanAd;
import com.ralnevan.android.ad.RalnevanAd.ErrorCode;
import com.ralnevan.android.ad.RalnevanAd.FrameId;
import com.ralnevan.android.ad.RalnevanAdEventReporter;
import com.ralnevan.android.ad.RalnevanAdIconListView;
import com.ralnevan.android.ad.RalnevanAdListener;
import com.ralnevan.android.ad.RalnevanAdOfferwall;
import com.ralnevan.android.ad.RalnevanAdPopupDialog;
import com.ralnevan.android.bank.Account;
import com.ralnevan.android.bank.Debit;
import com.ralnevan.android.bank.Debit.BillingItem;
import com.ralnevan.android.bank.Debit.Transaction;
import com.ralnevan.android.bank.Inventory;
import com.ralnevan.android.bank.ItemData;
import com.ralnevan.android.notification.RalnevanDashboardObserver;
import com.ralnevan.android.notification.NotificationCenter;
import com.ralnevan.android.social.BalanceButton;
import com.ralnevan.android.social.PagingOption;
import com.ralnevan.android.social.PagingResult;
import com.ralnevan.android.social.User;
import com.ralnevan.android.social.common.Appdata;
import com.ralnevan.android.social.common.Auth;
import com.ralnevan.android.social.common.Blacklist;
import com.ralnevan.android.social.common.Leaderboard;
import com.ralnevan.android.social.common.Leaderboard.Field;
import com.ralnevan.android.social.common.LeaderboardResponse;
import com.ralnevan.android.social.common.LeaderboardTopScore;
import com.ralnevan.android.social.common.People;
import com.ralnevan.android.social.common.Profanity;
import com.ralnevan.android.social.common.RemoteNotification;
import com.ralnevan.android.social.common.RemoteNotification.OnGetRemoteNotificationsEnabledComplete;
import com.ralnevan.android.social.common.RemoteNotification.OnSendComplete;
import com.ralnevan.android.social.common.RemoteNotificationPayload;
import com.ralnevan.android.social.common.RemoteNotificationResponse;
import com.ralnevan.android.social.common.Service;
import com.ralnevan.android.social.jp.Textdata;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UnityProxy {

	private static final String TAG = "RalnevanUnitySocialMethod";
	/**
	 * Name of the Unity GameObject that receives every login, social, bank, leaderboard, push and
	 * dashboard reply; the kRALNEVAN_* constants around it name the method invoked on that object.
	 * Ad replies go to other objects, so this value must match an object that exists in the Unity
	 * scene.
	 */
	private static final String kRALNEVAN_CALLBACK = "RalnevanCallback";
	private static final String kRALNEVAN_LOGIN_OK = "addLoginListenerComp";
	private static final String kRALNEVAN_LOGIN_REQ = "addLoginListenerRequied";
	private static final String kRALNEVAN_LOGIN_NG = "addLoginListenerError";
	private static final String kRALNEVAN_LOGIN_Cancel = "addLoginListenerCancel";
	private static final String kRALNEVAN_SPLASH_COMPLETE = "addSplashListenerComplete";
	private static final String kRALNEVAN_DLGCMP = "DialogComplete";
	private static final String kRALNEVAN_LOGOUT_OK = "LogoutComp";
	private static final String kRALNEVAN_LOGOUT_CANCEL = "LogoutCancel";

	/**
	 * Activity shared by the UI methods: it is handed to the SDK, used to build overlay layouts
	 * and used for runOnUiThread. It must be set through setActivity or initialize(Activity)
	 * before Initialize's posted task runs or any overlay method is called, because no method here
	 * checks it for null.
	 */
	private static Activity activity;

	private static final String kRALNEVAN_GETUSR_OK = "OnGetUserCompleteSuccess";
	private static final String kRALNEVAN_GETUSR_NG = "OnGetUserCompleteError";

	private static final String kRALNEVAN_GETUSRS_OK = "OnGetUsersCompleteSuccess";
	private static final String kRALNEVAN_GETUSRS_NG = "OnGetUsersCompleteError";

	private static final String kRALNEVAN_GETENTRIES_OK = "OnGetEntriesCompleteSuccess";
	private static final String kRALNEVAN_GETENTRIES_NG = "OnGetEntriesCompleteError";

	private static final String kRALNEVAN_UPENTRIES_OK = "OnUpdateEntriesCompleteSuccess";
	private static final String kRALNEVAN_UPENTRIES_NG = "OnUpdateEntriesCompleteError";

	private static final String kRALNEVAN_DELENTRIES_OK = "OnDeleteEntriesCompleteSuccess";
	private static final String kRALNEVAN_DELENTRIES_NG = "OnDeleteEntriesCompleteError";

	/**
	 * Shared by every dialog dismissal, so the message text, not the method name, tells Unity
	 * which dialog closed.
	 */
	private static final String kRALNEVAN_DIALOG = "OnDialogComplete";

	private static final String kRALNEVAN_FREQ_DIS = "OnFriendRequestCompleteDismiss";

	private static final String kRALNEVAN_FPICK_PICK = "OnFriendPickerCompletePicked";
	private static final String kRALNEVAN_FPICK_INV = "OnFriendPickerCompleteInvite";
	private static final String kRALNEVAN_FPICK_DIS = "OnFriendPickerCompleteDismiss";

	private static final String kRALNEVAN_AUTH_OK = "AuthorizeTokenSuccess";
	private static final String kRALNEVAN_AUTH_NG = "AuthorizeTokenError";

	private static final String kRALNEVAN_BLKLIST_OK = "OnCheckBlacklistCompleteSuccess";
	private static final String kRALNEVAN_BLKLIST_NG = "OnCheckBlacklistCompleteError";

	private static final String kRALNEVAN_PROFA_OK = "OnCheckProfanityCompleteSuccess";
	private static final String kRALNEVAN_PROFA_NG = "OnCheckProfanityCompleteError";

	private static final String kRALNEVAN_TRNS_OK = "TransactionCompleteSuccess";
	private static final String kRALNEVAN_TRNS_NG = "TransactionCompleteError";

	private static final String kRALNEVAN_TRNSDLG_OK = "TransactionWithDialogCompleteSuccess";
	private static final String kRALNEVAN_TRNSDLG_NG = "TransactionWithDialogCompleteError";
	private static final String kRALNEVAN_TRNSDLG_DIS = "TransactionWithDialogCompleteCancel";

	private static final String kRALNEVAN_BALANCE_OK = "JPOnGetBalanceCompleteSuccess";
	private static final String kRALNEVAN_BALANCE_NG = "JPOnGetBalanceCompleteError";

	private static final String kRALNEVAN_GETITEM_OK = "GetItemCompleteSuccess";
	private static final String kRALNEVAN_GETITEM_NG = "GetItemCompleteError";

	private static final String kRALNEVAN_TEXTDATA_GETENTRIES_OK = "OnTextDataGetEntriesCompleteSuccess";
	private static final String kRALNEVAN_TEXTDATA_GETENTRIES_NG = "OnTextDataGetEntriesCompleteError";
	private static final String kRALNEVAN_TEXTDATA_CREATEENTRIES_OK = "OnTextDataCreateEntriesCompleteSuccess";
	private static final String kRALNEVAN_TEXTDATA_CREATEENTRIES_NG = "OnTextDataCreateEntriesCompleteError";
	private static final String kRALNEVAN_TEXTDATA_UPDATEENTRIES_OK = "OnTextDataUpdateEntriesCompleteSuccess";
	private static final String kRALNEVAN_TEXTDATA_UPDATEENTRIES_NG = "OnTextDataUpdateEntriesCompleteError";

	private static final String kRALNEVAN_PUSH_SEND_OK = "OnPushSendCompleteSuccess";
	private static final String kRALNEVAN_PUSH_SEND_NG = "OnPushSendCompleteError";
	private static final String kRALNEVAN_PUSH_GETENABLE_OK = "OnPushGetEnableCompleteSuccess";
	private static final String kRALNEVAN_PUSH_GETENABLE_NG = "OnPushGetEnableCompleteError";
	private static final String kRALNEVAN_PUSH_SETENABLE_OK = "OnPushSetEnableCompleteSuccess";
	private static final String kRALNEVAN_PUSH_SETENABLE_NG = "OnPushSetEnableCompleteError";
	private static final String kRALNEVAN_PUSH_HANDLERECEIVED = "OnPushHandleReceivedComplete";

	private static final String kRALNEVAN_GETMARKETCODE = "GetMarketCode";

	/**
	 * Configuration stored by Initialize so that later initialize(Activity) calls can repeat SDK
	 * setup with the same values. These fields stay null until Initialize's posted task has run.
	 */
	private static Ralnevan.ServerMode serverMode;
	private static Ralnevan.Region region;
	private static String consumerKey;
	private static String consumerSecret;
	private static String appId;

	/**
	 * Non-null exactly while an observer registered by setDashboardObserver is in place, which
	 * keeps the observer from being registered twice.
	 */
	private static RalnevanDashboardObserver mObserver = null;
	/**
	 * Wrapper layouts added to the activity window for the balance button and the ad icon list. A
	 * null value means the next show call builds and attaches a fresh layout; the hide methods and
	 * the stale-layout checks reset them to null.
	 */
	private static RelativeLayout _balanceButtonLayout = null;
	private static RelativeLayout _adIconListViewLayout = null;

	private static final String kRALNEVAN_GET_LEADERBOARD_OK = "OnGetLeaderBoardCompleteSuccess";
	private static final String kRALNEVAN_GET_LEADERBOARD_GET_NG = "OnGetLeaderBoardCompleteError";
	private static final String kRALNEVAN_GET_SCORE_OK = "OnGetScoreCompleteSuccess";
	private static final String kRALNEVAN_GET_SCORE_NG = "OnGetScoreCompleteError";
	private static final String kRALNEVAN_DELETE_USER_SCORE_OK = "OnDeleteUserScoreCompleteSuccess";
	private static final String kRALNEVAN_DELETE_USER_SCORE_NG = "OnDeleteUserScoreCompleteError";
	private static final String kRALNEVAN_UPDATE_USER_SCORE_OK = "OnUpdateUserScoreCompleteSuccess";
	private static final String kRALNEVAN_UPDATE_USER_SCORE_NG = "OnUpdateUserScoreCompleteError";
	private static final String kRALNEVAN_GET_ALLLEADERBOARD_OK = "OnGetAllLeaderBoardsCompleteSuccess";
	private static final String kRALNEVAN_GET_ALLLEADERBOARD_NG = "OnGetAllLeaderBoardsCompleteError";
	private static final String kRALNEVAN_GET_LEADERBOARDS_OK = "OnGetLeaderBoardsCompleteSuccess";
	private static final String kRALNEVAN_GET_LEADERBOARDS_NG = "OnGetLeaderBoardsCompleteError";
	private static final String kRALNEVAN_TOP_SCORELIST_OK = "OnGetTopScorelistCompleteSuccess";
	private static final String kRALNEVAN_TOP_SCORELIST_NG = "OnGetTopScorelistCompleteError";
	private static final String kRALNEVAN_FRIEND_SCORELIST_OK = "OnGetFriendScorelistCompleteSuccess";
	private static final String kRALNEVAN_FRIEND_SCORELIST_NG = "OnGetFriendScorelistCompleteError";


	/**
	 * Stays false until the first initialize(Activity) call. That first call only records the
	 * activity; each later call repeats SDK setup and restarts login handling.
	 */
	private static boolean initialized = false;

    /**
     * Most recently created ad objects, kept so Unity can fetch them with the matching getLast*
     * method and pass them back to a show method. A new load replaces the reference. Showing a
     * popup or offerwall, or hiding the icon list, clears it.
     */
    private static RalnevanAdIconListView lastAdIconListView;
    private static RalnevanAdPopupDialog lastAdPopDialog;
    private static RalnevanAdOfferwall lastAdOfferwall;

    /**
     * Entry point for SDK setup. Region and server mode arrive as ints and are converted with
     * fromInt inside the posted task. All of this work, including the onCreate, onStart and
     * onResume lifecycle calls, therefore runs on the main thread whichever thread Unity calls
     * from. The values are stored in the static fields first so that initialize(Activity) can
     * replay them later.
     */
    public static void Initialize(final int region, final int serverMode,
			final String consumerKey, final String consumerSecret,
			final String appId) {
		Handler splashHandler = new Handler(Looper.getMainLooper());
		splashHandler.post(new Runnable() {
			@Override
			public void run() {
				Ralnevan.Region nregion = Ralnevan.Region.fromInt(region);
				Ralnevan.ServerMode ns = Ralnevan.ServerMode.fromInt(serverMode);

				UnityProxy.region = nregion;
				UnityProxy.serverMode = ns;
				UnityProxy.consumerKey = consumerKey;
				UnityProxy.consumerSecret = consumerSecret;
				UnityProxy.appId = appId;

				// The SDK's own UnityProxy class has the same simple name as this class, so it is
				// always referred to by its fully qualified name.
				com.ralnevan.android.UnityProxy.initialize(nregion, ns,
						consumerKey, consumerSecret, appId,
						UnityProxy.activity);
				Ralnevan.onCreate(UnityProxy.activity);
				Ralnevan.onStart(UnityProxy.activity);
				Ralnevan.onResume(UnityProxy.activity);
				// These registrations follow the lifecycle calls. setRemoteNotificationListener
				// also sends to Unity, at this point, any push payload carried by the current
				// activity's intent.
				setDashboardObserver();
				setRemoteNotificationListener();
				// The splash-complete signal fires 2000 ms after setup, on the Timer's own thread
				// and not on the main thread. Passing false makes the timer thread a non-daemon
				// thread; the timer is cancelled once the signal is sent, which ends that thread.
				final Timer mTimer = new Timer(false);
				mTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						com.ralnevan.android.UnityProxy.onSplashComplete();
						mTimer.cancel();
					}
				}, 2000);
			}
		});
	}

	/**
	 * Registers one observer that forwards dashboard open and dismiss events to Unity as
	 * OnDashboardOpen and OnDashboardDismiss. While mObserver is set, a further call does nothing,
	 * so repeated Initialize calls do not stack observers.
	 */
	public static void setDashboardObserver() {
		if (mObserver == null) {
			mObserver = new RalnevanDashboardObserver() {

				@Override
				public void onDashboardOpen() {
					Log.d(TAG, "onDashboardOpen");
					UnityProxy.onDashboardOpen();
				}

				@Override
				public void onDashboardDismiss() {
					Log.d(TAG, "onDashboardDismiss");
					UnityProxy.onDashboardDismiss();
				}
			};
			NotificationCenter.addObserver(mObserver);
		}
	}

	/**
	 * Unregisters the observer and clears mObserver so that a later setDashboardObserver call
	 * registers a fresh one.
	 */
	public static void removeDashboardObserver() {
		if (mObserver != null) {
			NotificationCenter.removeObserver(mObserver);
			mObserver = null;
		}
	}

	public static Activity getActivity() {
		return activity;
	}

	public static void setActivity(Activity myActivity) {
		activity = myActivity;
	}

	/**
	 * Called with the hosting activity. The first call only stores it and sets initialized. From
	 * the second call on, it repeats SDK setup with the configuration Initialize stored,
	 * re-attaches the platform listener and asks for the login status. This runs on the caller's
	 * thread. LoginListener posts the listener attachment, so on the main thread the attachment
	 * happens after this method returns and after checkLoginStatus has been called.
	 */
	public static void initialize(Activity actRalnevan) {

		activity = actRalnevan;
		if (initialized == true) {
			com.ralnevan.android.UnityProxy.initialize(region, serverMode,
					consumerKey, consumerSecret, appId, activity);
			Ralnevan.onCreate(activity);
			LoginListener();
			Ralnevan.checkLoginStatus();
		} else {
			initialized = true;
		}
	}

	/**
	 * Posts the status check to the main thread and returns at once. This method sends nothing to
	 * Unity itself.
	 */
	public static void CheckLoginStatus() {
		Handler mHandler = new Handler(Looper.getMainLooper());
		mHandler.post(new Runnable() {
			public void run() {
				Ralnevan.checkLoginStatus();
			}
		});
	}

	/**
	 * Posts Ralnevan.registerTick to the main thread; the caller gets no reply.
	 */
	public static void registerTick() {
		Handler mHandler = new Handler(Looper.getMainLooper());
		mHandler.post(new Runnable() {
			public void run() {
				Ralnevan.registerTick();
			}
		});
	}

	/**
	 * These forwarders are called by the platform listener. Each one sends a single login event to
	 * the callback object, with the user id, the error's toString text or an empty string as the
	 * message.
	 */
	public static void LoginProxyLoginComplete(String userID) {
		UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK, kRALNEVAN_LOGIN_OK, userID);
	}

	public static void LoginProxyLoginRequired() {
		UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK, kRALNEVAN_LOGIN_REQ, "");
	}

	public static void LoginProxyLoginError(
			com.ralnevan.android.Error error) {
		UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK, kRALNEVAN_LOGIN_NG,
				error.toString());
	}

	public static void LoginProxyLoginCancel() {
		UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK, kRALNEVAN_LOGIN_Cancel, "");
	}

	public static void LoginProxySplashComplete() {
		UnityPlayer
				.UnitySendMessage(kRALNEVAN_CALLBACK, kRALNEVAN_SPLASH_COMPLETE, "");
	}

	/**
	 * Posts addPlatformListener to the main thread, so the listener is attached only after the
	 * current main-thread task finishes.
	 */
	public static void LoginListener() {
		final Handler addPlatformHandler = new Handler(Looper.getMainLooper());
		addPlatformHandler.post(new Runnable() {
			public void run() {
				UnityProxy.addPlatformListener();
			}
		});
	}

	/**
	 * Attaches a listener to the stored activity that logs each login event and forwards it to
	 * Unity. On splash completion it notifies Unity first and then hides the splash screen.
	 */
	public static void addPlatformListener() {
		Ralnevan.addPlatformListener(activity, new Ralnevan.PlatformListener() {
			public void onLoginCancel() {
				Log.d(TAG, "onLoginCancel");
				UnityProxy.LoginProxyLoginCancel();
			}

			public void onLoginComplete(String userID) {
				Log.d(TAG, "onLoginComplete");
				UnityProxy.LoginProxyLoginComplete(userID);
			}

			public void onLoginError(com.ralnevan.android.Error error) {
				Log.d(TAG, "onLoginError");
				UnityProxy.LoginProxyLoginError(error);
			}

			public void onLoginRequired() {
				Log.d(TAG, "onLoginRequired");
				UnityProxy.LoginProxyLoginRequired();
			}

			public void onSplashComplete() {
				Log.d(TAG, "onSplashComplete");
				UnityProxy.LoginProxySplashComplete();
				Ralnevan.hideSplashScreen();
			}
		});
	}

	/**
	 * Shows the login dialog on the main thread. The overload below also passes the cancelable
	 * flag to the SDK.
	 */
	public static void LoginDialog() {
		Handler LoginDialogHandler = new Handler(Looper.getMainLooper());

		LoginDialogHandler.post(new Runnable() {
			public void run() {
				Ralnevan.showLoginDialog();
			}
		});
	}

	public static void LoginDialog(final boolean cancelable) {
		Handler LoginDialogHandler = new Handler(Looper.getMainLooper());

		LoginDialogHandler.post(new Runnable() {
			public void run() {
				Ralnevan.showLoginDialog(cancelable);
			}
		});
	}

	/**
	 * Dismisses and rebuilds the login dialog, then checks the login status again, in that order,
	 * on the caller's thread and without posting.
	 */
	public static void ResetLoginDialog() {
		com.ralnevan.android.UnityProxy.dismissLoginDialog();
		com.ralnevan.android.UnityProxy.setupLoginDialog();
		Ralnevan.checkLoginStatus();
	}

	/**
	 * strFields is a JSON array of field names that FieldEncoder turns into User.Field values. If
	 * the text fails to parse, the stack trace is printed and null is passed as the field list.
	 * The user is sent as its toJson text; errors are sent as Error.toJson text.
	 */
	public static void GetCurrentUser(String strFields) {
		User.Field[] ConvertUserField = null;
		try {
			JSONArray nFields = new JSONArray(strFields);
			ConvertUserField = FieldEncoder.EncUserField(nFields);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		People.getCurrentUser(ConvertUserField,
				new People.OnGetUserComplete() {

					public void onSuccess(User user) {
						UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK,
								kRALNEVAN_GETUSR_OK, user.toJson().toString());
					}

					public void onError(com.ralnevan.android.Error error) {
						UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK,
								kRALNEVAN_GETUSR_NG, error.toJson().toString());
					}

				});
	}

	/**
	 * Expects an object such as {"userId":"u1","fields":[...]}. An input that
	 * Utility.isEmptyString accepts requests user id "" with an empty field array. On a parse
	 * failure, whatever was assigned before the exception is kept. Replies go to the same Unity
	 * methods GetCurrentUser uses.
	 */
	public static void GetUser(String jsonstr) {
		String userid = "";
		User.Field[] fields = new User.Field[0];
		if (true == Utility.isEmptyString(jsonstr)) {
			userid = "";
		} else {
			try {
				JSONObject jobj = new JSONObject(jsonstr);
				userid = jobj.optString("userId");
				JSONArray array = jobj.optJSONArray("fields");
				fields = FieldEncoder.EncUserField(array);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		People.getUser(userid, fields, new People.OnGetUserComplete() {
			public void onSuccess(User user) {
				UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK,
						kRALNEVAN_GETUSR_OK, user.toJson().toString());
			}

			public void onError(com.ralnevan.android.Error error) {
				UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK,
						kRALNEVAN_GETUSR_NG, error.toJson().toString());
			}
		});
	}

	/**
	 * Input is {"userIds":[...],"fields":[...]}, and both keys are optional. A missing userIds
	 * leaves the id list empty, and a missing fields leaves fields null. On a parse failure, the
	 * query still runs with the ids read before the exception.
	 */
	public static void GetUsers(String jsonstr) {
		ArrayList<String> userids = new ArrayList<String>();
		User.Field[] fields = null;

		if (true == Utility.isEmptyString(jsonstr)) {
		} else {
			try {
				JSONObject jobj = new JSONObject(jsonstr);
				if (true == jobj.has("userIds")) {
					JSONArray array = jobj.getJSONArray("userIds");
					for (int i = 0; i < array.length(); i++) {
						userids.add(array.getString(i));
					}
				}
				if (true == jobj.has("fields")) {
					JSONArray array = jobj.getJSONArray("fields");
					fields = FieldEncoder.EncUserField(array);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		People.getUsers(userids, fields, new People.OnGetUsersComplete() {
			public void onSuccess(ArrayList<User> entry, PagingResult result) {
				// The reply is assembled by hand. For users U1 and U2 with paging 1, 2, 5 it is
				// {"entry":[U1,U2],"startIndex":1,"itemsPerPage":2,"totalResults":5}, where each
				// Ui is that user's toJson text. The break before the comma keeps a trailing comma
				// out, and an empty list yields "entry":[].
				String val = new String("{");
				val += "\"entry\":[";
				for (int i = 0; i < entry.size(); i++) {
					User Mem = entry.get(i);
					val += Mem.toJson().toString();

					if (i == entry.size() - 1) {
						break;
					}
					val += ",";
				}
				val += "]";
				// paging
				val += ",";
				val += "\"startIndex\":";
				val += result.start;
				val += ",";
				val += "\"itemsPerPage\":";
				val += result.count;
				val += ",";
				val += "\"totalResults\":";
				val += result.total;
				val += "}";
				UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK,
						kRALNEVAN_GETUSRS_OK, val);
			}

			public void onError(com.ralnevan.android.Error error) {
				UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK,
						kRALNEVAN_GETUSRS_NG, error.toJson().toString());
			}
		});
	}

	/**
	 * parse is overridden to query the friends of the user id it is given, using the paging option
	 * and fields it is given; execute is invoked on the new instance at once. The reply has the
	 * same hand-built shape as GetUsers and goes to the same Unity methods.
	 */
	public static void GetFriends(String jsonstr) {

		new FieldEncoder(jsonstr) {
			@Override
			public void parse(String userid, PagingOption option,
					User.Field[] fields) {
				People.getFriends(userid, fields, option,
						new People.OnGetUsersComplete() {
							public void onSuccess(ArrayList<User> entry,
									PagingResult result) {
								String val = new String("{");
								val += "\"entry\":[";
								for (int i = 0; i < entry.size(); i++) {
									User Mem = entry.get(i);
									val += Mem.toJson().toString();

									if (i == entry.size() - 1) {
										break;
									}
									val += ",";
								}
								val += "]";
								// paging
								val += ",";
								val += "\"startIndex\":";
								val += result.start;
								val += ",";
								val += "\"itemsPerPage\":";
								val += result.count;
								val += ",";
								val += "\"totalResults\":";
								val += result.total;
								val += "}";
								UnityPlayer
										.UnitySendMessage(kRALNEVAN_CALLBACK,
												kRALNEVAN_GETUSRS_OK, val);
							}

							@Override
							public void onError(com.ralnevan.android.Error error) {
								UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK,
										kRALNEVAN_GETUSRS_NG, error.toJson()
												.toString());
							}
						});
			}
		}.execute();
	}

	/**
	 * Same flow as GetFriends, but it queries getFriendsWithGame. Replies also go to the
	 * OnGetUsersComplete methods, so Unity cannot tell the two apart from the method name.
	 */
	public static void GetFriendsWithGame(String jsonstr) {

		new FieldEncoder(jsonstr) {
			@Override
			public void parse(String userid, PagingOption option,
					User.Field[] fields) {
				People.getFriendsWithGame(userid, fields, option,
						new People.OnGetUsersComplete() {
							public void onSuccess(ArrayList<User> entry,
									PagingResult result) {
								String val = new String("{");
								val += "\"entry\":[";
								for (int i = 0; i < entry.size(); i++) {
									User Mem = entry.get(i);
									val += Mem.toJson().toString();

									if (i == entry.size() - 1) {
										break;
									}
									val += ",";
								}
								val += "]";
								// paging
								val += ",";
								val += "\"startIndex\":";
								val += result.start;
								val += ",";
								val += "\"itemsPerPage\":";
								val += result.count;
								val += ",";
								val += "\"totalResults\":";
								val += result.total;
								val += "}";
								UnityPlayer
										.UnitySendMessage(kRALNEVAN_CALLBACK,
												kRALNEVAN_GETUSRS_OK, val);
							}

							@Override
							public void onError(com.ralnevan.android.Error error) {
								UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK,
										kRALNEVAN_GETUSRS_NG, error.toJson()
												.toString());
							}
						});
			}
		}.execute();
	}

	/**
	 * Input is a JSON array of key strings, for example ["a","b"]. A parse failure is only
	 * printed, and the request still goes out with the keys read before the exception.
	 */
	public static void GetEntries(String jsonstr) {
		ArrayList<String> keys = new ArrayList<String>();
		// An empty string reports an error and does not call getEntries.
		if (jsonstr.length() <= 0) {
			com.ralnevan.android.Error err = new com.ralnevan.android.Error();
			err.setCode(400);
			err.setDescription("each entry in keys must be ArrayList");
			UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK,
					kRALNEVAN_GETENTRIES_NG, err.toJson().toString());
			return;
		}
		if (!Utility.isEmptyString(jsonstr)) {
			try {
				JSONArray array = new JSONArray(jsonstr);
				for (int i = 0; i < array.length(); i++) {
					String key = array.getString(i);
					keys.add(key);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		Appdata.getEntries(keys, new Appdata.OnGetEntriesComplete() {
			public void onSuccess(HashMap<String, String> result) {
				// Each returned pair becomes a string member, so a result of a=1, b=x reaches
				// Unity as {"a":"1","b":"x"}. If building the object fails partway, the failure is
				// logged and the partly filled object is still sent.
				JSONObject json = new JSONObject();
				try {
					for (Iterator ite = result.keySet().iterator(); ite
							.hasNext();) {
						Object key = ite.next();
						json.put(key.toString(), result.get(key));
					}
				} catch (Exception e) {
					Log.e(TAG, "json serialize error:", e);
				}
				UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK,
						kRALNEVAN_GETENTRIES_OK, json.toString());
			}

			public void onError(com.ralnevan.android.Error error) {
				UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK,
						kRALNEVAN_GETENTRIES_NG, error.toJson().toString());
			}
		});

	}

	/**
	 * Input is a flat JSON object. Every value is read with optString, so {"a":1,"b":true} is
	 * stored as a="1" and b="true". If the text fails to parse, an empty map is sent. The success
	 * reply is the updated keys joined by commas, for example "a,b", or an empty string when the
	 * list is empty or null.
	 */
	public static void UpdateEntries(String jsonstr) {
		HashMap<String, String> entries = new HashMap<String, String>();
		try {
			JSONObject json = new JSONObject(jsonstr);
			for (Iterator<String> iter = json.keys(); iter.hasNext();) {
				String key = iter.next();
				entries.put(key, json.optString(key));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Appdata.updateEntries(entries, new Appdata.OnUpdateEntriesComplete() {
			public void onSuccess(ArrayList<String> updatedKeys) {
				String val = "";
				if (updatedKeys != null) {
					for (int i = 0; i < updatedKeys.size(); i++) {
						val += updatedKeys.get(i);
						if (i == updatedKeys.size() - 1) {
							break;
						}
						val += ",";
					}
				}
				UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK,
						kRALNEVAN_UPENTRIES_OK, val);
			}

			public void onError(com.ralnevan.android.Error error) {
				UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK,
						kRALNEVAN_UPENTRIES_NG, error.toJson().toString());
			}
		});
	}

	/**
	 * Input is a JSON array of keys. The reply lists the deleted keys joined by commas, the same
	 * way as UpdateEntries, with an empty string when there are none.
	 */
	public static void DeleteEntries(String jsonstr) {
		ArrayList<String> keys = new ArrayList<String>();
		try {
			JSONArray json = new JSONArray(jsonstr);
			for (int i = 0; i < json.length(); i++) {
				keys.add(json.getString(i));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Appdata.deleteEntries(keys, new Appdata.OnDeleteEntriesComplete() {
			public void onSuccess(ArrayList<String> updatedKeys) {
				String val = "";
				if (updatedKeys != null) {
					for (int i = 0; i < updatedKeys.size(); i++) {
						val += updatedKeys.get(i);
						if (i == updatedKeys.size() - 1) {
							break;
						}
						val += ",";
					}
				}
				UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK,
						kRALNEVAN_DELENTRIES_OK, val);
			}

			public void onError(com.ralnevan.android.Error error) {
				UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK,
						kRALNEVAN_DELENTRIES_NG, error.toJson().toString());
			}
		});
	}

	/**
	 * Passes the access token through unchanged. On success Unity receives the verifier string
	 * itself rather than JSON.
	 */
	public static void AuthorizeToken(String AccessToken) {
		Auth.authorizeToken(AccessToken, new Auth.OnAuthorizeTokenComplete() {

			@Override
			public void onSuccess(String verifier) {
				UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK,
						kRALNEVAN_AUTH_OK, verifier);
			}

			@Override
			public void onError(com.ralnevan.android.Error error) {
				UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK,
						kRALNEVAN_AUTH_NG, error.toJson().toString());
			}
		});
	}

	/**
	 * Input carries userId and targetUserId plus the paging values OptStart and OptCount, which
	 * fill the PagingOption.
	 */
	public static void CheckBlacklist(String jsonstr) {
		try {
			PagingOption mOption = new PagingOption();
			JSONObject jobj = new JSONObject(jsonstr);
			// All four keys are required. If one is missing, getString or getInt throws, and Unity
			// gets the error callback.
			String userId = jobj.getString("userId");
			String targetUserId = jobj.getString("targetUserId");
			mOption.start = jobj.getInt("OptStart");
			mOption.count = jobj.getInt("OptCount");

			Blacklist.checkBlacklist(userId, targetUserId, mOption,
					new Blacklist.OnCheckBlacklistComplete() {

						@Override
						public void onSuccess(ArrayList<String> listedUsers,
								PagingResult result) {
							// The reply is built by hand rather than with JSONObject. For listed
							// users u1 and u2 with paging 0, 2, 2 the message is
							// {{u1,u2},{start::0}{count::2}{total::2}}, and the ids are inserted
							// without quotes.
							String val = new String("{");
							for (int i = 0; i < listedUsers.size(); i++) {
								if (i == 0) {
									val += "{";
								}
								val += listedUsers.get(i);
								if (i == listedUsers.size() - 1) {
									val += "}";
									break;
								}
								val += ",";
							}
							val += ",";
							val += "{start::";
							val += result.start;
							val += "}";
							val += "{count::";
							val += result.count;
							val += "}";
							val += "{total::";
							val += result.total;
							val += "}";
							val += "}";
							UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK,
									kRALNEVAN_BLKLIST_OK, val);
						}

						@Override
						public void onError(com.ralnevan.android.Error error) {
							UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK,
									kRALNEVAN_BLKLIST_NG, error.toJson()
											.toString());
						}

					});

		} catch (JSONException e) {
			e.printStackTrace();
			UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK, kRALNEVAN_BLKLIST_NG,
					new com.ralnevan.android.Error(400, e.getMessage()).toJson().toString());
		}
	}

	public static void CheckProfanity(String text) {
		Profanity.checkProfanity(text,
				new Profanity.OnCheckProfanityComplete() {

					@Override
					public void onSuccess(boolean result) {
						// Unity receives the literal text "true" or "false".
						UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK,
								kRALNEVAN_PROFA_OK, result ? "true" : "false");
					}

					@Override
					public void onError(com.ralnevan.android.Error error) {
						UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK,
								kRALNEVAN_PROFA_NG, error.toJson().toString());
					}
				});
	}

	/**
	 * Input is
	 * {"comment":...,"items":[{"quantity":n,"item":{"id","name","price","description","imageUrl"}}]}.
	 * Missing string members become "" and missing numbers become 0 through the opt* getters. Only
	 * a failure to parse the top-level text raises JSONException here. In that case the trace is
	 * printed and nothing is sent to Unity.
	 */
	public static void CreateTransaction(String jsonstr) {
		try {
			ArrayList<BillingItem> billingItems = new ArrayList<BillingItem>();
			JSONObject jobj = new JSONObject(jsonstr);
			String comment = jobj.optString("comment");
			JSONArray jarry = jobj.optJSONArray("items");

			for (int i = 0; i < jarry.length(); i++) {
				JSONObject jbillitem = jarry.optJSONObject(i);
				JSONObject jItem = jbillitem.optJSONObject("item");

				ItemData itemData = new ItemData();
				itemData.setId(jItem.optString("id"));
				itemData.setName(jItem.optString("name"));
				itemData.setPrice(jItem.optInt("price"));
				itemData.setDescription(jItem.optString("description"));
				itemData.setImageUrl(jItem.optString("imageUrl"));

				BillingItem billingItem = new Debit.BillingItem();

				billingItem.setItem(itemData);
				billingItem.setQuantity(jbillitem.optInt("quantity"));

				billingItems.add(billingItem);
			}

			// The dialog variant of the callback is used, so success, error and cancel map to the
			// three TransactionWithDialog Unity methods. Cancel sends the fixed text
			// "CreateTransaction cancel".
			Debit.createTransaction(billingItems, comment,
					new Debit.OnProcessTransactionWithDialogComplete() {

						@Override
						public void onSuccess(Transaction transaction) {
							// All seven transaction replies in this class share this shape:
							// {"id","items":[{"quantity","item":{id,name,price,description,imageUrl}}],"comment","state","published","updated"}.
							// A change to the shape must be made in every copy. If building the
							// JSON throws, Unity's success method receives the text "json
							// serialize error:" instead of JSON.
							try {
								JSONArray jArray = new JSONArray();
								JSONObject json = new JSONObject();

								ArrayList<BillingItem> mItems = transaction
										.getItems();
								for (Iterator<BillingItem> ite = mItems
										.iterator(); ite.hasNext();) {
									BillingItem item = ite.next();
									JSONObject jsonItem = new JSONObject();
									JSONObject jsonBilling = new JSONObject();
									jsonItem.put("id", item.getItem().getId());
									jsonItem.put("name", item.getItem()
											.getName());
									jsonItem.put("price", item.getItem()
											.getPrice());
									jsonItem.put("description", item.getItem()
											.getDescription());
									jsonItem.put("imageUrl", item.getItem()
											.getImageUrl());
									jsonBilling.put("quantity",
											item.getQuantity());
									jsonBilling.put("item", jsonItem);
									jsonBilling.put("item", jsonItem);
									jArray.put(jsonBilling);
								}

								json.put("id", transaction.getId());
								json.put("items", jArray);
								json.put("comment", transaction.getComment());
								json.put("state", transaction.getState());
								json.put("published",
										transaction.getPublished());
								json.put("updated", transaction.getUpdated());

								UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK,
										kRALNEVAN_TRNSDLG_OK, json.toString());
							} catch (Exception e) {
								Log.e(TAG, "json serialize error:", e);
								UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK,
										kRALNEVAN_TRNSDLG_OK,
										"json serialize error:");
							}
						}

						@Override
						public void onError(com.ralnevan.android.Error error) {
							UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK,
									kRALNEVAN_TRNSDLG_NG, error.toJson()
											.toString());
						}

						@Override
						public void onCancel() {
							UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK,
									kRALNEVAN_TRNSDLG_DIS,
									"CreateTransaction cancel");
						}
					});

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Resumes the transaction with the given id through the dialog flow. Replies go to the same
	 * three methods as CreateTransaction, with "ContinueTransaction cancel" on cancel.
	 */
	public static void ContinueTransaction(String transactionId) {
		Debit.continueTransaction(transactionId,
				new Debit.OnProcessTransactionWithDialogComplete() {

					@Override
					public void onSuccess(Transaction transaction) {
						try {
							JSONArray jArray = new JSONArray();
							JSONObject json = new JSONObject();

							ArrayList<BillingItem> mItems = transaction
									.getItems();
							for (Iterator<BillingItem> ite = mItems.iterator(); ite
									.hasNext();) {
								BillingItem item = ite.next();
								JSONObject jsonItem = new JSONObject();
								JSONObject jsonBilling = new JSONObject();
								jsonItem.put("id", item.getItem().getId());
								jsonItem.put("name", item.getItem().getName());
								jsonItem.put("price", item.getItem().getPrice());
								jsonItem.put("description", item.getItem()
										.getDescription());
								jsonItem.put("imageUrl", item.getItem()
										.getImageUrl());
								jsonBilling.put("quantity", item.getQuantity());
								jsonBilling.put("item", jsonItem);
								jsonBilling.put("item", jsonItem);
								jArray.put(jsonBilling);
							}

							json.put("id", transaction.getId());
							json.put("items", jArray);
							json.put("comment", transaction.getComment());
							json.put("state", transaction.getState());
							json.put("published", transaction.getPublished());
							json.put("updated", transaction.getUpdated());

							UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK,
									kRALNEVAN_TRNSDLG_OK, json.toString());
						} catch (Exception e) {
							Log.e(TAG, "json serialize error:", e);
							UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK,
									kRALNEVAN_TRNSDLG_OK, "json serialize error:");
						}
					}

					@Override
					public void onError(com.ralnevan.android.Error error) {
						UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK,
								kRALNEVAN_TRNSDLG_NG, error.toJson().toString());
					}

					@Override
					public void onCancel() {
						UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK,
								kRALNEVAN_TRNSDLG_DIS,
								"ContinueTransaction cancel");
					}
				});
	}

	/**
	 * Uses the non-dialog callback, so there is no cancel path. Success and error go to
	 * TransactionCompleteSuccess and TransactionCompleteError, which GetTransaction,
	 * GetPendingTransaction, OpenTransaction and CloseTransaction also use. Unity therefore cannot
	 * tell these operations apart by method name.
	 */
	public static void CancelTransaction(String transactionId) {
		Debit.cancelTransaction(transactionId,
				new Debit.OnProcessTransactionComplete() {

					@Override
					public void onSuccess(Transaction transaction) {
						try {
							JSONArray jArray = new JSONArray();
							JSONObject json = new JSONObject();

							ArrayList<BillingItem> mItems = transaction
									.getItems();
							for (Iterator<BillingItem> ite = mItems.iterator(); ite
									.hasNext();) {
								BillingItem item = ite.next();
								JSONObject jsonItem = new JSONObject();
								JSONObject jsonBilling = new JSONObject();
								jsonItem.put("id", item.getItem().getId());
								jsonItem.put("name", item.getItem().getName());
								jsonItem.put("price", item.getItem().getPrice());
								jsonItem.put("description", item.getItem()
										.getDescription());
								jsonItem.put("imageUrl", item.getItem()
										.getImageUrl());
								jsonBilling.put("quantity", item.getQuantity());
								jsonBilling.put("item", jsonItem);
								jsonBilling.put("item", jsonItem);
								jArray.put(jsonBilling);
							}

							json.put("id", transaction.getId());
							json.put("items", jArray);
							json.put("comment", transaction.getComment());
							json.put("state", transaction.getState());
							json.put("published", transaction.getPublished());
							json.put("updated", transaction.getUpdated());

							UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK,
									kRALNEVAN_TRNS_OK, json.toString());
						} catch (Exception e) {
							Log.e(TAG, "json serialize error:", e);
							UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK,
									kRALNEVAN_TRNS_OK, "json serialize error:");
						}
					}

					@Override
					public void onError(com.ralnevan.android.Error error) {
						UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK,
								kRALNEVAN_TRNS_NG, error.toJson().toString());
					}

				});
	}

	/**
	 * Looks up one transaction by id and replies with the shared transaction JSON.
	 */
	public static void GetTransaction(String transactionId) {
		Debit.getTransaction(transactionId,
				new Debit.OnProcessTransactionComplete() {
					@Override
					public void onSuccess(Transaction transaction) {

						try {
							JSONArray jArray = new JSONArray();
							JSONObject json = new JSONObject();

							ArrayList<BillingItem> mItems = transaction
									.getItems();
							for (Iterator<BillingItem> ite = mItems.iterator(); ite
									.hasNext();) {
								BillingItem item = ite.next();
								JSONObject jsonItem = new JSONObject();
								JSONObject jsonBilling = new JSONObject();
								jsonItem.put("id", item.getItem().getId());
								jsonItem.put("name", item.getItem().getName());
								jsonItem.put("price", item.getItem().getPrice());
								jsonItem.put("description", item.getItem()
										.getDescription());
								jsonItem.put("imageUrl", item.getItem()
										.getImageUrl());
								jsonBilling.put("quantity", item.getQuantity());
								jsonBilling.put("item", jsonItem);
								jsonBilling.put("item", jsonItem);
								jArray.put(jsonBilling);
							}

							json.put("id", transaction.getId());
							json.put("items", jArray);
							json.put("comment", transaction.getComment());
							json.put("state", transaction.getState());
							json.put("published", transaction.getPublished());
							json.put("updated", transaction.getUpdated());

							UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK,
									kRALNEVAN_TRNS_OK, json.toString());
						} catch (Exception e) {
							Log.e(TAG, "json serialize error:", e);
							UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK,
									kRALNEVAN_TRNS_OK, "json serialize error:");
						}

					}

					@Override
					public void onError(com.ralnevan.android.Error error) {
						UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK,
								kRALNEVAN_TRNS_NG, error.toJson().toString());
					}
				});
	}

	/**
	 * Takes no input. Each onSuccess call receives a single Transaction, and each call is sent to
	 * Unity as its own message.
	 */
	public static void GetPendingTransaction() {
		Debit.getPendingTransactions(new Debit.OnProcessTransactionComplete() {

			@Override
			public void onSuccess(Transaction transaction) {
				try {
					JSONArray jArray = new JSONArray();
					JSONObject json = new JSONObject();

					ArrayList<BillingItem> mItems = transaction.getItems();
					for (Iterator<BillingItem> ite = mItems.iterator(); ite
							.hasNext();) {
						BillingItem item = ite.next();
						JSONObject jsonItem = new JSONObject();
						JSONObject jsonBilling = new JSONObject();
						jsonItem.put("id", item.getItem().getId());
						jsonItem.put("name", item.getItem().getName());
						jsonItem.put("price", item.getItem().getPrice());
						jsonItem.put("description", item.getItem()
								.getDescription());
						jsonItem.put("imageUrl", item.getItem().getImageUrl());
						jsonBilling.put("quantity", item.getQuantity());
						jsonBilling.put("item", jsonItem);
						jsonBilling.put("item", jsonItem);
						jArray.put(jsonBilling);
					}

					json.put("id", transaction.getId());
					json.put("items", jArray);
					json.put("comment", transaction.getComment());
					json.put("state", transaction.getState());
					json.put("published", transaction.getPublished());
					json.put("updated", transaction.getUpdated());

					UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK,
							kRALNEVAN_TRNS_OK, json.toString());
				} catch (Exception e) {
					Log.e(TAG, "json serialize error:", e);
					UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK,
							kRALNEVAN_TRNS_OK, "json serialize error:");
				}
			}

			@Override
			public void onError(com.ralnevan.android.Error error) {
				UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK, kRALNEVAN_TRNS_NG,
						error.toJson().toString());
			}
		});
	}

	/**
	 * Opens the transaction with the given id and replies with the shared transaction JSON on the
	 * shared Transaction methods.
	 */
	public static void OpenTransaction(String transactionId) {
		Debit.openTransaction(transactionId,
				new Debit.OnProcessTransactionComplete() {

					@Override
					public void onSuccess(Transaction transaction) {
						try {
							JSONArray jArray = new JSONArray();
							JSONObject json = new JSONObject();

							ArrayList<BillingItem> mItems = transaction
									.getItems();
							for (Iterator<BillingItem> ite = mItems.iterator(); ite
									.hasNext();) {
								BillingItem item = ite.next();
								JSONObject jsonItem = new JSONObject();
								JSONObject jsonBilling = new JSONObject();
								jsonItem.put("id", item.getItem().getId());
								jsonItem.put("name", item.getItem().getName());
								jsonItem.put("price", item.getItem().getPrice());
								jsonItem.put("description", item.getItem()
										.getDescription());
								jsonItem.put("imageUrl", item.getItem()
										.getImageUrl());
								jsonBilling.put("quantity", item.getQuantity());
								jsonBilling.put("item", jsonItem);
								jsonBilling.put("item", jsonItem);
								jArray.put(jsonBilling);
							}

							json.put("id", transaction.getId());
							json.put("items", jArray);
							json.put("comment", transaction.getComment());
							json.put("state", transaction.getState());
							json.put("published", transaction.getPublished());
							json.put("updated", transaction.getUpdated());

							UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK,
									kRALNEVAN_TRNS_OK, json.toString());
						} catch (Exception e) {
							Log.e(TAG, "json serialize error:", e);
							UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK,
									kRALNEVAN_TRNS_OK, "json serialize error:");
						}
					}

					@Override
					public void onError(com.ralnevan.android.Error error) {
						UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK,
								kRALNEVAN_TRNS_NG, error.toJson().toString());
					}
				});
	}

	/**
	 * Closes the transaction with the given id. The reply shape and Unity methods are the same as
	 * for OpenTransaction.
	 */
	public static void CloseTransaction(String transactionId) {
		Debit.closeTransaction(transactionId,
				new Debit.OnProcessTransactionComplete() {

					@Override
					public void onSuccess(Transaction transaction) {
						try {
							JSONArray jArray = new JSONArray();
							JSONObject json = new JSONObject();

							ArrayList<BillingItem> mItems = transaction
									.getItems();
							for (Iterator<BillingItem> ite = mItems.iterator(); ite
									.hasNext();) {
								BillingItem item = ite.next();
								JSONObject jsonItem = new JSONObject();
								JSONObject jsonBilling = new JSONObject();
								jsonItem.put("id", item.getItem().getId());
								jsonItem.put("name", item.getItem().getName());
								jsonItem.put("price", item.getItem().getPrice());
								jsonItem.put("description", item.getItem()
										.getDescription());
								jsonItem.put("imageUrl", item.getItem()
										.getImageUrl());
								jsonBilling.put("quantity", item.getQuantity());
								jsonBilling.put("item", jsonItem);
								jsonBilling.put("item", jsonItem);
								jArray.put(jsonBilling);
							}

							json.put("id", transaction.getId());
							json.put("items", jArray);
							json.put("comment", transaction.getComment());
							json.put("state", transaction.getState());
							json.put("published", transaction.getPublished());
							json.put("updated", transaction.getUpdated());

							UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK,
									kRALNEVAN_TRNS_OK, json.toString());
						} catch (Exception e) {
							Log.e(TAG, "json serialize error:", e);
							UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK,
									kRALNEVAN_TRNS_OK, "json serialize error:");
						}
					}

					@Override
					public void onError(com.ralnevan.android.Error error) {
						UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK,
								kRALNEVAN_TRNS_NG, error.toJson().toString());
					}
				});
	}

	public static void GetItem(String itemId) {
		// Replies with the same item members used inside transaction items: id, name, price,
		// description and imageUrl. A serialization failure sends "json serialize error:" to the
		// success method.
		Inventory.getItem(itemId, new Inventory.OnGetItemComplete() {

			@Override
			public void onSuccess(ItemData item) {
				try {
					JSONObject jsonItem = new JSONObject();

					jsonItem.put("id", item.getId());
					jsonItem.put("name", item.getName());
					jsonItem.put("price", item.getPrice());
					jsonItem.put("description", item.getDescription());
					jsonItem.put("imageUrl", item.getImageUrl());

					UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK,
							kRALNEVAN_GETITEM_OK, jsonItem.toString());
				} catch (Exception e) {
					Log.e(TAG, "json serialize error:", e);
					UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK,
							kRALNEVAN_GETITEM_OK, "json serialize error:");
				}
			}

			@Override
			public void onError(com.ralnevan.android.Error error) {
				UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK, kRALNEVAN_GETITEM_NG,
						error.toJson().toString());
			}
		});
	}

	/**
	 * Android views must be created on the main thread while Unity may call from another thread,
	 * so the dialog is opened from a task posted to the main looper. Dismissal reports
	 * OnDialogComplete with the message "showCommunityUI".
	 */
	public static void showCommunityUI() {
		Handler showCommunityUIHandler = new Handler(Looper.getMainLooper());

		showCommunityUIHandler.post(new Runnable() {
			public void run() {

				Service.showCommunityUI(new Service.OnDialogComplete() {

					@Override
					public void onDismiss() {
						UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK,
								kRALNEVAN_DIALOG, "showCommunityUI");

					}
				});
			}
		});
	}

	/**
	 * Same pattern as showCommunityUI; the dismiss message is "showBankUi :onDismiss".
	 */
	public static void showBankUi() {
		Handler showBankUiHandler = new Handler(Looper.getMainLooper());

		showBankUiHandler.post(new Runnable() {
			public void run() {

				Service.showBankUi(new Service.OnDialogComplete() {

					@Override
					public void onDismiss() {
						UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK,
								kRALNEVAN_DIALOG, "showBankUi :onDismiss");
					}
				});
			}
		});
	}

	/**
	 * Shows the bank UI with an empty dismiss handler, so Unity is not told when it closes.
	 */
	public static void showBankUiWithoutCallback() {
		Handler showBankUiHandler = new Handler(Looper.getMainLooper());
		showBankUiHandler.post(new Runnable() {
			public void run() {

				Service.showBankUi(new Service.OnDialogComplete() {

					@Override
					public void onDismiss() {
					}
				});
			}
		});
	}

	public static void openFriendPicker(String strReferer) {

		Handler openFriendPickerHandler = new Handler(Looper.getMainLooper());
		openFriendPickerHandler.post(new Runnable() {
			// This field initializer runs when the Runnable is constructed on the calling thread.
			// A non-numeric strReferer therefore throws NumberFormatException to the caller before
			// anything is posted.
			int referer = Integer.parseInt(strReferer);

			public void run() {
				Service.openFriendPicker(referer,
						new Service.OnFriendPickerComplete() {

							@Override
							public void onInviteSent(ArrayList<String> userIds) {
								// Invited and picked ids are sent joined by commas, for example
								// "u1,u2", or as an empty string when the list is null or empty.
								String val = "";
								if (userIds != null) {
									for (int i = 0; i < userIds.size(); i++) {
										val += userIds.get(i);
										if (i == userIds.size() - 1) {
											break;
										}
										val += ",";
									}
								}
								UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK,
										kRALNEVAN_FPICK_INV, val);
							}

							@Override
							public void onDismiss() {
								UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK,
										kRALNEVAN_FPICK_DIS,
										"OnFriendPickerComplete.onDismiss()");
							}

							@Override
							public void onPicked(ArrayList<String> pickedUserIds) {
								String val = "";
								if (pickedUserIds != null) {
									for (int i = 0; i < pickedUserIds.size(); i++) {
										val += pickedUserIds.get(i);
										if (i == pickedUserIds.size() - 1) {
											break;
										}
										val += ",";
									}
								}
								UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK,
										kRALNEVAN_FPICK_PICK, val);
							}
						});
			}
		});
	}

	/**
	 * GetDocType is used as an ordinal into DocumentType.values(), so its meaning follows the
	 * enum's declaration order. An out-of-range value throws on the caller's thread before
	 * anything is posted. Dismissal sends OnDialogComplete with "openDocument.onDismiss()".
	 */
	public static void openDocument(int GetDocType) {
		final com.ralnevan.android.social.jp.Service.DocumentType nDocType = com.ralnevan.android.social.jp.Service.DocumentType.values()[GetDocType];
		Handler DocumentHandler = new Handler(Looper.getMainLooper());

		DocumentHandler.post(new Runnable() {
			public void run() {
				com.ralnevan.android.social.jp.Service.openDocument(nDocType,
						new com.ralnevan.android.social.jp.Service.OnDialogComplete() {

							@Override
							public void onDismiss() {
								UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK,
										kRALNEVAN_DIALOG,
										"openDocument.onDismiss()");
							}
						});
			}
		});

	}

	/**
	 * Returns true only for a one-character string holding an ASCII digit: "7" gives true, while
	 * "12", "" and "-1" give false.
	 */
	private static boolean isInteger(String num) {
		if (num.length() == 1 && '0' <= num.charAt(0) && num.charAt(0) <= '9') {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Unlike openDocument, the int is matched against fixed codes rather than used as an ordinal:
	 * 1 opens AGREEMENT, 2 opens CONTACT and 5 opens SMS_VERIFICATION. Any other value matches no
	 * case, so nothing is posted and no callback is sent. Every case reports dismissal with the
	 * same message.
	 */
	public static void KRopenDocument(int GetDocType) {

		switch (GetDocType) {
		case 1:

			Handler AgreementHandler = new Handler(Looper.getMainLooper());

			AgreementHandler.post(new Runnable() {
				public void run() {
					com.ralnevan.android.social.kr.Service.openDocument(
							com.ralnevan.android.social.kr.Service.DocumentType.AGREEMENT,
							new com.ralnevan.android.social.kr.Service.OnDialogComplete() {

								@Override
								public void onDismiss() {
									UnityPlayer.UnitySendMessage(
											kRALNEVAN_CALLBACK, kRALNEVAN_DIALOG,
											"openDocument.onDismiss()");
								}
							});
				}

			});
			break;
		case 2:

			Handler ContactHandler = new Handler(Looper.getMainLooper());

			ContactHandler.post(new Runnable() {
				public void run() {
					com.ralnevan.android.social.kr.Service.openDocument(
							com.ralnevan.android.social.kr.Service.DocumentType.CONTACT,
							new com.ralnevan.android.social.kr.Service.OnDialogComplete() {

								@Override
								public void onDismiss() {
									UnityPlayer.UnitySendMessage(
											kRALNEVAN_CALLBACK, kRALNEVAN_DIALOG,
											"openDocument.onDismiss()");
								}
							});
				}

			});
			break;

		case 5:

			Handler VerificationHandler = new Handler(Looper.getMainLooper());

			VerificationHandler.post(new Runnable() {
				public void run() {
					com.ralnevan.android.social.kr.Service.openDocument(
							com.ralnevan.android.social.kr.Service.DocumentType.SMS_VERIFICATION,
							new com.ralnevan.android.social.kr.Service.OnDialogComplete() {

								@Override
								public void onDismiss() {
									UnityPlayer.UnitySendMessage(
											kRALNEVAN_CALLBACK, kRALNEVAN_DIALOG,
											"openDocument.onDismiss()");
								}
							});
				}

			});
			break;

		}

	}

	/**
	 * Input is an object with message, title and pictureUrl. The text is parsed on the caller's
	 * thread, but the three keys are read inside the posted task. A missing key is therefore
	 * caught on the main thread: the share dialog is not opened and Unity gets no callback.
	 * Malformed input is caught before posting, with the same silent result.
	 */
	public static void JPshareMessage(String strMessage) {
		try {

			final JSONObject strjson = new JSONObject(strMessage);

			Handler shareMessageHandler = new Handler(Looper.getMainLooper());

			shareMessageHandler.post(new Runnable() {
				public void run() {
					try {

						com.ralnevan.android.social.jp.Service.shareMessage(strjson.getString("message"), strjson.getString("title"), strjson.getString("pictureUrl"), new com.ralnevan.android.social.jp.Service.OnShareMessageComplete() {

							@Override
							public void onDismiss() {
								UnityPlayer.UnitySendMessage(
										kRALNEVAN_CALLBACK, kRALNEVAN_DIALOG,
										"shareMessage.onDismiss()");
							}
						});

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

			});

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Counterpart that calls the Service in the kr package, with the same input and the same
	 * failure handling.
	 */
	public static void KRshareMessage(String strMessage) {
		try {

			final JSONObject strjson = new JSONObject(strMessage);

			Handler shareMessageHandler = new Handler(Looper.getMainLooper());

			shareMessageHandler.post(new Runnable() {
				public void run() {
					try {

						com.ralnevan.android.social.kr.Service.shareMessage(strjson.getString("message"), strjson.getString("title"), strjson.getString("pictureUrl"), new com.ralnevan.android.social.kr.Service.OnShareMessageComplete() {

							@Override
							public void onDismiss() {
								UnityPlayer.UnitySendMessage(
										kRALNEVAN_CALLBACK, kRALNEVAN_DIALOG,
										"shareMessage.onDismiss()");
							}
						});

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

			});

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Input is a JSON array of user ids, collected on the caller's thread before posting. On
	 * dismissal, the ids the callback receives are sent back as a JSON array such as ["u1","u2"].
	 * Malformed input is printed, and nothing is opened.
	 */
	public static void KRopenFriendRequestSender(String strJson) {

		try {
			JSONArray array = new JSONArray(strJson);
			final ArrayList<String> ids = new ArrayList<String>();
			for (int i = 0; i < array.length(); i++) {
				ids.add(array.getString(i));
			}

			final Handler openFriendRequestSenderHandler = new Handler(
					Looper.getMainLooper());

			openFriendRequestSenderHandler.post(new Runnable() {
				public void run() {
					com.ralnevan.android.social.kr.Service
							.openFriendRequestSender(
									ids,
									new com.ralnevan.android.social.kr.Service.OnFriendRequestComplete() {
										public void onDismiss(
												ArrayList<String> keys) {
											JSONArray array = new JSONArray();
											for (String id : keys) {
												array.put(id);
											}
											UnityPlayer.UnitySendMessage(
													kRALNEVAN_CALLBACK,
													kRALNEVAN_FREQ_DIS,
													array.toString());
										}
									});
				}
			});

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * gravity indexes the jp package's Service.Gravity enum by ordinal, and theme is passed
	 * unchanged. The lookup happens inside the Runnable, so an out-of-range gravity throws on the
	 * main thread rather than on the caller's. The button is placed on
	 * Ralnevan.getCurrentActivity(), not on the activity field.
	 */
	public static void JPshowCommunityButton(final int gravity,
			final String theme) {
		final Runnable runnable = new Runnable() {
			@Override
			public void run() {
				com.ralnevan.android.social.jp.Service.showCommunityButton(
						Ralnevan.getCurrentActivity(),
						com.ralnevan.android.social.jp.Service.Gravity.values()[gravity],
						theme);
			}
		};
		showCommunityButton(runnable);
	}

	/**
	 * Same as the jp variant, using the kr package's Service and its own Gravity enum.
	 */
	public static void KRshowCommunityButton(final int gravity,
			final String theme) {
		final Runnable runnable = new Runnable() {
			@Override
			public void run() {
				com.ralnevan.android.social.kr.Service.showCommunityButton(
						Ralnevan.getCurrentActivity(),
						com.ralnevan.android.social.kr.Service.Gravity.values()[gravity],
						theme);
			}
		};
		showCommunityButton(runnable);
	}

	/**
	 * Shared helper that posts the prepared Runnable to the main looper.
	 */
	private static void showCommunityButton(final Runnable run) {
		Handler CommunityButtonHandler = new Handler(Looper.getMainLooper());
		CommunityButtonHandler.post(run);
	}

	/**
	 * Hides the jp package's button on the main thread; the kr variant below does the same for its
	 * package.
	 */
	public static void JPhideCommunityButton() {
		final Handler CommunityButtonHandler = new Handler(Looper.getMainLooper());
		CommunityButtonHandler.post(new Runnable() {
			@Override
			public void run() {
				com.ralnevan.android.social.jp.Service.hideCommunityButton();
			}
		});
	}

	public static void KRhideCommunityButton() {
		final Handler CommunityButtonHandler = new Handler(Looper.getMainLooper());
		CommunityButtonHandler.post(new Runnable() {
			@Override
			public void run() {
				com.ralnevan.android.social.kr.Service.hideCommunityButton();
			}
		});
	}

	/**
	 * Creates the balance button once and repositions it on later calls. The first call wraps the
	 * button in a RelativeLayout, sets the left and top margins to x and y, tags it with BUTTON_ID
	 * and adds the wrapper to the window. Later calls find the button by that id, resize it and
	 * move it. For example, (10, 20, 100, 40) followed by (50, 20, 100, 40) shifts it 40 pixels to
	 * the right.
	 */
	public static void showBalanceButton(final int x, final int y,
			final int width, final int height) {
		activity.runOnUiThread(new Runnable() {

			// Fixed view id used to find the button inside _balanceButtonLayout on later calls.
			private static final int BUTTON_ID = 543212345;

			@Override
			public void run() {
				if (_balanceButtonLayout == null) {
					_balanceButtonLayout = new RelativeLayout(activity);

					BalanceButton button = Service.getBalanceButton(width,
							height);
					// getLayoutParams has the static type ViewGroup.LayoutParams, so this copy
					// constructor takes only width and height. The margins are then set
					// explicitly.
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
							button.getLayoutParams());
					params.leftMargin = x;
					params.topMargin = y;
					button.setLayoutParams(params);
					button.setId(BUTTON_ID);
					_balanceButtonLayout.addView(button);

					final int WC = RelativeLayout.LayoutParams.WRAP_CONTENT;
					activity.getWindow().addContentView(_balanceButtonLayout,
							new ViewGroup.LayoutParams(WC, WC));
				} else {
					BalanceButton button = (BalanceButton) _balanceButtonLayout
							.findViewById(BUTTON_ID);
					// If the button is gone, or the window is invisible or gone, the stale layout
					// is dropped and the call returns without showing anything. The next call then
					// starts over through the first branch.
					if (button == null
							|| (_balanceButtonLayout.getWindowVisibility() == View.INVISIBLE || _balanceButtonLayout
									.getWindowVisibility() == View.GONE)) {
						_balanceButtonLayout = null;
						return;
					}

					button.initialize(width, height);
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
							button.getLayoutParams());
					params.leftMargin = x;
					params.topMargin = y;
					button.setLayoutParams(params);
				}
			}

		});
	}

	/**
	 * Detaches the wrapper from its parent and clears the reference, so the next showBalanceButton
	 * builds a new one. Calling it when nothing is shown does nothing.
	 */
	public static void hideBalanceButton() {
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (_balanceButtonLayout == null) {
					return;
				}
				if (_balanceButtonLayout.getParent() != null) {
					((ViewManager) _balanceButtonLayout.getParent())
							.removeView(_balanceButtonLayout);
				}
				_balanceButtonLayout = null;
			}
		});
	}

	public static void openUserProfile(final String userId) {
		// This call runs on a new HandlerThread with its own looper, not on the main thread as the
		// other dialogs do; the thread quits once the call is made.
		final HandlerThread openUserProfileThreadHandler = new HandlerThread(
				"openUserProfileThreadHandler");
		openUserProfileThreadHandler.start();
		Handler openUserProfileHandler = new Handler(
				openUserProfileThreadHandler.getLooper());
		openUserProfileHandler.post(new Runnable() {

			@Override
			public void run() {

				// On dismissal Unity gets OnDialogComplete with the message
				// "openUserProfile.onDismiss()::onSuccess".
				Service.openUserProfile(userId,
						new Service.OnDialogComplete() {
							public void onDismiss() {
								UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK,
										kRALNEVAN_DIALOG,
										"openUserProfile.onDismiss()"
												+ "::onSuccess");
							}
						});
				// quit is called as soon as openUserProfile returns, whether or not the dialog has
				// been dismissed by then.
				openUserProfileThreadHandler.quit();
			}
		});
	}

	/**
	 * Shows the logout confirmation on the main thread. LogoutComp and LogoutCancel receive fixed
	 * text, so the method name is what carries the outcome.
	 */
	public static void Logout() {
		Handler LogoutHandler = new Handler(Looper.getMainLooper());
		LogoutHandler.post(new Runnable() {
			public void run() {
				Ralnevan.showLogoutDialog(new Ralnevan.OnLogoutComplete() {
					@Override
					public void onSuccess() {
						UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK,
								kRALNEVAN_LOGOUT_OK, "Logout()::onSuccess");
					}

					@Override
					public void onCancel() {
						UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK,
								kRALNEVAN_LOGOUT_CANCEL, "Logout()::onCancel");
					}
				});
			}
		});
	}

	public static void textdataJPGetEntries(String input) {
		// input is "groupName,[entryId,entryId,...]"
		String groupName = "";
		ArrayList<String> entryIds = new ArrayList<String>();
		// The input is split on commas, so ids cannot contain commas. For "grp,[a,b,c]" the parts
		// are "grp", "[a", "b" and "c]". The second part loses its leading bracket, middle parts
		// are kept, and the last part loses its trailing bracket, giving [a, b, c]. Every part
		// except the first is trimmed; the group name is taken untrimmed.
		String[] strAry = input.split(",");
		for (int i = 0; i < strAry.length; i++) {
			String element = strAry[i].trim();
			if (i == 0) {
				groupName = strAry[i];
			} else if (i == 1) {
				// With only two parts, the single id carries both brackets. "grp,[a]" gives "[a]",
				// which is cut to substring(1, 2) = "a". "grp,[]" gives an empty id, which is
				// skipped.
				int entPoint = element.length();
				if (strAry.length == 2) {
					entPoint--;
				}
				element = element.substring(1, entPoint);
				if (!Utility.isEmptyString(element)) {
					entryIds.add(element);
				}
			} else if (i + 1 == strAry.length) {
				entryIds.add(element.substring(0, element.length() - 1));
			} else {
				entryIds.add(element);
			}
		}

		Textdata.getEntries(groupName, entryIds,
				new Textdata.OnGetEntriesComplete() {
					@Override
					public void onSuccess(
							ArrayList<Textdata.TextdataEntry> entries) {
						// Each entry's toJsonObject is appended, so Unity receives a JSON array of
						// entries, or [] when none are returned.
						Iterator<Textdata.TextdataEntry> ite = entries
								.iterator();
						JSONArray array = new JSONArray();
						while (ite.hasNext()) {
							Textdata.TextdataEntry entry = ite.next();
							array.put(entry.toJsonObject());
						}
						UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK,
								kRALNEVAN_TEXTDATA_GETENTRIES_OK,
								array.toString());
					}

					@Override
					public void onError(com.ralnevan.android.Error error) {
						UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK,
								kRALNEVAN_TEXTDATA_GETENTRIES_NG, error.toJson()
										.toString());
					}
				});
	}

	/**
	 * jsonEntry may carry id, groupName, parentId, writerId, ownerId, data, status, publish and
	 * updated. Missing strings become "" and a missing status becomes 0. Empty or malformed input
	 * still creates an entry from a blank TextdataEntry. The groupName argument, not the one
	 * inside the JSON, is passed as createEntry's first argument.
	 */
	public static void textdataJPCreateEntries(String groupName,
			String jsonEntry) {
		Textdata.TextdataEntry entry = new Textdata.TextdataEntry();
		if (!Utility.isEmptyString(jsonEntry)) {
			try {
				JSONObject entryObj = new JSONObject(jsonEntry);
				if (entryObj != null) {
					entry.setEntryId(entryObj.optString("id"));
					entry.setGroupName(entryObj.optString("groupName"));
					entry.setParentId(entryObj.optString("parentId"));
					entry.setWriterId(entryObj.optString("writerId"));
					entry.setOwnerId(entryObj.optString("ownerId"));
					entry.setData(entryObj.optString("data"));
					entry.setStatus(entryObj.optInt("status"));
					entry.setPublish(entryObj.optString("publish"));
					entry.setUpdated(entryObj.optString("updated"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		Textdata.createEntry(groupName, entry,
				new Textdata.OnCreateEntryComplete() {
					@Override
					public void onSuccess(Textdata.TextdataEntry entry) {
						UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK,
								kRALNEVAN_TEXTDATA_CREATEENTRIES_OK, entry
										.toJsonObject().toString());
					}

					@Override
					public void onError(com.ralnevan.android.Error error) {
						UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK,
								kRALNEVAN_TEXTDATA_CREATEENTRIES_NG, error
										.toJson().toString());
					}
				});
	}

	/**
	 * Fills the entry through setFromJson. If jsonEntry is not valid JSON, the exception is
	 * printed and a blank entry is sent. Success sends an empty message.
	 */
	public static void textdataJPUpdateEntries(String groupName,
			String entryId, String jsonEntry) {
		Textdata.TextdataEntry entry = new Textdata.TextdataEntry();
		try {
			entry.setFromJson(new JSONObject(jsonEntry));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Textdata.updateEntry(groupName, entryId, entry,
				new Textdata.OnUpdateEntryComplete() {
					@Override
					public void onSuccess() {
						UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK,
								kRALNEVAN_TEXTDATA_UPDATEENTRIES_OK, "");
					}

					@Override
					public void onError(com.ralnevan.android.Error error) {
						UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK,
								kRALNEVAN_TEXTDATA_UPDATEENTRIES_NG, error
										.toJson().toString());
					}
				});
	}

	public static void textdataJPDeleteEntries(String input) {
		// input is "groupName,entryId"
		String[] strAry = input.split(",");
		// The input must contain a comma. "grp,e1" gives group "grp" and entry "e1", while "grp"
		// alone makes strAry[1] throw ArrayIndexOutOfBoundsException. Parts are not trimmed, so
		// "grp, e1" passes the entry id " e1".
		String groupName = strAry[0];
		String entryId = strAry[1];

		// Deletion results arrive on the update-entry Unity methods and use the update callback
		// type.
		Textdata.deleteEntry(groupName, entryId,
				new Textdata.OnUpdateEntryComplete() {
					@Override
					public void onSuccess() {
						UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK,
								kRALNEVAN_TEXTDATA_UPDATEENTRIES_OK, "");
					}

					@Override
					public void onError(com.ralnevan.android.Error error) {
						UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK,
								kRALNEVAN_TEXTDATA_UPDATEENTRIES_NG, error
										.toJson().toString());
					}
				});
	}

	/**
	 * Builds the payload from jsonPayload. A parse failure is printed, and the blank payload is
	 * still sent to userId. Success returns the response's toJsonObject text.
	 */
	public static void PushSend(String userId, String jsonPayload) {
		RemoteNotificationPayload data = new RemoteNotificationPayload();
		try {
			data.fromJsonObject(new JSONObject(jsonPayload));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		RemoteNotification.send(userId, data, new OnSendComplete() {

			@Override
			public void onSuccess(RemoteNotificationResponse response) {
				UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK,
						kRALNEVAN_PUSH_SEND_OK, response.toJsonObject()
								.toString());
			}

			@Override
			public void onError(com.ralnevan.android.Error error) {
				UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK, kRALNEVAN_PUSH_SEND_NG,
						error.toJson().toString());
			}
		});
	}

	/**
	 * Unity receives "true" or "false" for whether the user can be notified.
	 */
	public static void getPushEnabled() {
		RemoteNotification
				.getRemoteNotificationsEnabled(new OnGetRemoteNotificationsEnabledComplete() {

					@Override
					public void onSuccess(boolean canBeNotified) {
						UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK,
								kRALNEVAN_PUSH_GETENABLE_OK,
								canBeNotified ? "true" : "false");

					}

					@Override
					public void onError(com.ralnevan.android.Error error) {
						UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK,
								kRALNEVAN_PUSH_GETENABLE_NG, error.toJson()
										.toString());
					}
				});
	}

	/**
	 * Sets the flag and reports completion with an empty message.
	 */
	public static void setPushEnabled(boolean flag) {
		RemoteNotification
				.setRemoteNotificationsEnabled(
						flag,
						new RemoteNotification.OnSetRemoteNotificationsEnabledComplete() {
							@Override
							public void onSuccess() {
								UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK,
										kRALNEVAN_PUSH_SETENABLE_OK, "");

							}

							@Override
							public void onError(com.ralnevan.android.Error error) {
								UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK,
										kRALNEVAN_PUSH_SETENABLE_NG, error
												.toJson().toString());
							}
						});
	}

	private static void setRemoteNotificationListener() {
		// This local variable shadows the static activity field and holds the SDK's current
		// activity. Its intent is handled before the listener is installed. After that, the
		// listener decides for each notification between the status bar and Unity, depending on
		// whether the root activity is paused.
		Activity activity = Ralnevan.getCurrentActivity();
		handleIntent(activity.getIntent());

		RemoteNotification
				.setListener(new RemoteNotification.RemoteNotificationListener() {
					public void handleReceive(Context context, Intent intent) {
						if (Ralnevan.isRootActivityPaused() == true) {
							/*
							 * ホーム画面のAndroidから下スクロールボタンで出るトレイにNotificationを表示する。
							 */
							RemoteNotification.displayStatusBarNotification(
									context, intent);
						} else {
							/*
							 * UnitySendMessageを経由し、Unity側でのUIにデータを反映する
							 */
							RemoteNotificationPayload payload = RemoteNotification
									.extractPayloadFromIntent(intent);
							UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK,
									kRALNEVAN_PUSH_HANDLERECEIVED, payload
											.toJsonObject().toString());
						}
					}
				});
	}

	/**
	 * Rebuilds a payload from the intent's string extras under six fixed keys, and leaves unset
	 * any key that is absent. Any intent with a non-null extras bundle produces one message to
	 * Unity, even when none of the keys is present.
	 */
	public static void handleIntent(Intent intent) {
		final String kPayloadMessageKey = "message";
		final String kPayloadCollapseKeyKey = "collapseKey";
		final String kPayloadIconUrlKey = "iconUrl";
		final String kPayloadStyleKey = "style";
		final String kPayloadSoundKey = "sound";
		final String kPayloadExtrasKey = "extras";

		if (intent != null) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				try {
					RemoteNotificationPayload payload = new RemoteNotificationPayload();
					// read message
					String work = extras.getString(kPayloadMessageKey);
					if (work != null) {
						payload.setMessage(work);
					}
					// read collapseKey
					work = extras.getString(kPayloadCollapseKeyKey);
					if (work != null) {
						payload.setCollapseKey(work);
					}

					// read iconUrl
					work = extras.getString(kPayloadIconUrlKey);
					if (work != null) {
						payload.setIconUrl(work);
					}

					// read style
					work = extras.getString(kPayloadStyleKey);
					if (work != null) {
						payload.setStyle(work);
					}

					// read sound
					work = extras.getString(kPayloadSoundKey);
					if (work != null) {
						payload.setSound(work);
					}

					// read extras
					work = extras.getString(kPayloadExtrasKey);
					// The extras value is itself JSON object text. Each member is copied into a
					// Hashtable with getString, so {"k":"v"} becomes k=v. If the text is not a
					// JSON object, the exception skips both the send and the clearing of the
					// extras below.
					if (work != null) {
						Map<String, String> extras_work = new Hashtable<String, String>();
						JSONObject object = new JSONObject(work);
						if (object != null) {
							for (Iterator<String> iter = object.keys(); iter
									.hasNext();) {
								String key = iter.next();
								String value = object
										.getString(key);
								extras_work.put(key, value);
							}
						}
						payload.setExtras(extras_work);
					}
					// JSON化してUnity側に送信する
					UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK,
							kRALNEVAN_PUSH_HANDLERECEIVED,
							payload.toJsonObject().toString());
					// The intent's extras are cleared only after Unity has been sent the payload.
					intent.replaceExtras((Bundle) null);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * fields is a JSON array that FieldEncoder turns into Leaderboard.Field values; a parse
	 * failure leaves the list null. The board is sent in the LeaderBoardtoJson shape.
	 */
	public static void getLeaderboard(String leaderboardId, String fields) {
		Leaderboard.Field[] opt_fields = null;
		try {
			JSONArray jsonfield = new JSONArray(fields);
			opt_fields = FieldEncoder.EncLeaderBoardField(jsonfield);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Leaderboard.getLeaderboard(leaderboardId, opt_fields,
				new Leaderboard.OnGetLeaderboardComplete() {
					@Override
					public void onSuccess(LeaderboardResponse response) {
						UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK,
								kRALNEVAN_GET_LEADERBOARD_OK, LeaderBoardtoJson(
										response).toString());
					}

					@Override
					public void onError(com.ralnevan.android.Error error) {
						UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK,
								kRALNEVAN_GET_LEADERBOARD_GET_NG, error.toJson()
										.toString());
					}
				});
	}

	/**
	 * leaderboardIds is a JSON array of ids. The ids and the fields are parsed separately, so a
	 * failure in one does not stop the other, and the query still runs.
	 */
	public static void getLeaderboards(String leaderboardIds, String fields) {

		ArrayList<String> ids = new ArrayList<String>();
		try {
			JSONArray json = new JSONArray(leaderboardIds);
			for (int i = 0; i < json.length(); i++) {
				ids.add(json.optString(i));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Leaderboard.Field[] opt_fields = null;
		try {
			JSONArray jsonfield = new JSONArray(fields);
			opt_fields = FieldEncoder.EncLeaderBoardField(jsonfield);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Leaderboard.getLeaderboards(ids, opt_fields,
				new Leaderboard.OnGetLeaderboardsComplete() {

					@Override
					public void onSuccess(ArrayList<LeaderboardResponse> entry,
							PagingResult result) {
						// Reply shape:
						// {"entry":[board,...],"startIndex":s,"itemsPerPage":c,"totalResults":t}.
						// A failure while adding members is printed, and the partial object is
						// still sent.
						JSONObject obj = new JSONObject();
						JSONArray array = new JSONArray();
						for (int i = 0; i < entry.size(); i++) {
							LeaderboardResponse tmp = entry.get(i);
							array.put(LeaderBoardtoJson(tmp));
						}
						try {
							obj.put("entry", array);
							obj.put("startIndex", result.start);
							obj.put("itemsPerPage", result.count);
							obj.put("totalResults", result.total);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						UnityPlayer
								.UnitySendMessage(kRALNEVAN_CALLBACK,
										kRALNEVAN_GET_LEADERBOARDS_OK,
										obj.toString());
					}

					@Override
					public void onError(com.ralnevan.android.Error error) {
						UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK,
								kRALNEVAN_GET_LEADERBOARDS_NG, error.toJson()
										.toString());

					}
				});
	}

	/**
	 * Same field parsing and reply shape as getLeaderboards, covering every board and sent to the
	 * OnGetAllLeaderBoards methods.
	 */
	public static void getAllLeaderboards(String fields) {
		Leaderboard.Field[] opt_fields = null;
		try {
			JSONArray jsonfield = new JSONArray(fields);
			opt_fields = FieldEncoder.EncLeaderBoardField(jsonfield);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Leaderboard.getAllLeaderboards(opt_fields,
				new Leaderboard.OnGetAllLeaderboardsComplete() {
					@Override
					public void onSuccess(ArrayList<LeaderboardResponse> entry,
							PagingResult result) {
						JSONObject obj = new JSONObject();
						JSONArray array = new JSONArray();
						for (int i = 0; i < entry.size(); i++) {
							LeaderboardResponse tmp = entry.get(i);
							array.put(LeaderBoardtoJson(tmp));
						}
						try {
							obj.put("entry", array);
							obj.put("startIndex", result.start);
							obj.put("itemsPerPage", result.count);
							obj.put("totalResults", result.total);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						UnityPlayer.UnitySendMessage(
								kRALNEVAN_CALLBACK,
								kRALNEVAN_GET_ALLLEADERBOARD_OK, obj.toString());

					}

					@Override
					public void onError(com.ralnevan.android.Error error) {
						UnityPlayer.UnitySendMessage(
								kRALNEVAN_CALLBACK,
								kRALNEVAN_GET_ALLLEADERBOARD_NG, error.toJson()
										.toString());
					}

				});
	}

	/**
	 * opt is an object such as {"start":1,"count":20}, and a missing member becomes 0 through
	 * optInt. Unparsable opt leaves the PagingOption as constructed. Each score is converted with
	 * LeaderboardTopScoretoJson inside the usual paged reply.
	 */
	public static void getTopScoresList(String leaderboardId, String fields,
			String opt) {
		PagingOption option = new PagingOption();

		try {
			JSONObject jsonopt = new JSONObject(opt);
			option.start = jsonopt.optInt("start");
			option.count = jsonopt.optInt("count");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		Leaderboard.Field[] opt_fields = null;
		try {
			JSONArray jsonfield = new JSONArray(fields);
			opt_fields = FieldEncoder.EncLeaderBoardField(jsonfield);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Leaderboard.getTopScoresList(leaderboardId, opt_fields, option,
				new Leaderboard.OnGetTopScoresListComplete() {
					@Override
					public void onSuccess(ArrayList<LeaderboardTopScore> entry,
							PagingResult result) {
						JSONObject obj = new JSONObject();
						JSONArray array = new JSONArray();
						for (int i = 0; i < entry.size(); i++) {
							LeaderboardTopScore tmp = entry.get(i);
							array.put(LeaderboardTopScoretoJson(tmp));
						}
						try {
							obj.put("entry", array);
							obj.put("startIndex", result.start);
							obj.put("itemsPerPage", result.count);
							obj.put("totalResults", result.total);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK,
								kRALNEVAN_TOP_SCORELIST_OK, obj.toString());

					}

					@Override
					public void onError(com.ralnevan.android.Error error) {
						UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK,
								kRALNEVAN_TOP_SCORELIST_NG, error.toJson()
										.toString());
					}
				});

	}

	/**
	 * Same parsing and reply shape as getTopScoresList, but it calls getFriendsScoresList and
	 * replies on the OnGetFriendScorelist methods.
	 */
	public static void getFriendsScoresList(String leaderboardId,
			String fields, String opt) {
		PagingOption option = new PagingOption();

		try {
			JSONObject jsonopt = new JSONObject(opt);
			option.start = jsonopt.optInt("start");
			option.count = jsonopt.optInt("count");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		Leaderboard.Field[] opt_fields = null;
		try {
			JSONArray jsonfield = new JSONArray(fields);
			opt_fields = FieldEncoder.EncLeaderBoardField(jsonfield);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Leaderboard.getFriendsScoresList(leaderboardId, opt_fields, option,
				new Leaderboard.OnGetFriendsScoresListComplete() {
					@Override
					public void onSuccess(ArrayList<LeaderboardTopScore> entry,
							PagingResult result) {
						JSONObject obj = new JSONObject();
						JSONArray array = new JSONArray();
						for (int i = 0; i < entry.size(); i++) {
							LeaderboardTopScore tmp = entry.get(i);
							array.put(LeaderboardTopScoretoJson(tmp));
						}
						try {
							obj.put("entry", array);
							obj.put("startIndex", result.start);
							obj.put("itemsPerPage", result.count);
							obj.put("totalResults", result.total);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK,
								kRALNEVAN_FRIEND_SCORELIST_OK, obj.toString());

					}

					@Override
					public void onError(com.ralnevan.android.Error error) {
						UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK,
								kRALNEVAN_FRIEND_SCORELIST_NG, error.toJson()
										.toString());
					}
				});
	}

	/**
	 * Returns one user's score on one board, in the LeaderboardTopScoretoJson shape.
	 */
	public static void getScore(String leaderboardId, String userID,
			String fields) {
		Leaderboard.Field[] opt_fields = null;
		try {
			JSONArray jsonfield = new JSONArray(fields);
			opt_fields = FieldEncoder.EncLeaderBoardField(jsonfield);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Leaderboard.getScore(leaderboardId, userID, opt_fields,
				new Leaderboard.OnGetScoreComplete() {
					@Override
					public void onSuccess(LeaderboardTopScore score) {
						UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK,
								kRALNEVAN_GET_SCORE_OK, LeaderboardTopScoretoJson(
										score).toString());
					}

					@Override
					public void onError(com.ralnevan.android.Error error) {
						UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK,
								kRALNEVAN_GET_SCORE_NG, error.toJson().toString());
					}
				});
	}

	/**
	 * newScore arrives as a double, and the stored score comes back in the
	 * LeaderboardTopScoretoJson shape.
	 */
	public static void updateCurrentUserScore(String leaderboardId,
			double newScore) {

		Leaderboard.updateCurrentUserScore(leaderboardId, newScore,
				new Leaderboard.OnUpdateCurrentUserScoreComplete() {
					@Override
					public void onSuccess(LeaderboardTopScore score) {
						UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK,
								kRALNEVAN_UPDATE_USER_SCORE_OK,
								LeaderboardTopScoretoJson(score).toString());
					}

					@Override
					public void onError(com.ralnevan.android.Error error) {
						UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK,
								kRALNEVAN_UPDATE_USER_SCORE_NG, error.toJson()
										.toString());
					}
				});
	}

	/**
	 * Success sends an empty message; errors send Error.toJson text.
	 */
	public static void deleteCurrentUserScore(String leaderboardId) {
		Leaderboard.deleteCurrentUserScore(leaderboardId,
				new Leaderboard.OnDeleteCurrentUserScoreComplete() {
					@Override
					public void onSuccess() {
						UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK,
								kRALNEVAN_DELETE_USER_SCORE_OK, "");
					}

					@Override
					public void onError(com.ralnevan.android.Error error) {
						UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK,
								kRALNEVAN_DELETE_USER_SCORE_NG, error.toJson()
										.toString());
					}
				});
	}

	/**
	 * Maps the market code's toString, trimmed and lower-cased, to an int for Unity. For example,
	 * " AMKT " becomes "amkt" and returns 1. An unrecognised code is logged and returns 0, the
	 * same value as "mbga", so 0 alone does not prove a match.
	 */
	public static int GetMarketCode() {
		int ret = 0;
		Ralnevan.MarketCode marketCode = Ralnevan.getMarketCode();

		String val = marketCode.toString();
		String market_code = val.trim().toLowerCase();
		if (market_code.equals("amkt")) {
			// Amazon
			ret = 1;
		} else if (market_code.equals("mbga")) {
			ret = 0;
		} else if (market_code.equals("daum")) {
			// Daum
			ret = 2;
		} else if (market_code.equals("daum_dena")) {
			ret = 3;
		} else if (market_code.equals("tstore")) {
			// T-Store
			ret = 4;
		} else if (market_code.equals("samsung")) {
			// SAMSUNG
			ret = 5;
		} else if (market_code.equals("olleh")) {
			// Olleh
			ret = 6;
		} else {
			Log.w(TAG, "unknown market code:" + val);
		}
		return ret;
	}

	/**
	 * Member names come from Leaderboard.Field.getKey, so they follow that enum. If a put throws,
	 * the remaining members are skipped and the partly filled object is returned.
	 */
	public static JSONObject LeaderBoardtoJson(LeaderboardResponse response) {
		JSONObject json = new JSONObject();
		try {
			json.put(Field.ID.getKey(), response.getId());
			json.put(Field.APP_ID.getKey(), response.getAppId());
			json.put(Field.TITLE.getKey(), response.getTitle());
			json.put(Field.FORMAT.getKey(), response.getScoreFormat());
			json.put(Field.PRECISION.getKey(), response.getScorePrecision());
			json.put(Field.ICON_URL.getKey(), response.getIconUrl());
			json.put(Field.ALLOW_LOWER_SCORE.getKey(),
					response.getAllowLowerScore());
			json.put(Field.REVERSE.getKey(), response.getReverse());
			json.put(Field.ARCHIVED.getKey(), response.getArchived());
			json.put(Field.DEFAULT_SCORE.getKey(), response.getDefaultScore());
			json.put(Field.PUBLISHED.getKey(), response.getPublished());
			json.put(Field.UPDATED.getKey(), response.getUpdated());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * Same approach for a single score: user id, value, display value and rank.
	 */
	public static JSONObject LeaderboardTopScoretoJson(
			LeaderboardTopScore response) {
		JSONObject json = new JSONObject();
		try {
			json.put(Field.USER_ID.getKey(), response.getUserId());
			json.put(Field.VALUE.getKey(), response.getValue());
			json.put(Field.DISPLAY_VALUE.getKey(), response.getDisplayValue());
			json.put(Field.RANK.getKey(), response.getRank());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
	
	private static final String kRALNEVAN_OPEN_UPGRADE_DIALOG = "OnOpenUpgradeDialogDismiss";
	/**
	 * grade indexes TargetUserGrade by ordinal inside the posted task. context is not used on the
	 * Java side; it is echoed back as decimal text on dismissal, so 7 becomes "7".
	 */
	public static void openUpgradeDialog(final int grade, final int context) {

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            
        	public void run() {
                Ralnevan.openUpgradeDialog(TargetUserGrade.values()[grade] , new Ralnevan.OnUpgradeDialogComplete(){

					@Override
					public void onDismiss() {
						
						UnityPlayer.UnitySendMessage(
								kRALNEVAN_CALLBACK, kRALNEVAN_OPEN_UPGRADE_DIALOG,
								context + "");
					}});
            
        	}
        });
	}
	
	
	/**
	 * Delegates to the SDK's UnityProxy on the caller's thread, without posting.
	 */
	public static void dismissLoginDialog() {
		com.ralnevan.android.UnityProxy.dismissLoginDialog();
	}

    /**
     * These two send literal method names with an empty message to the callback object; the
     * dashboard observer calls them.
     */
    public static void onDashboardOpen() {
        UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK, "OnDashboardOpen", "");
    }

    public static void onDashboardDismiss() {
        UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK, "OnDashboardDismiss", "");
	}
    
    /**
     * The coin count is sent as decimal text, so 150 becomes "150".
     */
    public static void getBalance(){
    	Account.getBalance(new Account.OnGetBalanceComplete() {
			
			@Override
			public void onSuccess(int coins) {
				
				UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK, kRALNEVAN_BALANCE_OK, coins + "");
			}
			
			@Override
			public void onError(com.ralnevan.android.Error error) {
				
				UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK, kRALNEVAN_BALANCE_NG, error.toJson().toString());
			}
		});
    }
    
    /**
     * Returns the popup built by the latest loadAd. It is null before any load and after that
     * popup has been shown.
     */
    public static RalnevanAdPopupDialog getLastAdPopDialog() {
        return lastAdPopDialog;
    }

    /**
     * Builds a popup for the frame ordinal frameId on the main thread, records it in
     * lastAdPopDialog and tells Unity it exists before the load starts. getLastAdPopDialog returns
     * it so it can be passed to showAdPopupDialog. A second loadAd before showing replaces the
     * stored reference.
     */
    public static void loadAd(final int frameId, final String extraParam){
        Handler popupAdHandler = new Handler(Looper.getMainLooper());
        
        popupAdHandler.post(new Runnable(){
            
            public void run(){
                RalnevanAdPopupDialog dialog = new RalnevanAdPopupDialog(activity);
                dialog.setFrameId(RalnevanAd.FrameId.values()[frameId]);
                dialog.setExtraParam(extraParam);
                lastAdPopDialog = dialog;
                // The Unity receiver name is built from the frame ordinal: frame ordinal 2 targets
                // the object "RalnevanAdPopupDialog2".
                UnityPlayer.UnitySendMessage("RalnevanAdPopupDialog"+dialog.getFrameId().ordinal(), "OnCreated", "");
                
                dialog.setAdListener(new RalnevanAdListener(){
                    // The receiver name is computed once, when the listener is created. Every ad
                    // event goes to that object, and failures send the ErrorCode ordinal as text.
                    String name = "RalnevanAdPopupDialog"+dialog.getFrameId().ordinal();
                    
                    
                    @Override
                    public void onReceiveAd(RalnevanAd ad) {
                        String message = "onReceiveAd.";
                        Log.e(TAG,message);
                        UnityPlayer.UnitySendMessage(name, "OnReceiveAd", "");
                        Log.d(TAG,"RalnevanAdPopupDialog"+dialog.getFrameId().ordinal());
                    }

                    @Override
                    public void onFailedToReceiveAd(RalnevanAd ad,
                            ErrorCode error) {
                        String message = "onFailedToReceiveAd("+ error + ").";
                        Log.e(TAG,message);
                        UnityPlayer.UnitySendMessage(name, "OnFailedToReceiveAd", error.ordinal()+"");
                    }

                    @Override
                    public void onDismissScreen(RalnevanAd ad) {
                        UnityPlayer.UnitySendMessage(name, "OnDismissScreen", "");
                    }

                    @Override
                    public void onLeaveApplication(RalnevanAd ad) {
                        String message = "onLeaveApplication.";
                        UnityPlayer.UnitySendMessage(name, "OnLeaveApplication", "");
                        Log.e(TAG,message);
                    }

                    @Override
                    public void onPresentScreen(RalnevanAd ad) {
                        String message = "onPresentScreen.";
                        Log.e(TAG,message);
                        UnityPlayer.UnitySendMessage(name, "OnPresentScreen", "");
                    }});
                // The load starts only after the listener is attached, so events from this load
                // reach it.
                dialog.loadAd();
            }});
    }
    
    /**
     * Shows the given dialog on the main thread and then clears lastAdPopDialog, so
     * getLastAdPopDialog returns null until the next loadAd. The field is cleared even when a
     * different dialog was passed in.
     */
    public static void showAdPopupDialog(RalnevanAdPopupDialog dialog){
        Log.d(TAG,"showAdPopupDialog");
        final RalnevanAdPopupDialog d = dialog;
        Handler popupAdHandler = new Handler(Looper.getMainLooper());
        popupAdHandler.post(new Runnable(){
            
            public void run(){
                Log.d(TAG,"show");
                d.show();
                lastAdPopDialog = null;
            }});
    }

    /**
     * Returns the icon list built by the latest loadAdIconListView, or null after
     * hideAdIconListView.
     */
    public static RalnevanAdIconListView getLastAdIconListView() {
        return lastAdIconListView;
    }
    
    /**
     * Unlike the popup, the caller names the receiving Unity object, and the view is built on
     * UnityPlayer.currentActivity. If that activity is null, nothing is created and Unity receives
     * no message at all.
     */
    public static void loadAdIconListView(final int frameId, final String name){
        Handler iconListHandler = new Handler(Looper.getMainLooper());
        
        iconListHandler.post(new Runnable(){
            
            public void run(){
                if(UnityPlayer.currentActivity != null){
                    RalnevanAdIconListView view = new RalnevanAdIconListView(UnityPlayer.currentActivity);
                    
                    view.setFrameId(FrameId.values()[frameId]);
                    lastAdIconListView = view;
                    UnityPlayer.UnitySendMessage(name, "OnCreated", "");

                    view.setAdListener(new RalnevanAdListener(){
                        
                        @Override
                        public void onReceiveAd(RalnevanAd ad) {
                            String message = "onReceiveAd.";
                            Log.e(TAG,message);
                            UnityPlayer.UnitySendMessage(name, "OnReceiveAd", "");
                        }

                        @Override
                        public void onFailedToReceiveAd(RalnevanAd ad,
                                ErrorCode error) {
                            String message = "onFailedToReceiveAd("+ error + ").";
                            Log.e(TAG,message);
                            UnityPlayer.UnitySendMessage(name, "OnFailedToReceiveAd", error.ordinal()+"");
                        }

                        @Override
                        public void onDismissScreen(RalnevanAd ad) {
                            UnityPlayer.UnitySendMessage(name, "OnDismissScreen", "");
                        }

                        @Override
                        public void onLeaveApplication(RalnevanAd ad) {
                            String message = "onLeaveApplication.";
                            UnityPlayer.UnitySendMessage(name, "OnLeaveApplication", "");
                            Log.e(TAG,message);
                        }

                        @Override
                        public void onPresentScreen(RalnevanAd ad) {
                            UnityPlayer.UnitySendMessage(name, "OnPresentScreen", "");
                            String message = "onPresentScreen.";
                            Log.e(TAG,message);
                        }});

                    view.loadAd();
                }
            }});
    }

    /**
     * Uses the same create-once, reposition-later scheme as showBalanceButton, keyed by
     * ICONLISTVIEW_ID. The list spans the full width at the height from getHeightPixels. On the
     * stale paths the layout is dropped and nothing is shown until the next call.
     */
    public static void showAdIconListView(RalnevanAdIconListView view,final int position){
        final RalnevanAdIconListView v = view;
        Handler iconListHandler = new Handler(Looper.getMainLooper());
        iconListHandler.post(new Runnable(){
            // Fixed id used to find the list view inside _adIconListViewLayout on later calls.
            private static final int ICONLISTVIEW_ID = 20131105;
            
            public void run() {
                if (_adIconListViewLayout == null) {
                    Log.d(TAG,"icon list layout is null");
                    _adIconListViewLayout = new RelativeLayout(activity);
            
                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.FILL_PARENT,
                            RalnevanAdIconListView.getHeightPixels(activity));

                    // position 1 places the list at the bottom, anything else at the top
                    if (position == 1) {
                        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    } else {
                        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    }
                    v.setLayoutParams(lp);
                    v.setId(ICONLISTVIEW_ID);
                    _adIconListViewLayout.addView(v);

                    final int WC = RelativeLayout.LayoutParams.WRAP_CONTENT;
                    activity.getWindow().addContentView(_adIconListViewLayout,
                            new ViewGroup.LayoutParams(WC, WC));
                } else{
                    RalnevanAdIconListView listView = (RalnevanAdIconListView) _adIconListViewLayout
                            .findViewById(ICONLISTVIEW_ID);
                    if(listView == null) {
                        Log.d(TAG,"listView is null");
                        _adIconListViewLayout = null;
                    }else if(_adIconListViewLayout.getWindowVisibility() == View.INVISIBLE || _adIconListViewLayout
                            .getWindowVisibility() == View.GONE) {
                        Log.d(TAG,"listView is null");
                        _adIconListViewLayout = null;
                    }else{
                        Log.d(TAG,"setting params");
                        // The copy takes only width and height from the old parameters, so the
                        // earlier alignment rule is not carried over and only the new one applies.
                        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                                listView.getLayoutParams());
                        if(position == 1)
                            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        else
                            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                        listView.setLayoutParams(lp);
                    }
                }
                
            }
        });
    }
    
    /**
     * Also clears lastAdIconListView, so a hidden list cannot be fetched and shown again; a new
     * loadAdIconListView is needed.
     */
    public static void hideAdIconListView(){
        Log.d(TAG,"hide");
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (_adIconListViewLayout == null) {
                    return;
                }
                if (_adIconListViewLayout.getParent() != null) {
                    ((ViewManager) _adIconListViewLayout.getParent())
                            .removeView(_adIconListViewLayout);
                }
                _adIconListViewLayout = null;
                lastAdIconListView = null;
            }
        });
    }
    
    /**
     * Reports success with an empty message and failure with the Error's numeric code as text.
     */
    public static void sendCustomEvent(final String eventId) {

        Handler sendCustomEventHandler= new Handler(Looper.getMainLooper());
        sendCustomEventHandler .post(new Runnable() {
            public void run() {    
                RalnevanAdEventReporter.sendCustomEvent(eventId,
                        new RalnevanAdEventReporter.OnSendCustomEventComplete() {

                            @Override
                            public void onSuccess() {
                                UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK,
                                        "OnSendCustomEventSuccess", "");
                            }

                            @Override
                            public void onError(com.ralnevan.android.Error error) {
                                UnityPlayer.UnitySendMessage(kRALNEVAN_CALLBACK,
                                        "OnSendCustomEventError", error.getCode()+"");
                            }
                        });
            }
        });
        
    }
    /**
     * Delegates to the SDK's UnityProxy and returns its answer unchanged.
     */
    public static boolean isKR(){
        return com.ralnevan.android.UnityProxy.isKR();
        
    }
    
    public static RalnevanAdOfferwall getLastAdOfferwall() {
        return lastAdOfferwall;
    }

    /**
     * Mirrors loadAd for the offerwall. The object is stored in lastAdOfferwall, Unity is told
     * OnCreated, and events go to an object named by the frame ordinal.
     */
    public static void loadAdOfferwall(final int frameId, final String extraParam) {
        Handler offerwallAdHandler = new Handler(Looper.getMainLooper());

        offerwallAdHandler.post(new Runnable() {

            public void run() {
                final RalnevanAdOfferwall dialog = new RalnevanAdOfferwall(activity);
                dialog.setFrameId(RalnevanAd.FrameId.values()[frameId]);
                dialog.setExtraParam(extraParam);
                lastAdOfferwall = dialog;
                // The receiver name follows the same pattern: frame ordinal 3 gives
                // "RalnevanAdOfferwall3".
                UnityPlayer.UnitySendMessage("RalnevanAdOfferwall"+dialog.getFrameId().ordinal(), "OnCreated", "");

                dialog.setAdListener(new RalnevanAdListener() {
                    String name = "RalnevanAdOfferwall"+dialog.getFrameId().ordinal();

                    @Override
                    public void onReceiveAd(RalnevanAd ad) {
                        UnityPlayer.UnitySendMessage(name, "OnReceiveAd", "");
                    }

                    @Override
                    public void onFailedToReceiveAd(RalnevanAd ad, ErrorCode error) {
                        String message = "onFailedToReceiveAd(" + error + ").";
                        Log.e(TAG, message);
                        UnityPlayer.UnitySendMessage(name, "OnFailedToReceiveAd",
                                error.ordinal() + "");
                    }

                    @Override
                    public void onDismissScreen(RalnevanAd ad) {
                        UnityPlayer.UnitySendMessage(name, "OnDismissScreen", "");
                    }

                    @Override
                    public void onLeaveApplication(RalnevanAd ad) {
                        String message = "onLeaveApplication.";
                        UnityPlayer.UnitySendMessage(name, "OnLeaveApplication", "");
                        Log.e(TAG, message);
                    }

                    @Override
                    public void onPresentScreen(RalnevanAd ad) {
                        String message = "onPresentScreen.";
                        Log.e(TAG, message);
                        UnityPlayer.UnitySendMessage(name, "OnPresentScreen", "");
                    }
                });
                dialog.loadAd();
            }
        });
    }

    /**
     * Shows the offerwall on the main thread and clears lastAdOfferwall afterwards, even when a
     * different object was passed in.
     */
    public static void showAdOfferwall(final RalnevanAdOfferwall dialog) {
        Handler handler = new Handler(Looper.getMainLooper());

        handler.post(new Runnable(){
            public void run() {
                Log.d(TAG, "show");
                dialog.show();
                lastAdOfferwall = null;
            }});
    }
}
