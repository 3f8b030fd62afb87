/*
 * Holds shared numeric limits and picks the API base URL from string resources, switching to the
 * test host whenever the application reports debug mode.
 */
package kz.dorvaro;

import android.content.Context;

import kz.dorvaro.pb.R;

public class Const {

	public static final short PHONE_LENGTH = 10;
	public static final short MAX_FREE_CALLS_COUNT = 5;
	public static final short FREE_CALL_DURATION = 20000;
	public static final short FAIL_CALL_DURATION = 20000;
	
	public static String getApiUrl(Context context){
		// Reads the flag through the application singleton, so calling this before the
		// application's onCreate has run would fail on a null instance.
		return context.getString(PhoneBoothApplication.getInstance().isDebugMode() ? R.string.api_host_test : R.string.api_host);
	}
}
