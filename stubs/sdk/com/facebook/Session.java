/*
 * Stand-in for the Facebook Android SDK 3 class com.facebook.Session: the process-wide active
 * session that LoginButton opens and closes. No network and no Facebook app or login screen:
 * opening signs in the profile given by the Java system property "stub.facebook.profile", read
 * when the login is tapped:
 *
 *     stub.facebook.profile = "id=100001;name=Ann Lee;first_name=Ann;last_name=Lee;email=ann@example.com"
 *
 * Pairs key=value separated by ';'; each key becomes a string field of the user's JSON (what the
 * Graph API "me" request returns and GraphUser.getInnerJSONObject() gives the app). "id" is
 * required. Without the property (or without an id) the login fails the way a cancelled
 * Facebook login does: the status callback gets CLOSED_LOGIN_FAILED with an exception.
 * Status callbacks are delivered on the main thread.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Session {

	static final String TAG = "FacebookStub";

	/**
	 * The system property that holds the profile to sign in.
	 */
	public static final String PROFILE_PROPERTY = "stub.facebook.profile";

	/**
	 * Request code of the SDK's login activity. The stand-in starts no activity, so no result
	 * with it ever arrives.
	 */
	public static final int DEFAULT_AUTHORIZE_ACTIVITY_CODE = 0xface;

	private static Session activeSession;

	private final Handler handler;
	private final StatusCallback callback;
	private SessionState state = SessionState.OPENING;
	private JSONObject profile;

	/**
	 * Told every state change of the session, on the main thread.
	 */
	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	private Session(Context context, StatusCallback callback) {
		this.handler = new Handler(context.getMainLooper());
		this.callback = callback;
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	/**
	 * Makes a new active session and opens it with the profile setting (OPENING, then OPENED or
	 * CLOSED_LOGIN_FAILED). Used by LoginButton.
	 */
	public static Session openActiveSession(Context context, StatusCallback callback) {
		Session session = new Session(context, callback);
		activeSession = session;
		session.post(SessionState.OPENING, null);
		String setting = System.getProperty(PROFILE_PROPERTY);
		JSONObject profile = null;
		try {
			profile = parseProfile(setting);
		} catch (JSONException e) {
			Log.e(TAG, "bad " + PROFILE_PROPERTY, e);
		}
		if (profile == null) {
			Log.i(TAG, "login failed: no profile in " + PROFILE_PROPERTY);
			session.state = SessionState.CLOSED_LOGIN_FAILED;
			session.post(SessionState.CLOSED_LOGIN_FAILED, new Exception("Log in attempt failed: no Facebook profile on this device"));
		} else {
			Log.i(TAG, "logged in: " + profile);
			session.profile = profile;
			session.state = SessionState.OPENED;
			session.post(SessionState.OPENED, null);
		}
		return session;
	}

	public boolean isOpened() {
		return state == SessionState.OPENED;
	}

	/**
	 * Stand-in only: the signed-in user's JSON (null unless opened), answered to LoginButton's
	 * "me" request.
	 */
	public JSONObject getStubProfile() {
		return isOpened() ? profile : null;
	}

	/**
	 * The stand-in's login never goes through an activity, so no result is its own.
	 */
	public final boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
		Log.i(TAG, "onActivityResult " + requestCode + ": no login activity pending");
		return false;
	}

	/**
	 * Closes an opened session (CLOSED to the callback) and forgets the user.
	 */
	public final void closeAndClearTokenInformation() {
		if (state == SessionState.OPENED || state == SessionState.OPENING) {
			Log.i(TAG, "logged out");
			state = SessionState.CLOSED;
			profile = null;
			post(SessionState.CLOSED, null);
		}
	}

	private void post(final SessionState newState, final Exception exception) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (callback != null)
					callback.call(Session.this, newState, exception);
			}
		});
	}

	/**
	 * "key=value;key=value" to a JSON object of strings; null when empty or without an id.
	 */
	private static JSONObject parseProfile(String setting) throws JSONException {
		if (TextUtils.isEmpty(setting))
			return null;
		JSONObject json = new JSONObject();
		for (String pair : setting.split(";")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				json.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
		}
		return json.has("id") ? json : null;
	}
}
