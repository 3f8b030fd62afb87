package com.normetix.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import com.normetix.api.ISipService;
import com.normetix.api.SipCallSession;
import com.normetix.api.SipProfile;
import com.normetix.api.SipUri;
import com.normetix.db.DBProvider;
import com.normetix.engine.SipEngine;
import com.normetix.ui.InCallActivity;
import com.normetix.ui.SipHome;
import com.normetix.utils.Log;
import com.normetix.utils.PreferencesWrapper;

import java.util.List;

/**
 * The SIP service: places, lists and ends calls through the SIP voice engine for the app's
 * screens, which bind it by ACTION. A connected call opens the in-call screen.
 */
public class SipService extends Service implements SipEngine.Listener {

	private static final String THIS_FILE = "SipService";

	public static final String ACTION = "com.normetix.service.SipService.PhoneBooth";

	/** The SipCallSession the in-call screen shows. */
	public static final String EXTRA_CALL_INFO = "call_info";

	/** Calls made on the guest account; read by SmsAuthActivity.isSmsAuthPassedTrial. */
	private static final String KEY_FREE_CALL_COUNT = "key_free_call_count";

	/** Codec band used for the priorities handed to the engine. */
	private static final String CODEC_BAND = "nb";

	private SipEngine engine;

	private final ISipService.Stub binder = new ISipService.Stub() {

		@Override
		public SipCallSession[] getCalls() {
			List<SipEngine.Call> calls = engine.getCalls();
			SipCallSession[] result = new SipCallSession[calls.size()];
			for (int i = 0; i < result.length; i++) {
				result[i] = toSession(calls.get(i));
			}
			return result;
		}

		@Override
		public SipCallSession getCallInfo(int callId) {
			SipEngine.Call call = engine.getCall(callId);
			return call == null ? null : toSession(call);
		}

		@Override
		public int makeCall(String callee, int accountId) {
			SipProfile account = SipProfile.getProfileFromDbId(SipService.this, accountId,
					DBProvider.ACCOUNT_FULL_PROJECTION);
			if (account.id == SipProfile.INVALID_ID) {
				Log.e(THIS_FILE, "No account " + accountId + ", call to " + callee + " not placed");
				return -1;
			}
			String domain = SipUri.parseSipContact(account.acc_id).domain;
			return engine.makeCall(account.acc_id, "<sip:" + SipUri.encodeUser(callee) + "@" + domain + ">");
		}

		@Override
		public void hangup(int callId, int statusCode) {
			engine.hangup(callId, statusCode);
		}

		@Override
		public void sendDtmf(int callId, String digits) {
			engine.sendDtmf(callId, digits);
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		engine = SipEngine.getInstance();
		engine.setListener(this);

		// Codec priorities as stored by SipHome / the account wizard.
		PreferencesWrapper prefs = new PreferencesWrapper(this);
		for (String codec : SipEngine.SUPPORTED_CODECS) {
			engine.setCodecPriority(codec, Integer.parseInt(prefs.getCodecPriority(codec, CODEC_BAND, "0")));
		}
		Log.i(THIS_FILE, "SIP service created");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		engine.setListener(null);
		super.onDestroy();
	}

	/**
	 * A newly connected call is counted on the guest account and opens the in-call screen.
	 */
	@Override
	public void onCallState(SipEngine.Call call) {
		if (call.state == SipEngine.STATE_CONFIRMED) {
			SharedPreferences prefs = getSharedPreferences(SipHome.PREFERENCES_NAME, Context.MODE_MULTI_PROCESS);
			if (prefs.getBoolean(SipHome.KEY_ACCOUNT_IS_TRIAL, false)) {
				prefs.edit().putInt(KEY_FREE_CALL_COUNT, prefs.getInt(KEY_FREE_CALL_COUNT, 0) + 1).commit();
			}
			startActivity(buildCallUiIntent(this, toSession(call)));
		}
	}

	/**
	 * The intent that opens the in-call screen for a call; it carries the call as EXTRA_CALL_INFO.
	 */
	public static Intent buildCallUiIntent(Context context, SipCallSession callInfo) {
		Intent intent = new Intent(context, InCallActivity.class);
		intent.putExtra(EXTRA_CALL_INFO, callInfo);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}

	private static SipCallSession toSession(SipEngine.Call call) {
		return new SipCallSession(call.id, call.state, call.remoteUri, call.startTime);
	}
}
