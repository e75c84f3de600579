/*
 * Keeps feed posts in memory for three fixed tags, each starting as an empty array. setPosts
 * replaces a tag's array, and getPosts falls back to the application's FileCache whenever the
 * in-memory array is empty.
 */
package com.selvoro.multishow.mswst.models;

import android.util.Log;

import com.selvoro.multishow.mswst.app.MswApp;
import com.selvoro.multishow.mswst.utils.FileCache;

import java.io.File;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class TimelineModel {
	
	private HashMap<String, JSONArray> posts = new HashMap<String, JSONArray>();
	private static final String TAG = "TimelineModel";
	
	private static final String TAG_TODOS = "todos";
	private static final String TAG_AMIGOS = "amigos";
	private static final String TAG_MULTISHOW = "multishow";
	
	private static final String CACHE_NOME = "feed_%s.tmp";
	
	private MswApp app = null;

	private String[] tags = { TAG_TODOS, TAG_AMIGOS, TAG_MULTISHOW };
	
	public TimelineModel(MswApp _app) {
		app = _app;
		for (String tag : tags) {
			posts.put(tag, new JSONArray());				
		}
	}
	
	public void setPosts(String tag, JSONArray _posts) {
		posts.put(tag, _posts);
	}
	
	public JSONArray getPosts(String tag) {
		// tenta recuperar do cache se o array estiver vazio
		if (posts.get(tag).length() == 0) {
			// Example: tag amigos reads feed_amigos.tmp. Invalid JSON text is logged and the empty
			// array is returned, and an empty array triggers another read on the next call.
			File cache = app.getCache().getFile(String.format(CACHE_NOME, tag));
			try {
				posts.put(tag, new JSONArray(FileCache.read(cache)));
			} catch (JSONException e) {
				Log.e(TAG, "Erro ao parsear posts do cache.");
				e.printStackTrace();
			}
		}
		
		return posts.get(tag);
	}
	
}
