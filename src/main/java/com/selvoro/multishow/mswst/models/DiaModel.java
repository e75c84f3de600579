/*
 * Parses one festival day: its highlight block through DestaqueModel, text fields, an optional
 * start time, the date and the list of stages built by PalcoModel. JSON and date errors are both
 * caught and logged, so a partly filled object is still returned. The index field is not set here
 * and stays 0 unless a caller assigns it.
 */
package com.selvoro.multishow.mswst.models;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <pre>
 * {
 *	id: 1,
 *	destaque: { artista em destaque },
 *	dia_semana: "Quinta-Feira",
 *	descricao: "Dia vai pegar fogo!!",
 *	imagem_topo: "...",
 *	hora_dia: "15:00",
 *	data_dia: "2013-08-12",
 *	palcos: [ { } ]
 * }
 * </pre>
 *
 */
public class DiaModel extends BaseJsonModel {

	public int id;
	public DestaqueModel destaque;
	public String diaSemana;
	public String descricao;
	public String imagemTopo;
	public String hora;
	public Date data;
	public int index;

	public ArrayList<PalcoModel> palcos = new ArrayList<PalcoModel>();

	public final static String TAG = "ArtistaModel";

	public DiaModel(JSONObject jsonObject) {
		super(jsonObject);

		try {

			this.id = jsonObject.getInt("id");
			this.destaque 		= new DestaqueModel(jsonObject.getJSONObject("destaque"));
			this.diaSemana 		= jsonObject.getString("dia_semana");
			this.descricao 		= jsonObject.getString("descricao");
			this.imagemTopo 	= jsonObject.getString("imagem_topo");
			this.hora 			= jsonObject.getString("hora_dia");

			// A blank value or the text "null" both become Java null, so callers need only a null
			// check.
			if (this.hora.isEmpty() || "null".equals(this.hora)) {
				this.hora = null;
			}

			// trabalhando com a data do evento
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			// Parsed with pattern yyyy-MM-dd in the device's default time zone, so "2013-08-12"
			// becomes local midnight of that day; a bad format raises ParseException and the
			// stages are not read.
			this.data 			= sdf.parse(jsonObject.getString("data_dia"));

			// palcos
			JSONArray palcosArray = jsonObject.getJSONArray("palcos");
			for (int i = 0; i < palcosArray.length(); i++) {
				this.palcos.add(new PalcoModel(palcosArray.getJSONObject(i)));
			}

		} catch (JSONException e) {
			Log.e(TAG, "Falha ao parsear o json.");
			e.printStackTrace();
		} catch (ParseException e) {
			Log.e(TAG, "Falha ao parsear a data do json.");
			e.printStackTrace();
		}
	}

	/**
	 *{
	 * chapeu: "Apresentacao Especial",
	 * titulo: "...",
	 * imagem: "...",
	 * festival_id: 1
	 *}
	 *
	 */
	public class DestaqueModel extends BaseJsonModel {

		public static final String TAG = "ArtistaModel_Destaque";

		public String imagem;
		public String chapeu;
		public String titulo;

		/**
		 * Reads the highlight's image, label and title; festival_id is not read.
		 */
		public DestaqueModel(JSONObject jsonObject) {
			super(jsonObject);

			try {

				this.imagem 	= jsonObject.getString("imagem");
				this.chapeu 	= jsonObject.getString("chapeu");
				this.titulo 	= jsonObject.getString("titulo");

			} catch (JSONException e) {
				Log.e(TAG, "Falha ao parsear o json.");
				e.printStackTrace();
			}
		}
	}

}
