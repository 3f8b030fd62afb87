/*
 * STAND-IN for the device-level SIP voice engine (registration, signalling, audio) that
 * com.normetix.service.SipService drives. The real engine is a native library that is not rebuilt
 * here. This stand-in keeps call sessions in memory: a placed call from a registered account is
 * connected at once, can be listed, sent DTMF digits (logged) and hung up. It reports state changes
 * to its listener (SipService), which opens the in-call screen.
 */
package com.normetix.engine;

import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class SipEngine {

	private static final String TAG = "SipEngine";

	/** Call states, as the service reports them. */
	public static final int STATE_NULL = 0;
	public static final int STATE_CONFIRMED = 5;
	public static final int STATE_DISCONNECTED = 6;

	/** Codecs the engine can use, as "name/clock rate/channels". */
	public static final String[] SUPPORTED_CODECS = { "SILK/8000/1", "SILK/12000/1", "SILK/16000/1",
			"SILK/24000/1", "G729/8000/1", "PCMU/8000/1", "PCMA/8000/1", "G722/16000/1", "iLBC/8000/1",
			"speex/8000/1", "speex/16000/1", "speex/32000/1", "GSM/8000/1" };

	/** One call session. */
	public static final class Call {
		public final int id;
		public final String localUri;
		public final String remoteUri;
		public final String codec;
		public final long startTime;
		public int state;
		public int lastStatusCode;
		/** Every DTMF digit sent in this call, in order. */
		public final StringBuilder dtmfLog = new StringBuilder();

		Call(int id, String localUri, String remoteUri, String codec, long startTime) {
			this.id = id;
			this.localUri = localUri;
			this.remoteUri = remoteUri;
			this.codec = codec;
			this.startTime = startTime;
		}
	}

	/** Told of every call state change. */
	public interface Listener {
		void onCallState(Call call);
	}

	private static SipEngine instance;

	public static synchronized SipEngine getInstance() {
		if (instance == null) {
			instance = new SipEngine();
		}
		return instance;
	}

	private final Map<Integer, Call> calls = new LinkedHashMap<Integer, Call>();
	private final Map<String, Integer> codecPriorities = new LinkedHashMap<String, Integer>();
	private int nextCallId = 1;
	private Listener listener;

	private SipEngine() {
	}

	public synchronized void setListener(Listener listener) {
		this.listener = listener;
	}

	/**
	 * A priority of 0 disables the codec; the enabled one with the highest priority is used.
	 */
	public synchronized void setCodecPriority(String codec, int priority) {
		codecPriorities.put(codec, priority);
	}

	/**
	 * Places a call from localUri (the account, e.g. "name&lt;sip:user@domain&gt;") to remoteUri.
	 * Calls that ended before are dropped. An account without a user part cannot register, so
	 * nothing is placed then.
	 *
	 * @return the call id, or -1
	 */
	public int makeCall(String localUri, String remoteUri) {
		Call call;
		Listener l;
		synchronized (this) {
			if (localUri == null || !localUri.matches(".*sips?:[^@>]+@.*")) {
				Log.w(TAG, "not registered, call refused: " + localUri);
				return -1;
			}
			for (Call c : new ArrayList<Call>(calls.values())) {
				if (c.state == STATE_DISCONNECTED) {
					calls.remove(c.id);
				}
			}
			call = new Call(nextCallId++, localUri, remoteUri, chooseCodec(), System.currentTimeMillis());
			call.state = STATE_CONFIRMED;
			calls.put(call.id, call);
			l = listener;
		}
		Log.i(TAG, "call " + call.id + " " + localUri + " -> " + remoteUri + " connected, codec " + call.codec);
		if (l != null) {
			l.onCallState(call);
		}
		return call.id;
	}

	public synchronized List<Call> getCalls() {
		return new ArrayList<Call>(calls.values());
	}

	/**
	 * @return the call, or null
	 */
	public synchronized Call getCall(int callId) {
		return calls.get(callId);
	}

	/**
	 * @return false when the call is unknown or already ended
	 */
	public boolean hangup(int callId, int statusCode) {
		Call call;
		Listener l;
		synchronized (this) {
			call = calls.get(callId);
			if (call == null || call.state == STATE_DISCONNECTED) {
				return false;
			}
			call.state = STATE_DISCONNECTED;
			call.lastStatusCode = statusCode == 0 ? 200 : statusCode;
			l = listener;
		}
		Log.i(TAG, "call " + callId + " hung up (" + call.lastStatusCode + "), "
				+ (System.currentTimeMillis() - call.startTime) + " ms");
		if (l != null) {
			l.onCallState(call);
		}
		return true;
	}

	/**
	 * @return false when the call is not in progress or the digits are not DTMF
	 */
	public synchronized boolean sendDtmf(int callId, String digits) {
		Call call = calls.get(callId);
		if (call == null || call.state != STATE_CONFIRMED || digits == null || !digits.matches("[0-9*#A-D]+")) {
			Log.w(TAG, "DTMF refused in call " + callId + ": " + digits);
			return false;
		}
		call.dtmfLog.append(digits);
		Log.i(TAG, "call " + callId + " DTMF " + digits);
		return true;
	}

	private String chooseCodec() {
		String best = null;
		int bestPriority = 0;
		for (Map.Entry<String, Integer> e : codecPriorities.entrySet()) {
			if (e.getValue() > bestPriority) {
				best = e.getKey();
				bestPriority = e.getValue();
			}
		}
		return best == null ? SUPPORTED_CODECS[0] : best;
	}
}
