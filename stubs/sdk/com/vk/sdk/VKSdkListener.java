/*
 * Stand-in for the VK Android SDK class com.vk.sdk.VKSdkListener: what VKSdk tells the app about
 * sign-in. The stand-in VKSdk calls onReceiveNewToken after a sign-in and onAccessDenied when
 * there is no profile to sign in; the others are never called here but the app overrides them.
 */
package com.vk.sdk;

import com.vk.sdk.api.VKError;

public abstract class VKSdkListener {

	public void onAcceptUserToken(VKAccessToken token) {
	}

	public void onReceiveNewToken(VKAccessToken newToken) {
	}

	public abstract void onAccessDenied(VKError authorizationError);

	public abstract void onCaptchaError(VKError captchaError);

	public abstract void onTokenExpired(VKAccessToken expiredToken);
}
