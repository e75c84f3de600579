/*
 * Fragment counterpart of BaseActivity. onCreate takes the hosting BaseActivity, reads the shared
 * user, event, next show and cache from MswApp, and creates its own HttpTask and DialogManager.
 * safeHandleData posts assertDataLoaded, which polls that task every 500 ms while the fragment is
 * attached. It runs the stored layout Callable once the task stops, or after too many polls shows
 * the connection-failure dialog and finishes the host activity.
 */
package com.selvoro.multishow.mswst.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.selvoro.multishow.mswst.R;
import com.selvoro.multishow.mswst.app.MswApp;
import com.selvoro.multishow.mswst.models.EventoModel;
import com.selvoro.multishow.mswst.models.UsuarioModel;
import com.selvoro.multishow.mswst.utils.DialogManager;
import com.selvoro.multishow.mswst.utils.FileCache;
import com.selvoro.multishow.mswst.utils.HttpTask;
import com.selvoro.multishow.mswst.utils.ImageLoader;

import java.util.concurrent.Callable;

public abstract class BaseFragment extends Fragment {
	protected BaseActivity _activity;
	protected MswApp _app;
	public UsuarioModel usuario;
	protected EventoModel evento;
	protected EventoModel.ProximoShowModel proximoShow;
	protected FileCache cache;
	protected ImageLoader imageLoader;

	HttpTask task;
	DialogManager dialogManager;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The host must be a BaseActivity, otherwise this cast throws.
		_activity = (BaseActivity) getActivity();

		_app = ((MswApp) _activity.getApplicationContext());
		usuario = _app.getUsuario();
		evento = _app.getEvento();
		proximoShow = _app.getProximoShow();
		cache =_app.getCache();

		task = new HttpTask();
		dialogManager = new DialogManager(_activity);
		
		// Shares the host's ImageLoader when it is set, and otherwise falls back to a new loader
		// bound to the activity.
		if( _activity.imageLoader == null ){
			imageLoader = new ImageLoader(_activity);
		}
		else{
			imageLoader = _activity.imageLoader;
		}
	}
		  
	protected abstract void getData();
	
	protected void safeHandleData( Callable layoutBuilder ){
		_layoutBuilder = layoutBuilder;
		layoutHandler.post( assertDataLoaded );		
	}

	protected Handler layoutHandler = new Handler();
	protected int layoutRetries = 0;

	private Callable _layoutBuilder;
	protected Runnable assertDataLoaded = new Runnable(){
		public void run(){
			// A detached fragment has no screen to build nor activity to finish, so the checks stop.
			if( !isAdded() ){
				return;
			}
			if( task.isRunning() ){
				// Allows up to 41 delayed retries, about 20.5 s, which is twice the activity's
				// wait, before the failure dialog.
				if( layoutRetries <= 40 ){
					layoutRetries++;
					layoutHandler.postDelayed( this, 500 );
				}
				else{
					Log.d("BaseFragment", "assertDataLoaded - dados não carregados");
					dialogManager.showAlertDialog(
						getActivity(), 
						getString(R.string.falha_conexao),
						getString(R.string.tente_novamente), 
						new DialogInterface.OnClickListener(){
				            public void onClick( DialogInterface dialog, int which ) {
				            	dialogManager.dismissAlertDialog();
				            	getActivity().finish();
				            }
				        });
				}
			}
			else{
				// Success resets the counter so a later safeHandleData starts a fresh wait;
				// builder exceptions are logged, not rethrown.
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

	
}
