/*
 * Application subclass that exposes itself as a process-wide singleton and keeps a few global
 * flags in one named SharedPreferences file. The debug-mode, first-run and contact-id values are
 * each read and written through this file, so they persist across launches and are shared with
 * other components that call these accessors.
 */
package kz.dorvaro;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.widget.Toast;

public class PhoneBoothApplication extends Application {
	/**
	 * Assigned in onCreate, so getInstance returns null until the framework has created the
	 * application object.
	 */
	private static PhoneBoothApplication singleton;
	
	public static PhoneBoothApplication getInstance(){
        return singleton;
    }
	
	private long mContactId;
	
	@Override
    public void onCreate() {
        super.onCreate();
        // Publishing the instance here makes it reachable from static helpers such as
        // Const.getApiUrl.
        singleton = this;
    }
	
	/** KEYS */
	public static final String KEY_IS_FIRST_RUN = "key_is_first_run"; 
	public static final String KEY_IS_DEBUG_MODE = "KEY_IS_DEBUG_MODE"; 
	public static final String KEY_CONTACT_ID = "KEY_CONTACT_ID";	
	
	// Global preferences
	public void setIsDebugMode(boolean isDebugMode) {
		// Each accessor opens the same file name with MODE_MULTI_PROCESS, so every setter's value
		// is seen by the matching getter in any process using this name.
		SharedPreferences sharedPref = getSharedPreferences("kz.dorvaro.phonebooth.SipHome.Preferences", 
				Context.MODE_MULTI_PROCESS);
		Editor ed = sharedPref.edit();
		ed.putBoolean(KEY_IS_DEBUG_MODE, isDebugMode);
		// commit writes synchronously, so a following isDebugMode call already sees the new value.
		ed.commit();  
		if (isDebugMode) {
			Toast.makeText(this, "!!! DEBUG MODE !!!", Toast.LENGTH_LONG).show();
		}
	}

	public boolean isDebugMode() {
		SharedPreferences sharedPref = getSharedPreferences("kz.dorvaro.phonebooth.SipHome.Preferences", 
				Context.MODE_MULTI_PROCESS);
		return sharedPref.getBoolean(KEY_IS_DEBUG_MODE, false);
	} 
	
	public boolean isFirstRun() {
		SharedPreferences sharedPref = getSharedPreferences("kz.dorvaro.phonebooth.SipHome.Preferences", 
				Context.MODE_MULTI_PROCESS);
		// Defaults to true when the key was never written, so a fresh install counts as a first
		// run.
		return sharedPref.getBoolean(KEY_IS_FIRST_RUN, true);
	} 
	
	public void setIsFirstRun(boolean isFirstRun) {
		SharedPreferences sharedPref = getSharedPreferences("kz.dorvaro.phonebooth.SipHome.Preferences", 
				Context.MODE_MULTI_PROCESS);
		Editor ed = sharedPref.edit();
		ed.putBoolean(KEY_IS_FIRST_RUN, isFirstRun);
		ed.commit();		
	}
	
	public void setContactId(long id) {
		SharedPreferences sharedPref = getSharedPreferences("kz.dorvaro.phonebooth.SipHome.Preferences", 
				Context.MODE_MULTI_PROCESS);
		Editor ed = sharedPref.edit();
		ed.putLong(KEY_CONTACT_ID, id);
		ed.commit();		
	}
	
	public long getContactId() {
		SharedPreferences sharedPref = getSharedPreferences("kz.dorvaro.phonebooth.SipHome.Preferences", 
				Context.MODE_MULTI_PROCESS);
		// Returns -1 when no contact id has been stored yet.
		return sharedPref.getLong(KEY_CONTACT_ID, -1);
	} 
}
