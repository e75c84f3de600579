package com.selvoro.multishow.mswst;

import android.provider.Settings;

import com.selvoro.multishow.mswst.app.MswApp;

/**
 * O app num aparelho que, como um de verdade, tem ANDROID_ID; o Robolectric não dá nenhum.
 */
public class MswAppDeTeste extends MswApp {
	@Override
	public void onCreate() {
		// Set before super.onCreate, so the app's own startup already finds an ANDROID_ID.
		Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "aparelho-de-teste");
		super.onCreate();
	}
}
