package com.normetix.api;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

/**
 * What the SIP service offers to the app's screens. The service runs in the app's process: its
 * binder is a Stub and asInterface casts it back.
 */
public interface ISipService {

	SipCallSession[] getCalls() throws RemoteException;

	/**
	 * @return the call, or null when the service knows no call with this id
	 */
	SipCallSession getCallInfo(int callId) throws RemoteException;

	/**
	 * Calls callee (a number or user part) from the stored account accountId and opens the in-call
	 * screen.
	 *
	 * @return the new call's id, or -1 when the call could not be placed
	 */
	int makeCall(String callee, int accountId) throws RemoteException;

	/**
	 * @param statusCode SIP status sent with the hang up; 0 lets the engine choose
	 */
	void hangup(int callId, int statusCode) throws RemoteException;

	/**
	 * Sends DTMF digits (0-9, *, #) in an ongoing call.
	 */
	void sendDtmf(int callId, String digits) throws RemoteException;

	/**
	 * Base of the service's binder.
	 */
	abstract class Stub extends Binder implements ISipService {

		public static ISipService asInterface(IBinder binder) {
			return binder instanceof ISipService ? (ISipService) binder : null;
		}
	}
}
