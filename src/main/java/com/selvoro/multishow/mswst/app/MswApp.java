/*
 * Keeps process-wide state: onCreate starts TestFlight and builds the user, file-cache and
 * timeline models once, while the current event and next show stay null until a caller sets them.
 * Screens share these single instances through the getters and setters.
 */
package com.selvoro.multishow.mswst.app;

import android.app.Application;

import com.selvoro.multishow.mswst.models.EventoModel;
import com.selvoro.multishow.mswst.models.TimelineModel;
import com.selvoro.multishow.mswst.models.UsuarioModel;
import com.selvoro.multishow.mswst.utils.FileCache;
import com.testflightapp.lib.TestFlight;

public class MswApp extends Application {
	
	private static final String TESTFLIGHT_APP_TOKEN = "YOUR_TESTFLIGHT_APP_TOKEN";

	private UsuarioModel _usuario;
	private EventoModel _evento;
	private EventoModel.ProximoShowModel _proximoShow;
	private FileCache _cache;
	private TimelineModel _timeline;
	
	@Override
	public void onCreate() {
		super.onCreate();
		TestFlight.takeOff(this, TESTFLIGHT_APP_TOKEN);

		_usuario 	= new UsuarioModel(getApplicationContext());
		_cache		= new FileCache(getApplicationContext());
		// TimelineModel gets this application, not a Context, because its getPosts reaches the
		// cache through getCache(), so _cache is built first.
		_timeline	= new TimelineModel(this);
	}
	
	public UsuarioModel getUsuario() {
		return _usuario;
	}
	
	public void setEvento(EventoModel evento) {
		_evento = evento;
	}
	
	public EventoModel getEvento() {
		return _evento;
	}
	
	public FileCache getCache() {
		return _cache;
	}
	
	public TimelineModel getTimeline() {
		return _timeline;
	}
	
	public EventoModel.ProximoShowModel getProximoShow() {
		return _proximoShow;
	}
	
	public void setProximoShow(EventoModel.ProximoShowModel proximo) {
		_proximoShow = proximo;
	}
	
}
