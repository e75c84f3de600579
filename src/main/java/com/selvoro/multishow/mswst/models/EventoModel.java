/*
 * Holds the current event parsed from JSON and lets observers react when it changes. The
 * constructor and later refreshes both go through updateData, which overwrites the fields in place
 * and then calls the registered OnEventoChanged listeners, so screens can keep one instance and
 * re-render on callbacks. ProximoShowModel separately reads the first entry of an artist list for
 * the next show.
 */
package com.selvoro.multishow.mswst.models;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <pre>
 * {
 * 	id: 1,
 * 	nome: "Multishow ao vivo",
 * 	banner: "...",
 * 	tipo: "show",
 * 	ao_vivo: true,
 * 	artista_ao_vivo: { },
 * 	dia: { dia aberto }
 * }
 * </pre>
 *
 */
public class EventoModel extends BaseJsonModel {

	public int id;
	public String nome;
	public String banner;
	public String tipo;
	public Boolean ao_vivo;
	public ArtistaModel artistaAoVivo;
	public DiaModel dia;

    /**
     * Defaults to false and changes only when a payload carries transmissao_ativa.
     */
    public Boolean transmissaoAtiva = false;
    public String transmissaoId;
    public int apresentacao_id;

	public static final String TIPO_SHOW 		= "show";
	public static final String TIPO_FESTIVAL 	= "festival";

	public final static String TAG = "ArtistaModel";

    private ArrayList<OnEventoChanged> onChangedListeners = new ArrayList<EventoModel.OnEventoChanged>();

	public EventoModel(JSONObject jsonObject) {
		super(jsonObject);
        updateData(jsonObject);

	}

    public void updateData(JSONObject jsonObject) {
        try {

			this.id 					= jsonObject.getInt("id");
			this.nome 					= jsonObject.getString("nome");
			this.banner 				= jsonObject.getString("banner");
			this.tipo 					= jsonObject.getString("tipo");
			this.ao_vivo 				= jsonObject.getBoolean("ao_vivo");
			// dia is rebuilt on each update, so references held to the previous DiaModel no longer
			// reflect new data.
			this.dia 					= new DiaModel(jsonObject.getJSONObject("dia"));

			// artistaAoVivo and apresentacao_id are replaced only when live and the key is
			// present; otherwise they keep values from an earlier update. The key holds a
			// performance object whose artista member is the artist and whose id is the
			// performance id.
			if (ao_vivo && jsonObject.has("artista_ao_vivo")) {
				this.artistaAoVivo 	= new ArtistaModel(jsonObject.getJSONObject("artista_ao_vivo").getJSONObject("artista"));
                this.apresentacao_id = jsonObject.getJSONObject("artista_ao_vivo").getInt("id");
			}

            if (jsonObject.has("transmissao_ativa")) {
                transmissaoAtiva 		= jsonObject.getBoolean("transmissao_ativa");
            }
            if (jsonObject.has("transmissao_id")) {
                transmissaoId 			= jsonObject.getString("transmissao_id");
            }
        	
            // Listeners run only after a full parse; a JSONException skips the callback, leaving
            // fields partly updated with no notification.
            fireOnEventoChanged();

		} catch (JSONException e) {
			Log.e(TAG, "Falha ao parsear o json.");
			e.printStackTrace();
		}
    }

    /**
     * Listeners live as long as this model unless removed.
     */
    public void addOnEventoChanged(OnEventoChanged listener) {
        onChangedListeners.add(listener);
    }

    public void removeOnEventoChanged(OnEventoChanged listener) {
        onChangedListeners.remove(listener);
    }
    
    /**
     * Calls listeners in registration order on the caller's thread; a listener added twice is
     * called once per entry.
     */
    public void fireOnEventoChanged() {
    	for (OnEventoChanged listener : onChangedListeners) {
    		listener.onChanged();
    	}
    }
    
    public static interface OnEventoChanged {
        public void onChanged();
    }

    /**
     *{
     * artistas: [ { nome: "nome de artista", data_proximo: "..." } ]
     *}
     *
     */
    public static class ProximoShowModel extends BaseJsonModel {

        public String nomeArtista;
        public String data;
        
        public ProximoShowModel(JSONObject jsonObject) {
            super(jsonObject);
            
            try {
                // Only the first artist in artistas is used; an empty array throws and leaves both
                // fields null.
                JSONObject artista      = jsonObject.getJSONArray("artistas").getJSONObject(0);

                this.nomeArtista 		= artista.getString("nome");
                this.data 				= artista.getString("data_proximo");
                
            } catch (JSONException e) {
                Log.e(TAG, "Falha ao parsear o json do proximo show.");
                e.printStackTrace();
            }
        }
    }
}
