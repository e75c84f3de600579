/*
 * Keeps the signed-in user's Facebook and Twitter ids, names and tokens, along with the avatar,
 * the default network, the cached Twitter friend ids, and the sets of trivia and check-in ids, and
 * mirrors them in the app's default SharedPreferences. The constructor can reload this state from
 * preferences. saveProfile fills one network's fields from a SocialAuth Profile, stores everything
 * with persistUser and then posts it to the server through syncUserData. getId, getUsername and
 * getRedeDefaultId are derived from defaultAccount rather than from stored fields. Trivias and
 * check-ins are committed on their own, one write per add.
 */
package com.selvoro.multishow.mswst.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;
import android.provider.Settings.Secure;
import android.util.Log;

import com.selvoro.multishow.mswst.R;
import com.selvoro.multishow.mswst.utils.HttpTask;
import com.selvoro.multishow.mswst.utils.HttpTask.HttpTaskHandler;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.brickred.socialauth.Contact;
import org.brickred.socialauth.Profile;
import org.brickred.socialauth.android.SocialAuthAdapter.Provider;
import org.json.JSONObject;

public class UsuarioModel {
	/**
	 * Settings.Secure.ANDROID_ID, read once at construction and sent as android_id by
	 * syncUserData.
	 */
	public String deviceId;
	
	private Context _ctx;
	private String id;
	private String username;
	private int redeDefaultId;

	
	/**
	 * Set only after a logged-in user is restored, so later restores skip the reload; if nobody
	 * was logged in, each call reads preferences again.
	 */
	private Boolean _dataRestored = false;
	public String fb_id;
	public String fb_username;
	public String fb_token;
	public String tw_id;
	public String tw_username;
	public String tw_token;
	/**
	 * Ids of Twitter contacts, kept with the time they were set; validaTwFriends checks the pair.
	 */
	private Set<String> tw_friends = new HashSet<String>();
	private long tw_friends_timestamp = 0L;
	
	public Boolean logged = false;
	
	public String avatarUrl;
	public Provider defaultAccount;
	private Set<String> trivias = new HashSet<String>();
	private Set<String> checkins = new HashSet<String>();
	
	public final static String TAG = "UsuarioModel";
	public final static String KEY_FB_ID = "msw_fb_id";
	public final static String KEY_FB_USERNAME = "msw_fb_username";
	public final static String KEY_FB_TOKEN = "msw_fb_token";
	public final static String KEY_TW_ID = "msw_tw_id";
	public final static String KEY_TW_USERNAME = "msw_tw_username";
	public final static String KEY_TW_TOKEN = "msw_tw_token";
	public final static String KEY_TW_FRIENDS = "msw_tw_friends";
	public final static String KEY_TW_FRIENDS_TS = KEY_TW_FRIENDS+"_timestamp";
	public final static String KEY_AVATAR_URL = "msw_avatar_url";
	public final static String KEY_DEFAULT_ACCOUNT = "msw_defaultAccount";
	public final static String KEY_LOGGED = "msw_logged";
	public final static String KEY_TRIVIAS = "msw_trivias";
	public final static String KEY_CHECKINS = "msw_checkins";
	
	/**
	 * Milliseconds in 24 hours: 24 * 60 * 60 * 1000 = 86,400,000.
	 */
	public final static int FRIENDS_TIMEOUT = 86400000; // 1 dia
	

	public UsuarioModel(Context ctx) {
		this(ctx,true);
	}
	
	/**
	 * With restoreUser false every field keeps its default, so the model starts logged out
	 * whatever preferences hold.
	 */
	public UsuarioModel(Context ctx, Boolean restoreUser) {
		_ctx = ctx;
		deviceId = Secure.getString(_ctx.getContentResolver(), Secure.ANDROID_ID);
		if(restoreUser) {
			restoreUserFromDevice();
		}
	}

	public Set<String> getTwFriends() {
		return tw_friends;
	}
	/**
	 * Replaces the cached ids rather than merging them and stamps the current time; nothing is
	 * stored until persistUser runs.
	 */
	public void setTwFriends(List<Contact> friends) {
			tw_friends_timestamp = System.currentTimeMillis();
			tw_friends = new HashSet<String>();
			for (Contact c : friends) {
				tw_friends.add(c.getId());
			}
	}
	public long getTwFriendsTimestamp() {
		return tw_friends_timestamp;
	}
	
