package org.brickred.socialauth.android;

/**
 * Part of the stand-in for the socialauth-android sign-in service (see SocialAuthAdapter).
 */
public class SocialAuthError extends Exception {
	public SocialAuthError(String message) {
		super(message);
	}
}
