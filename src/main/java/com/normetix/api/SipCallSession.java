package com.normetix.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A snapshot of one call as the SIP service reports it.
 */
public class SipCallSession implements Parcelable {

	/** No call. */
	public static final int STATE_NONE = 0;
	/** Connected: the call is in progress. */
	public static final int STATE_IN_CALL = 5;
	/** Hung up. */
	public static final int STATE_DISCONNECTED = 6;

	private final int callId;
	private final int callState;
	private final String remoteContact;
	private final long connectStart;

	/**
	 * @param remoteContact the called party as a SIP contact, e.g. &lt;sip:number@domain&gt;
	 * @param connectStart wall-clock time (ms) the call was connected
	 */
	public SipCallSession(int callId, int callState, String remoteContact, long connectStart) {
		this.callId = callId;
		this.callState = callState;
		this.remoteContact = remoteContact;
		this.connectStart = connectStart;
	}

	public int getCallId() {
		return callId;
	}

	/**
	 * STATE_NONE, STATE_IN_CALL or STATE_DISCONNECTED.
	 */
	public int getCallState() {
		return callState;
	}

	public String getRemoteContact() {
		return remoteContact;
	}

	public long getConnectStart() {
		return connectStart;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(callId);
		dest.writeInt(callState);
		dest.writeString(remoteContact);
		dest.writeLong(connectStart);
	}

	public static final Parcelable.Creator<SipCallSession> CREATOR = new Parcelable.Creator<SipCallSession>() {
		@Override
		public SipCallSession createFromParcel(Parcel in) {
			return new SipCallSession(in.readInt(), in.readInt(), in.readString(), in.readLong());
		}

		@Override
		public SipCallSession[] newArray(int size) {
			return new SipCallSession[size];
		}
	};
}
