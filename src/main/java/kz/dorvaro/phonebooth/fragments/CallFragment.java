package kz.dorvaro.phonebooth.fragments;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.normetix.api.ISipService;
import com.normetix.api.SipProfile;
import com.normetix.service.SipService;
import com.normetix.ui.SipHome;
import com.normetix.utils.Log;

import kz.dorvaro.activity.auth.SocialAuthActivity;
import kz.dorvaro.entities.Organization;
import kz.dorvaro.pb.R;

/**
 * Base of the screens that place free calls. The SIP service is bound from onCreate to onDestroy,
 * so `service` is already set when such a screen starts again (OrgInfoFragment.onStart uses it to
 * return to a call in progress).
 */
public class CallFragment extends Fragment {
	private static final String THIS_FILE = "CallFragment";

	/** Null until the SIP service is connected. */
	protected ISipService service;

	/** A number asked for before the service was connected; called once it is. */
	private String pendingNumber;

	private Context boundContext;

	private final ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			service = ISipService.Stub.asInterface(binder);
			if (pendingNumber != null) {
				String number = pendingNumber;
				pendingNumber = null;
				placeCall(number);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			service = null;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		boundContext = getActivity().getApplicationContext();
		Intent intent = new Intent(SipService.ACTION);
		intent.setPackage(boundContext.getPackageName());
		boundContext.bindService(intent, connection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		boundContext.unbindService(connection);
		service = null;
		pendingNumber = null;
	}

	/**
	 * A trial account passes unconditionally. Otherwise an organization must be loaded, and it
	 * must either not require social auth or the user must already be authorized. With org null
	 * and no trial flag the result is false. MODE_MULTI_PROCESS makes the read pick up values
	 * written by another process.
	 */
	protected boolean isSocialAuthPassed(Organization org) {
		boolean isTrialAccount = getActivity()
				.getSharedPreferences("kz.dorvaro.phonebooth.SipHome.Preferences", Context.MODE_MULTI_PROCESS)
				.getBoolean("ACCOUNT_IS_TRIAL", false);
		return isTrialAccount
				|| (org != null
				&& (!org.isSocialAuthRequired()
					|| SocialAuthActivity.isAlreadyAuthorized(getActivity())));
	}

	/**
	 * Places a free call to number from the account saved by SipHome; the SIP service then opens
	 * the in-call screen. A toast tells when the call could not be placed.
	 */
	public void placeCall(String number) {
		if (service == null) {
			pendingNumber = number;
			return;
		}
		long accountId = getActivity().getSharedPreferences(SipHome.PREFERENCES_NAME, Context.MODE_PRIVATE)
				.getLong(SipHome.KEY_ACCOUNT_ID, SipProfile.INVALID_ID);
		int callId = -1;
		try {
			callId = service.makeCall(number, (int) accountId);
		} catch (RemoteException e) {
			Log.e(THIS_FILE, "makeCall failed", e);
		}
		if (callId < 0) {
			Toast.makeText(getActivity(), getString(R.string.incall_call_not_placed), Toast.LENGTH_SHORT).show();
		}
	}
}
