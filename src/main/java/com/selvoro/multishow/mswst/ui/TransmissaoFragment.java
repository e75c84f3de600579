/*
 * Shows a web page for the current event in a WebView, with a progress dialog until it has loaded.
 * onCreate picks what the top button does based on the hosting activity and builds the toast.
 * onResume finds the WebView, configures it, loads the page and keeps the screen on. onPause and
 * onDestroy blank the page, cancel the toast and any pending clearDialog, and let the screen sleep
 * again. clearDialog runs one second after a page finishes while resumed; it dismisses the dialog
 * and shows the toast.
 */
package com.selvoro.multishow.mswst.ui;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.selvoro.multishow.mswst.R;

public class TransmissaoFragment extends BaseFragment {
	public static final String TAG = "TransmissaoFragment";
	private WebView transmissaoView;
	private View rootView;
	private BaseActivity _activity;
	private boolean onDrawer;
	private Toast toast;
	/**
	 * Never reset, so the toast appears at most once per fragment instance, even across several
	 * resumes.
	 */
	private Boolean toastShowed = false;

	protected Runnable clearDialog = new Runnable() {
		@Override
		public void run() {
			dialogManager.dismissProgressDialog();
			if (!toastShowed) {
				toast.show();
				toastShowed = true;
			}
		}
	};

	private WebChromeClient chromeClient = new WebChromeClient();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		_activity = (BaseActivity) getActivity();
		// Only a MainActivity host gets the drawer behaviour: the button opens or closes its
		// drawer menu, while any other host is simply finished.
		if( _activity instanceof MainActivity )
			onDrawer = true;
		else
			onDrawer = false;

		toast = Toast.makeText(_activity, "Uma cortesia do Multishow Rock in Rio Web.", Toast.LENGTH_LONG);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_transmissao, container, false);
		return rootView;
	}

	/**
	 * Loading about:blank replaces the event page so nothing keeps playing or loading in the
	 * background while paused.
	 */
	public void onPause() {
		super.onPause();
		setKeepScreenOn(getActivity(), false);
		transmissaoView.loadUrl("about:blank");
		toast.cancel();
		// Drops a pending clearDialog so the toast cannot appear after the fragment has paused;
		// onPageFinished posts no new one until resume shows the dialog again.
		layoutHandler.removeCallbacks(clearDialog);
		dialogManager.dismissProgressDialog();
	}
	
	public void onDestroy() {
		super.onDestroy();
		setKeepScreenOn(getActivity(), false);
		transmissaoView.loadUrl("about:blank");
		toast.cancel();
		layoutHandler.removeCallbacks(clearDialog);
	}

	@Override
	public void onResume() {
		super.onResume();
		dialogManager.showProgressDialog("Carregando ...");
		setKeepScreenOn(getActivity(), true);
		
		// Looked up again on every resume, so transmissaoView holds no WebView before the first
		// resume.
		transmissaoView = (WebView) rootView.findViewById(R.id.wv_transmissao);
		rootView.findViewById( R.id.bt_voltar ).setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if( onDrawer ) {
					MainActivity ac = (MainActivity) _activity;
					if( ac.mDrawerLayout.isDrawerOpen( ac.drawerMenu ) )
						ac.mDrawerLayout.closeDrawer( ac.drawerMenu );
					else
						ac.mDrawerLayout.openDrawer( ac.drawerMenu );
				} else {
					_activity.finish();
				}
			}
		});

		transmissaoView.getSettings().setJavaScriptEnabled(true);
		transmissaoView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
		transmissaoView.getSettings().setPluginsEnabled(true);
		transmissaoView.getSettings().setSupportMultipleWindows(false);
		transmissaoView.getSettings().setSupportZoom(false);
		transmissaoView.setVerticalScrollBarEnabled(false);
		transmissaoView.setHorizontalScrollBarEnabled(false);

		transmissaoView.getSettings().setFixedFontFamily("file:///android_asset/fonts/CamMob.ttf");
		transmissaoView.setWebChromeClient(chromeClient);

		transmissaoView.getSettings().setPluginState(WebSettings.PluginState.ON);
		transmissaoView.setClickable(false);
		transmissaoView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// Waits one second after the page finishes before dismissing the progress dialog
				// and showing the toast; the blank page loaded on pause is skipped.
				if (isResumed()) layoutHandler.postDelayed(clearDialog, 1000);
			}
		});
		// The transmissao string is a format whose two arguments are the service base string and
		// the event id.
		transmissaoView.loadUrl(getString(R.string.transmissao, getString(R.string.service_base), evento.id));
		
		getView().setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					Log.d(TAG, "BACK");
				}
				// The back key is only logged; returning false leaves it unconsumed, so normal
				// back handling still runs.
				return false;
			}
		});
	}

	@Override
	protected void getData() {
	}

	/**
	 * The flag is set on the whole activity window, so it keeps the screen on for everything in
	 * that window until it is cleared.
	 */
	public void setKeepScreenOn(Activity activity, boolean keepScreenOn) {
		if (keepScreenOn) {
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		else {
			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}
}
