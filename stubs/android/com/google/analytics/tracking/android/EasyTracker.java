package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for the Google Analytics v3 EasyTracker, which no registry serves: it records nothing.
 */
public class EasyTracker {
	private static final EasyTracker instancia = new EasyTracker();

	public static EasyTracker getInstance(Context context) {
		return instancia;
	}

	public void activityStart(Activity activity) {
	}

	public void activityStop(Activity activity) {
	}
}
