package org.brickred.socialauth.android;

/**
 * Part of the stand-in for the socialauth-android sign-in service (see SocialAuthAdapter).
 */
public interface SocialAuthListener<T> {
	void onExecute(String provider, T t);

	void onError(SocialAuthError e);
}
