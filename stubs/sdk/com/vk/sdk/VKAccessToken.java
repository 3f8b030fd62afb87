/*
 * Stand-in for the VK Android SDK class com.vk.sdk.VKAccessToken: the token VKSdk.authorize hands
 * to VKSdkListener.onReceiveNewToken. It belongs to the profile of the device's "stub.vk.profile"
 * setting (see VKSdk); requests made with it answer from that profile.
 */
package com.vk.sdk;

import org.json.JSONObject;

public class VKAccessToken {

	public final String accessToken;
	public final String userId;

	/**
	 * Stand-in only: the signed-in user's fields, as VK's users.get returns them.
	 */
	public final JSONObject stubProfile;

	VKAccessToken(String accessToken, String userId, JSONObject stubProfile) {
		this.accessToken = accessToken;
		this.userId = userId;
		this.stubProfile = stubProfile;
	}

	@Override
	public String toString() {
		return accessToken;
	}
}
