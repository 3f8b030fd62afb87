/*
 * Stand-in for the VK Android SDK class com.vk.sdk.api.VKRequest: a VK API call, answered with no
 * network. Only users.get is answered: with the "access_token" parameter (a VKAccessToken from the
 * stand-in VKSdk.authorize) and "user_ids" missing or that token's user id, onComplete gets
 * {"response":[the token's profile]} (the "stub.vk.profile" setting, see VKSdk); anything else
 * gets onError with VK_API_ERROR. The listener is called on the main thread.
 */
package com.vk.sdk.api;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.vk.sdk.VKAccessToken;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VKRequest {

	private static final String TAG = "VKStub";

	private final String methodName;
	private final VKParameters params;

	/**
	 * Told the request's outcome; attemptFailed is never called by the stand-in.
	 */
	public static abstract class VKRequestListener {
		public void onComplete(VKResponse response) {
		}

		public void onError(VKError error) {
		}

		public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
		}
	}

	public VKRequest(String methodName, VKParameters params) {
		this.methodName = methodName;
		this.params = params;
	}

	public void executeWithListener(final VKRequestListener listener) {
		VKResponse response = null;
		String error = null;
		Object token = params.get("access_token");
		Object userIds = params.get("user_ids");
		if (!"users.get".equals(methodName)) {
			error = "method " + methodName + " not answered by the stand-in";
		} else if (!(token instanceof VKAccessToken)) {
			error = "no access_token";
		} else if (userIds != null && !String.valueOf(userIds).equals(((VKAccessToken) token).userId)) {
			error = "user_ids " + userIds + " is not the signed-in user";
		} else {
			try {
				JSONObject json = new JSONObject();
				json.put("response", new JSONArray().put(((VKAccessToken) token).stubProfile));
				response = new VKResponse(json);
			} catch (JSONException e) {
				error = e.toString();
			}
		}
		final VKResponse result = response;
		final VKError vkError = error == null ? null : new VKError(VKError.VK_API_ERROR, error);
		Log.i(TAG, methodName + " " + params + " -> " + (result != null ? result.json : vkError));
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener == null)
					return;
				if (result != null)
					listener.onComplete(result);
				else
					listener.onError(vkError);
			}
		});
	}
}
