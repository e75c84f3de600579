/*
 * Parses one performance object from JSON into public fields, with the artist parsed by
 * ArtistaModel. A JSONException is logged and swallowed, so fields after the failing key keep
 * their defaults (0 or null) and the object is still built.
 */
package com.selvoro.multishow.mswst.models;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * {
 *  id: ?,
 *  index: ?,
 *  artista: {ArtistaModel},
 *  eh_ao_vivo: ?,
 *  hora_apresentacao: ?,
 *  hora_texto: ?,
 *  finalizada: ?
 * }
 *
 */
public class ApresentacaoModel extends BaseJsonModel {

	public ArtistaModel artista;
	public Boolean aoVivo;
	public String hora;
	public Boolean finalizada;

	public int id;
	public int index;
	public String horaTexto;

	public final static String TAG = "ArtistaModel";

	public ApresentacaoModel(JSONObject jsonObject) {
		super(jsonObject);

		try {
			this.id 				= jsonObject.getInt("id");
			this.index 				= jsonObject.getInt("index");
			this.artista 			= new ArtistaModel(jsonObject.getJSONObject("artista"));
			this.aoVivo 			= jsonObject.getBoolean("eh_ao_vivo");
			this.hora 				= jsonObject.getString("hora_apresentacao");
			this.finalizada 		= jsonObject.getBoolean("finalizada");

			// hora_texto is optional; without it the display text falls back to the raw
			// hora_apresentacao string.
			if (jsonObject.has("hora_texto")) {
				horaTexto = jsonObject.getString("hora_texto"); 
			} else {
				horaTexto = hora;
			}

		} catch (JSONException e) {
			Log.e(TAG, "Falha ao parsear o json.");
			e.printStackTrace();
		}
	}
}
