/*
 * Parses one stage with its id, name, principal flag and the list of performances, each built by
 * ApresentacaoModel.
 */
package com.selvoro.multishow.mswst.models;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <pre>
 * {
 *	id: 2,
 *	nome: "Palco B",
 *	principal: false,
 *	apresentacoes: [ { } ]
 * }
 * </pre>
 *
 */
public class PalcoModel extends BaseJsonModel {

	public int id;
	public String nome;
	public Boolean principal;

	public ArrayList<ApresentacaoModel> apresentacoes = new ArrayList<ApresentacaoModel>();

	public final static String TAG = "ArtistaModel";

	public PalcoModel(JSONObject jsonObject) {
		super(jsonObject);

		try {

			this.id = jsonObject.getInt("id");
			this.nome 			= jsonObject.getString("nome");
			this.principal 		= jsonObject.getBoolean("principal");
			
			// apresentacoes
			JSONArray apresentacoesArray = jsonObject.getJSONArray("apresentacoes");
			// Performances keep the JSON array order. A missing key or non-object entry ends
			// parsing with only a log entry; items already added stay, and the list is never null.
			for (int i = 0; i < apresentacoesArray.length(); i++) {
				this.apresentacoes.add(new ApresentacaoModel(apresentacoesArray.getJSONObject(i)));
			}

		} catch (JSONException e) {
			Log.e(TAG, "Falha ao parsear o json.");
			e.printStackTrace();
		}
	}
}
