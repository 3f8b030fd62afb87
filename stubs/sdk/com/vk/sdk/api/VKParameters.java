/*
 * Stand-in for the VK Android SDK class com.vk.sdk.api.VKParameters: a request's parameters by
 * name.
 */
package com.vk.sdk.api;

import java.util.HashMap;

public class VKParameters extends HashMap<String, Object> {

	private static final long serialVersionUID = 1L;

	/**
	 * Parameters from name, value, name, value, ...
	 */
	public static VKParameters from(Object... args) {
		VKParameters params = new VKParameters();
		for (int i = 0; i + 1 < args.length; i += 2)
			params.put(String.valueOf(args[i]), args[i + 1]);
		return params;
	}
}
