/*
 * Stand-in for the Facebook Android SDK 3 interface com.facebook.model.GraphUser: the signed-in
 * user that LoginButton hands to its UserInfoChangedCallback. Only getInnerJSONObject() is called;
 * it returns the profile's JSON (see com.facebook.Session for the profile setting).
 */
package com.facebook.model;

import org.json.JSONObject;

public interface GraphUser {

	/**
	 * The user's fields as the Graph API "me" request returns them.
	 */
	JSONObject getInnerJSONObject();
}