	/**
	 * True when no Twitter account is linked, or when the list is non-empty and at most a day old.
	 * Example: timestamp 1,000 and now 86,401,000 gives 1,000 + 86,400,000 >= now, so it is valid;
	 * one millisecond later it is stale. An empty list with Twitter linked is always stale.
	 */
	public Boolean validaTwFriends() {
		return (tw_id == null || 
				(tw_friends.size() > 0 && 
				tw_friends_timestamp + FRIENDS_TIMEOUT >= System.currentTimeMillis())
				);
	}
	
	/**
	 * Any defaultAccount other than FACEBOOK, null included, yields the Twitter id.
	 */
	public String getId() {
		return (defaultAccount == Provider.FACEBOOK ? fb_id : tw_id);
	}
	public void setId(String id) {
	}

	public String getUsername() {
		return (defaultAccount == Provider.FACEBOOK ? fb_username : tw_username);
	}
	public void setUsername(String username) {
	}

	/**
	 * 1 for Facebook and 0 otherwise, null included; sent as rede_primaria.
	 */
	public int getRedeDefaultId() {
		return defaultAccount == Provider.FACEBOOK ? 1 : 0;
	}
	public void setRedeDefaultId(int redeDefaultId) {
	}
	
	public Boolean isLogged() {
		return this.logged;
	}
	
	public void restoreUserFromDevice() {
		if(_dataRestored == false) {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(_ctx);
			// Identity fields are reloaded only when a true logged flag was stored.
			if(pref.contains(KEY_LOGGED) && pref.getBoolean(KEY_LOGGED, false) == true) {
				fb_id = pref.getString(KEY_FB_ID,null);
				fb_token = pref.getString(KEY_FB_TOKEN,null);
				fb_username = pref.getString(KEY_FB_USERNAME,null);
				tw_id = pref.getString(KEY_TW_ID,null);
				tw_token = pref.getString(KEY_TW_TOKEN,null);
				tw_username = pref.getString(KEY_TW_USERNAME,null);
				avatarUrl = pref.getString(KEY_AVATAR_URL,null);
				logged = pref.getBoolean(KEY_LOGGED,false);
				// A missing key, including one removed when persistUser wrote null, falls back to
				// Facebook; any other stored name maps to Twitter.
				String defaultProvider = pref.getString(KEY_DEFAULT_ACCOUNT, Provider.FACEBOOK.toString());
				if(defaultProvider.equals(Provider.FACEBOOK.toString())) {defaultAccount = Provider.FACEBOOK;}
				else {defaultAccount = Provider.TWITTER;}
				// The set returned by getStringSet must not be modified, so copies are kept.
				tw_friends = new HashSet<String>(pref.getStringSet(KEY_TW_FRIENDS, new HashSet<String>()));
				tw_friends_timestamp = pref.getLong(KEY_TW_FRIENDS_TS, 0);
				
				_dataRestored = true;			
			}
			// Trivias and check-ins are loaded whether or not a user is logged in.
			trivias = new HashSet<String>(pref.getStringSet(KEY_TRIVIAS, new HashSet<String>()));
			checkins = new HashSet<String>(pref.getStringSet(KEY_CHECKINS, new HashSet<String>()));
		}
	}
	
	// Salva dados do perfil
	public void saveProfile(Profile profileMap, String token) {
		// The provider id is matched against Provider.toString(); a profile from any other
		// provider changes no field but is still persisted and synced.
		if(profileMap.getProviderId().equals(Provider.FACEBOOK.toString())) {
			fb_id = profileMap.getValidatedId();
			fb_username = profileMap.getFullName();
			fb_token = token;
			logged = true;
			// Avatar and default account come from the first network connected; a later one leaves
			// them as they are.
			if(this.avatarUrl == null) {			
				this.avatarUrl = profileMap.getProfileImageURL();
			}
			if(this.defaultAccount==null) {
				defaultAccount = Provider.FACEBOOK;
			}


		} else if(profileMap.getProviderId().equals(Provider.TWITTER.toString())) {
			tw_id = profileMap.getValidatedId();
			tw_username = profileMap.getFullName();
			tw_token = token;
			logged = true;
			if(this.avatarUrl == null) {
				this.avatarUrl = profileMap.getProfileImageURL();		
			}
			if(this.defaultAccount==null) {
				defaultAccount = Provider.TWITTER;
			}
		}
		// The local save happens before the network call, so it does not depend on the sync
		// succeeding.
		persistUser();
		syncUserData();
	}
	
