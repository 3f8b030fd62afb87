/*
 * Stand-in for the VK Android SDK class com.vk.sdk.VKSdk: initialize keeps the app's listener;
 * authorize signs in, with no network and no VK app or login screen, the profile given by the
 * Java system property "stub.vk.profile", read when authorize is called:
 *
 *     stub.vk.profile = "id=12345;first_name=Ann;last_name=Lee;mobile_phone=+77011234567"
 *
 * Pairs key=value separated by ';'; each key becomes a field of the user's JSON as VK's
 * users.get returns it (values are strings, "id" a number). "id" is required. With a profile the
 * listener gets onReceiveNewToken with a token for that user; without one (or without an id)
 * onAccessDenied with a VKError(VK_CANCELED), as when the user cancels the VK login. Both on the
 * main thread, and only while an activity is resumed (VKUIHelper.onResume).
 */
package com.vk.sdk;

import android.app.Activity;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.vk.sdk.api.VKError;

import org.json.JSONException;
import org.json.JSONObject;

public class VKSdk {

	static final String TAG = "VKStub";

	/**
	 * The system property that holds the profile to sign in.
	 */
	public static final String PROFILE_PROPERTY = "stub.vk.profile";

	private static VKSdkListener listener;

	public static void initialize(VKSdkListener sdkListener, String appId) {
		listener = sdkListener;
	}

	/**
	 * Signs in the profile setting; the scope is only logged.
	 */
	public static void authorize(String... scope) {
		Activity activity = VKUIHelper.getTopActivity();
		if (activity == null || listener == null) {
			Log.w(TAG, "authorize: no resumed activity or no initialize, nothing done");
			return;
		}
		final VKSdkListener sdkListener = listener;
		JSONObject profile = null;
		try {
			profile = parseProfile(System.getProperty(PROFILE_PROPERTY));
		} catch (JSONException e) {
			Log.e(TAG, "bad " + PROFILE_PROPERTY, e);
		}
		Handler handler = new Handler(activity.getMainLooper());
		if (profile == null) {
			Log.i(TAG, "authorize " + TextUtils.join(",", scope) + ": denied, no profile in " + PROFILE_PROPERTY);
			handler.post(new Runnable() {
				@Override
				public void run() {
					sdkListener.onAccessDenied(new VKError(VKError.VK_CANCELED));
				}
			});
		} else {
			String userId = profile.optString("id");
			final VKAccessToken token = new VKAccessToken("stub-vk-token-" + userId, userId, profile);
			Log.i(TAG, "authorize " + TextUtils.join(",", scope) + ": signed in " + profile);
			handler.post(new Runnable() {
				@Override
				public void run() {
					sdkListener.onReceiveNewToken(token);
				}
			});
		}
	}

	/**
	 * "key=value;key=value" to a JSON object (id a number, the rest strings); null when empty or
	 * without a numeric id.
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
		if (!json.has("id"))
			return null;
		try {
			json.put("id", Long.parseLong(json.getString("id")));
		} catch (NumberFormatException e) {
			return null;
		}
		return json;
	}
}
