/*
 * Stand-in for the VK Android SDK class com.vk.sdk.api.VKResponse: a request's answer; json is the
 * VK API's reply object, e.g. {"response":[{user fields}]} for users.get.
 */
package com.vk.sdk.api;

import org.json.JSONObject;

public class VKResponse {

	public final JSONObject json;

	VKResponse(JSONObject json) {
		this.json = json;
	}
}
