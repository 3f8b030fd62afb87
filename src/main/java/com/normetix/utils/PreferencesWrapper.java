package com.normetix.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SIP settings (global flags and codec priorities), kept in their own preferences file; the SIP
 * service reads them from there.
 */
public class PreferencesWrapper {

	public static final String PREFERENCES_NAME = "com.normetix.sip.Preferences";

	private final SharedPreferences prefs;

	public PreferencesWrapper(Context context) {
		prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	public void setPreferenceBooleanValue(String key, boolean value) {
		prefs.edit().putBoolean(key, value).apply();
	}

	/**
	 * @param codecName codec as "name/clock rate/channels", e.g. "SILK/8000/1"
	 * @param band "nb" (narrow band) or "wb" (wide band)
	 * @param priority "0" disables the codec; higher values are preferred
	 */
	public void setCodecPriority(String codecName, String band, String priority) {
		prefs.edit().putString(getCodecKey(codecName, band), priority).apply();
	}

	public String getCodecPriority(String codecName, String band, String defaultValue) {
		return prefs.getString(getCodecKey(codecName, band), defaultValue);
	}

	private static String getCodecKey(String codecName, String band) {
		return "codec_" + codecName.toLowerCase() + "_" + band;
	}
}
