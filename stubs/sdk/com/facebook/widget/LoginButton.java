/*
 * Stand-in for the Facebook Android SDK 3 widget com.facebook.widget.LoginButton: a Button for
 * layout XML. A tap logs in (opens the active Session with the device's profile setting, see
 * com.facebook.Session) or, when logged in, logs out (closes it). Each session state goes to the
 * app's Session.StatusCallback; after a login the user ("me") goes to the UserInfoChangedCallback,
 * after a logout or a failed login null does. All on the main thread.
 */
package com.facebook.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;

import org.json.JSONObject;

public class LoginButton extends Button {

	private Session.StatusCallback sessionStatusCallback;
	private UserInfoChangedCallback userInfoChangedCallback;

	/**
	 * Told the user after each login or logout (null when there is none).
	 */
	public interface UserInfoChangedCallback {
		void onUserInfoFetched(GraphUser user);
	}

	public LoginButton(Context context) {
		super(context);
		init();
	}

	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public LoginButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public void setSessionStatusCallback(Session.StatusCallback callback) {
		sessionStatusCallback = callback;
	}

	public void setUserInfoChangedCallback(UserInfoChangedCallback callback) {
		userInfoChangedCallback = callback;
	}

	private void init() {
		updateText();
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Session session = Session.getActiveSession();
				if (session != null && session.isOpened())
					session.closeAndClearTokenInformation();
				else
					Session.openActiveSession(getContext(), new ButtonCallback());
			}
		});
	}

	private void updateText() {
		Session session = Session.getActiveSession();
		setText(session != null && session.isOpened() ? "Log out" : "Log in with Facebook");
	}

	/**
	 * Follows the session: button text, the app's status callback, then the user.
	 */
	private class ButtonCallback implements Session.StatusCallback {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			updateText();
			if (sessionStatusCallback != null)
				sessionStatusCallback.call(session, state, exception);
			if (state != SessionState.OPENING && userInfoChangedCallback != null) {
				final JSONObject profile = session.getStubProfile();
				userInfoChangedCallback.onUserInfoFetched(profile == null ? null : new GraphUser() {
					@Override
					public JSONObject getInnerJSONObject() {
						return profile;
					}
				});
			}
		}
	}
}
