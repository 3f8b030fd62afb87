/*
 * Stand-in for the VK Android SDK class com.vk.sdk.api.VKError: the error VKSdk gives
 * onAccessDenied (VK_CANCELED, no profile to sign in) and VKRequest gives onError (VK_API_ERROR,
 * a request the stand-in cannot answer). The app only logs that it came.
 */
package com.vk.sdk.api;

public class VKError {

	public static final int VK_API_ERROR = -101;
	public static final int VK_CANCELED = -102;

	public final int errorCode;
	public final String errorMessage;

	public VKError(int errorCode) {
		this(errorCode, null);
	}

	VKError(int errorCode, String errorMessage) {
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}

	@Override
	public String toString() {
		return "VKError " + errorCode + (errorMessage == null ? "" : ": " + errorMessage);
	}
}