	// salva os dados do usuário
	public void persistUser() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(_ctx);
		Editor editor = pref.edit();
		editor.putString(KEY_FB_ID, fb_id);
		editor.putString(KEY_FB_TOKEN, fb_token);
		editor.putString(KEY_FB_USERNAME, fb_username);
		editor.putString(KEY_TW_ID, tw_id);
		editor.putString(KEY_TW_TOKEN, tw_token);
		editor.putString(KEY_TW_USERNAME, tw_username);
		editor.putString(KEY_AVATAR_URL, avatarUrl);
		editor.putBoolean(KEY_LOGGED, logged);
		// The friend cache is stored only here, so a list set through setTwFriends survives a
		// restart only after this runs.
		editor.putStringSet(KEY_TW_FRIENDS, tw_friends);
		editor.putLong(KEY_TW_FRIENDS_TS, tw_friends_timestamp);
		Log.d(TAG,"Logado: "+this.isLogged());
		String defAc = null;
		if(this.defaultAccount != null) {
			defAc = this.defaultAccount.toString();
		}
		// A null value removes the key, so a reset user restores with Facebook as the default.
		editor.putString(KEY_DEFAULT_ACCOUNT, defAc);
		// commit writes synchronously on the calling thread.
		editor.commit();
	}
	
	// Salva usuário no servidor
	public void syncUserData() {
		HttpTask syncTask = new HttpTask();

		// Both outcomes are ignored, so a failed sync is neither retried nor reported.
		syncTask.setTaskHandler(new HttpTaskHandler() {
			@Override
			public void taskSuccessful(JSONObject jsonResponse) {}
			@Override
			public void taskFailed() {}
		});
									
		// The endpoint is the salvar_usuario string resource formatted with the service_base
		// resource.
		String userSyncUri = _ctx.getString(R.string.salvar_usuario, _ctx.getString(R.string.service_base));
		HttpPost usuarioSync = new HttpPost(userSyncUri);

		List<NameValuePair> valuePairs = new ArrayList<NameValuePair>(8);
		valuePairs.add(new BasicNameValuePair("android_id", deviceId));
		valuePairs.add(new BasicNameValuePair("usuario", getUsername()));
		valuePairs.add(new BasicNameValuePair("nome", getUsername()));
		valuePairs.add(new BasicNameValuePair("avatar_url", avatarUrl));
		valuePairs.add(new BasicNameValuePair("twitter_id", tw_id));
		valuePairs.add(new BasicNameValuePair("token_twitter", tw_token));
		valuePairs.add(new BasicNameValuePair("facebook_id", fb_id));
		valuePairs.add(new BasicNameValuePair("token_facebook", fb_token));
		// Formats the int as "1" or "0".
		valuePairs.add(new BasicNameValuePair("rede_primaria", String.format("%s",getRedeDefaultId())));
		
		try {
			usuarioSync.setEntity(new UrlEncodedFormEntity(valuePairs));
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "Erro ao montar POST para sincronizar usuário.");
			e.printStackTrace();
		}
				
		syncTask.execute(usuarioSync);
	}

	// Retorna a primeira rede social ainda não conectada, ou null
	public Provider getRedeNaoConectada() {
		Provider provider = null;
		if (this.fb_id == null)
			provider = Provider.FACEBOOK;
		else if (this.tw_id == null)
			provider = Provider.TWITTER;

		return provider;
	}

	
	/**
	 * Clears identity and the logged flag but leaves the friend cache, trivias and check-ins
	 * untouched. The sync then posts the device id with empty account fields.
	 */
	public void resetUser() {
		fb_id = null;
		tw_id = null;
		fb_username = null;
		tw_username = null;
		fb_token = null;
		tw_token = null;
		avatarUrl = null;
		defaultAccount = null;
		logged = false;
		id = null;
		username = null;
		redeDefaultId = 0;
		persistUser();
		syncUserData();
	}

	public Set<String> getTrivias() {
		return trivias;
	}
	public void addTrivia(int id) {
		// Ids are kept as decimal strings, so 42 becomes "42", which is the same form hasTrivia
		// looks up.
		trivias.add(String.format("%s",id));
		persistTrivias();
	}
	public void persistTrivias() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(_ctx);
		Editor editor = pref.edit();
		// The whole set is rewritten on each add.
		editor.putStringSet(KEY_TRIVIAS, trivias);
		editor.commit();
	}
	public Boolean hasTrivia(int id) {
		return trivias.contains(String.format("%s",id));
	}
	
	public Set<String> getCheckins() {
		return checkins;
	}
	public void addCheckin(int id) {
		// Uses the same decimal-string form as hasCheckin, and commits the full set each time.
		checkins.add(String.format("%s",id));
		persistCheckins();
	}
	public void persistCheckins() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(_ctx);
		Editor editor = pref.edit();
		editor.putStringSet(KEY_CHECKINS, checkins);
		editor.commit();
	}
	public Boolean hasCheckin(int id) {
		return checkins.contains(String.format("%s",id));
	}
	
}
