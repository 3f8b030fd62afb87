/*
 * Stand-in for the VK Android SDK class com.vk.sdk.api.VKApi: entry to the API method groups;
 * only users() is called.
 */
package com.vk.sdk.api;

import com.vk.sdk.api.methods.VKApiUsers;

public class VKApi {

	public static VKApiUsers users() {
		return new VKApiUsers();
	}
}
