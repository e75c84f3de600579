/*
 * Turns an artist JSON object into public fields and lists, building Foto and Video entries from
 * nested objects, with Disco available for album objects. Parsing runs top to bottom inside one
 * try, so a missing required key or a wrong type stops it there: earlier fields stay set, later
 * ones keep null or 0, the lists keep what was added so far, and the error is only logged.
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
 *	artista_id: 5,
 *	nome: "Charlie Brown",
 *	avatar: "...",
 *	bg: "...",
 *	quantos_discos: 0,
 *	tags: [ ]
 *	bio: "",
 *	bio_reduzida: "",
 *	fotos: [ { } ],
 *	videos: [ { } ],
 *	trivias: [ ]
 * }
 *</pre>
 */
public class ArtistaModel extends BaseJsonModel {

	public int id;
	public String nome;
	public String thumb;
	public String imgTopo;
	public String bg;

	public int quantidadeDiscos;

	/**
	 * Lists are created at declaration, so callers can iterate them even when parsing fails before
	 * they are filled.
	 */
	public ArrayList<String> tags = new ArrayList<String>();

	public String bio;
	public String bioReduzida;
	public ArrayList<Foto> fotos = new ArrayList<Foto>();
	public ArrayList<Video> videos = new ArrayList<Video>();
	public ArrayList<String> trivias = new ArrayList<String>();

	public final static String TAG = "ArtistaModel";

	public ArtistaModel(JSONObject jsonObject) {
		super(jsonObject);

		try {
			this.id					= jsonObject.getInt("artista_id");
			this.nome				= jsonObject.getString("nome");
			this.thumb				= jsonObject.getString("avatar");
			this.bg					= jsonObject.getString("bg");
			this.quantidadeDiscos	= jsonObject.getInt("quantos_discos");

			// tags
			JSONArray tagsArray = jsonObject.getJSONArray("tags");
			// tags and trivias are required, and a missing array ends parsing, whereas bio,
			// bio_reduzida, topo, fotos and videos are read only when present.
			for (int i = 0; i < tagsArray.length(); i++) {
				this.tags.add(tagsArray.getString(i));
			}

			if (jsonObject.has("bio")) {
				this.bio 			= jsonObject.getString("bio");
			}
			if (jsonObject.has("bio_reduzida")) {
				this.bioReduzida 	= jsonObject.getString("bio_reduzida");
			}
			// The key topo fills imgTopo, which stays null when the key is absent.
			if (jsonObject.has("topo")) {
				this.imgTopo		= jsonObject.getString("topo");
			}

			// fotos
			if (jsonObject.has("fotos")) {
				JSONArray fotosArray = jsonObject.getJSONArray("fotos");
				for (int i = 0; i < fotosArray.length(); i++) {
					// Foto and Video are inner (non-static) classes tied to this ArtistaModel
					// instance; their constructors throw JSONException to the outer catch, which
					// stops the loop with earlier items kept.
					this.fotos.add(new Foto(fotosArray.getJSONObject(i)));
				}
			}

			// videos
			if (jsonObject.has("videos")) {
				JSONArray videosArray = jsonObject.getJSONArray("videos");
				for (int i = 0; i < videosArray.length(); i++) {
					this.videos.add(new Video(videosArray.getJSONObject(i)));
				}
			}

			// trivias
			JSONArray triviasArray = jsonObject.getJSONArray("trivias");
			for (int i = 0; i < triviasArray.length(); i++) {
				this.trivias.add(triviasArray.getString(i));
			}

		} catch (JSONException e) {
			Log.e(TAG, "Falha ao parsear o json.");
			e.printStackTrace();
		}
	}

	/**
	 *{
	 * titulo_disco: "Charlie Brown vive at√© demais",
	 * thumb_disco: "...",
	 * gravadora: "Som Livre",
	 * ano_disco: "2013"
	 * capa_disco: "..."
	 * }
	 *
	 */
	public static class Disco extends BaseJsonModel {

		public String titulo;
		public String thumb;
		public String gravadora;
		public String ano;
		public String capa;

		/**
		 * Unlike the outer constructor, Disco does not catch: any missing key throws to the
		 * caller, and ano stays a string such as "2013".
		 */
		public Disco(JSONObject jsonObject) throws JSONException {
			super(jsonObject);

			this.titulo 	= jsonObject.getString("titulo_disco");
			this.thumb 		= jsonObject.getString("thumb_disco");
			this.gravadora	= jsonObject.getString("gravadora");
			this.ano 		= jsonObject.getString("ano_disco");
			this.capa 		= jsonObject.getString("capa_disco");
		}
	}

	/**
	 *{
	 * id: 6,
	 * artista_id: 5,
	 * foto: "...",
	 * thumb: "...",
	 * legenda: "eu adoro memes de gatinhos"
	 * }
	 *
	 */
	public class Foto extends BaseJsonModel {

		public String artistaId;
		public String url;
		public String thumb;
		public String legenda;

		public Foto(JSONObject jsonObject) throws JSONException {
			super(jsonObject);

			// Read with getString, so a numeric artista_id such as 5 becomes "5", unlike Video,
			// which reads it as an int.
			this.artistaId 	= jsonObject.getString("artista_id");
			this.url 		= jsonObject.getString("foto");
			this.thumb 		= jsonObject.getString("thumb");
			this.legenda 	= jsonObject.getString("legenda");
		}
	}

	/**
	 *{
	 * artista_id: 5,
	 * url_video: "filepackage://video.mp4",
	 * thumb_video: "..."
	 * }
	 *
	 */
	public class Video extends BaseJsonModel {

		public int artistaId;
		public String url;
		public String thumb;

		public Video(JSONObject jsonObject) throws JSONException {
			super(jsonObject);

			// getInt accepts a number or a numeric string and throws on anything else.
			this.artistaId 	= jsonObject.getInt("artista_id");
			this.url 		= jsonObject.getString("url_video");
			this.thumb 		= jsonObject.getString("thumb_video");
		}
	}
}
