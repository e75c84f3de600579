/*
 * Base for the app's screens. onCreate copies the shared user, event, next show, cache and package
 * name from the MswApp application object, with a saved event or an "evento" intent extra taking
 * precedence. Subclasses pass a layout Callable to safeHandleData, which posts assertDataLoaded on
 * the main-thread handler. That runnable polls the activity's HttpTask every 500 ms and calls the
 * Callable once the task stops, or shows a connection-failure dialog that finishes the activity.
 * Analytics follow onStart and onStop, and the dialog is dismissed on pause and destroy.
 */
package com.selvoro.multishow.mswst.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.selvoro.multishow.mswst.R;
import com.selvoro.multishow.mswst.app.MswApp;
import com.selvoro.multishow.mswst.models.EventoModel;
import com.selvoro.multishow.mswst.models.UsuarioModel;
import com.selvoro.multishow.mswst.utils.DialogManager;
import com.selvoro.multishow.mswst.utils.FileCache;
import com.selvoro.multishow.mswst.utils.HttpTask;
import com.selvoro.multishow.mswst.utils.ImageLoader;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.concurrent.Callable;

public abstract class BaseActivity extends FragmentActivity {
	public UsuarioModel usuario;
	protected EventoModel evento;
	protected EventoModel.ProximoShowModel proximoShow;
	protected FileCache cache;
	protected MswApp _app;
	protected ImageLoader imageLoader;
	protected String package_name;

	HttpTask task = new HttpTask();
	DialogManager dialogManager = new DialogManager(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_app = ((MswApp) getApplicationContext());
		usuario = _app.getUsuario();
		cache =_app.getCache();
		package_name = _app.getPackageName();
		
		// On recreation the event comes from the bundle and is pushed back into the app;
		// proximoShow is taken from the app only on a fresh start.
		if (savedInstanceState == null) {
			evento = _app.getEvento();
			proximoShow = _app.getProximoShow();
		} else {
			evento = (EventoModel) savedInstanceState.getParcelable("evento");
			_app.setEvento(evento);
		}

		imageLoader = new ImageLoader(_app);

		// An "evento" extra overrides both sources above but is not copied into the app.
		Bundle args = getIntent().getExtras();
		if (args != null && args.containsKey("evento")) {
			evento = (EventoModel) args.getParcelable("evento");
		}

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (evento != null) {
			outState.putParcelable("evento", evento);
		}

		super.onSaveInstanceState(outState);
	}

	protected abstract void getData();


	/**
	 * There is one builder slot, so a second call replaces the first and any pending run calls the
	 * newest builder.
	 */
	protected void safeHandleData(Callable layoutBuilder) {
		_layoutBuilder = layoutBuilder;
		layoutHandler.post(assertDataLoaded);
	}

	protected Handler layoutHandler = new Handler();
	protected int layoutRetries = 0;

	private Callable _layoutBuilder;
	private Runnable assertDataLoaded = new Runnable() {
		public void run() {
			if (task.isRunning()) {
				Log.d("BaseActivity", "task rodando.");
				// Up to 21 delayed retries are posted, so the failure dialog appears about 10.5 s
				// after the first check if the task keeps running.
				if (layoutRetries <= 20) {
					layoutRetries++;
					layoutHandler.postDelayed(this, 500);
				} else {
					Log.d("BaseActivity", "assertDataLoaded - dados não carregados");
					dialogManager.showAlertDialog(
							BaseActivity.this, 
							getString(R.string.falha_conexao),
							getString(R.string.tente_novamente), 
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialogManager.dismissAlertDialog();
									finish();
								}
							});
				}
			} else {
				layoutRetries = 0;
				try {
					_layoutBuilder.call();
				} catch (Exception e) {
					e.printStackTrace();
					Log.d("BaseActivity", "Erro ao chamar o _layoutBuilder.");
				}
			}
		}
	};

	/**
	 * GA
	 */
	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}
 
	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		dialogManager.dismissAlertDialog();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		dialogManager.dismissAlertDialog();
	}

}
