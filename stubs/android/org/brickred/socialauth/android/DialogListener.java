package org.brickred.socialauth.android;

import android.os.Bundle;

/**
 * Part of the stand-in for the socialauth-android sign-in service (see SocialAuthAdapter).
 */
public interface DialogListener {
	void onComplete(Bundle values);

	void onError(SocialAuthError error);

	void onCancel();

	void onBack();
}
