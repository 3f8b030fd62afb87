package com.normetix.api;

import android.content.Context;

import com.normetix.utils.PreferencesWrapper;

/**
 * Static access to the SIP settings stored by PreferencesWrapper.
 */
public final class SipConfigManager {

	private SipConfigManager() {
	}

	public static void setPreferenceBooleanValue(Context context, String key, boolean value) {
		new PreferencesWrapper(context).setPreferenceBooleanValue(key, value);
	}
}
