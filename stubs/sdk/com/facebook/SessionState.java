/*
 * Stand-in for the Facebook Android SDK 3 enum com.facebook.SessionState: the states the
 * stand-in Session passes to Session.StatusCallback (the app only checks OPENED).
 */
package com.facebook;

public enum SessionState {
	OPENING, OPENED, CLOSED_LOGIN_FAILED, CLOSED;
}
