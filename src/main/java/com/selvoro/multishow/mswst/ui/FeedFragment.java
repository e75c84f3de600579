/*
 * Shows the live show's social feed, one list per filter tag, plus a strip of friends' avatars for
 * the "amigos" tag and a box for sending a message. getData first draws the tag's cached feed file
 * and then calls updateData, which fetches the server feed, rewrites that file and replaces the
 * posts list. Scrolling near the bottom calls loadPaginaAnterior, which appends older pages. A
 * handler repeats updateData every 5 seconds between onResume and onPause. feedsJson and postsJson
 * keep each tag's last feed and list so trocaFiltro can switch back without a reload, and both
 * adapters read the fragment's posts and amigosPosts fields on every call.
 */
package com.selvoro.multishow.mswst.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.text.InputFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvoro.multishow.mswst.R;
import com.selvoro.multishow.mswst.models.EventoModel;
import com.selvoro.multishow.mswst.utils.FileCache;
import com.selvoro.multishow.mswst.utils.HorizontalListView;
import com.selvoro.multishow.mswst.utils.HttpTask;
import com.markupartist.android.widget.PullToRefreshListView;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicNameValuePair;
import org.brickred.socialauth.Profile;
import org.brickred.socialauth.android.DialogListener;
import org.brickred.socialauth.android.SocialAuthAdapter;
import org.brickred.socialauth.android.SocialAuthError;
import org.brickred.socialauth.android.SocialAuthListener;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedFragment extends BaseFragment {

	
	public static final String TAG = "FeedFragment";
	/**
	 * Values of a message's "rede_social_id", used to pick the network icon and to recognise the
	 * user's own posts.
	 */
	public final static int ID_TWITTER = 0;
	public final static int ID_FACEBOOK = 1;
	public final static int ID_INSTAGRAM = 2;
	public View rootView;

	/**
	 * Latest feed response for the current tag: "msgs" gives the rows, "proximo" the next update
	 * URL and "anterior" the older page. Only its text survives instance-state saving.
	 */
	private JSONObject lastFeed;

	/**
	 * Filled by setProximaUrl, and kept unchanged when the feed has no usable "proximo".
	 */
	private String proximaUrl;


	/**
	 * Rows shown by PostsAdapter: messages, ads (objects with "publicidade") and the loading
	 * placeholder ("carregando"). The field is replaced as a whole on reload or filter change, and
	 * the same list object is also stored in postsJson.
	 */
	public ArrayList<JSONObject> posts = new ArrayList<JSONObject>();
	/**
	 * One entry per distinct avatar URL, never the user's own, shown by AmigosThumbsAdapter;
	 * amigosAvatares is the matching list used to skip repeats.
	 */
	public ArrayList<JSONObject> amigosPosts = new ArrayList<JSONObject>();
	public ArrayList<String> amigosAvatares = new ArrayList<String>();

	public PostsAdapter postsAdapter;
	public AmigosThumbsAdapter amigosAdapter;
	public String postHashTag;
	public EditText postTexto;
	/**
	 * Text plus hashtag last sent; postListener and salvaPostFb both read it after the post button
	 * sets it.
	 */
	public String lastMsg;
	public String tag;
	private Handler autoUpdateHandler = new Handler();
	/**
	 * Percent of the list reached at the bottom of the screen, worked out in int before it is
	 * stored. Example: first 185, visible 10, total 200 gives 19500/200 = 97, which is above 95
	 * and so loads an older page.
	 */
	protected double pctScroll = 0;
	/**
	 * Set while an older-page request is running, so scroll events don't start a second one.
	 */
	private boolean carregandoPgAnterior = false;
	


	private View triviaView;
	private View checkinView;
	private File cacheFeed;
	private String cacheFileName;
	private PullToRefreshListView listView;
	private HorizontalListView amigosView;
	private int triviaAtual;
	private LinearLayout rowUsuarioView;	
	/**
	 * True only between a pull-to-refresh and the end of the updateData success callback that
	 * follows it.
	 */
	private boolean atualizandoLista = false;
	/**
	 * Messages the user sent, newest first, kept until addPrePosts puts them on top of a freshly
	 * loaded list.
	 */
	private ArrayList<JSONObject> prePosts = new ArrayList<JSONObject>();
	/**
	 * Per-tag memory of the last feed and rows, read by trocaFiltro; atualizaFeed and
	 * atualizaPosts fill both maps.
	 */
	private HashMap<String,JSONObject> feedsJson= new HashMap<String, JSONObject>();
	private HashMap<String,ArrayList<JSONObject>> postsJson = new HashMap<String, ArrayList<JSONObject>>();


	public SocialAuthAdapter socialAdapter;

	/**
	 * Each run sends a request and then schedules itself again, whether or not the previous
	 * request has finished.
	 */
	protected Runnable autoUpdateData = new Runnable() {
		@Override 
		public void run() {
			updateData();
			autoUpdateHandler.postDelayed(this, 5000); // 5 seconds
		}
	};
	/**
	 * Receives the result of the post button's updateStatus call. On success it inserts a local
	 * row marked "voce", which getMensagemView draws as the user's own, at the top of both
	 * prePosts and posts, then clears the input.
	 */
	private SocialAuthListener<Integer> postListener = new SocialAuthListener<Integer>(){
		@Override
		public void onError(SocialAuthError e) {
			Log.d(TAG,e.toString());
			dialogManager.dismissProgressDialog();
			dialogManager.showAlertDialog(_activity, "Mensagem não enviada", "Houve um erro ao enviar sua mensagem. Por favor, tente novamente em alguns instantes.");
		}

		@Override
		public void onExecute(String provider, Integer status) {
			//Atualiza as últimas msgs com a mensagem enviada
			if (provider == "facebook"){
				// Facebook messages are also sent to the app's server; the text comes from
				// lastMsg.
				salvaPostFb();
			}

			JSONObject novaMsg = null;

			// Any account other than Twitter is labelled as Facebook in the local row.
			int id_rede;
			if (usuario.defaultAccount.toString()=="twitter"){
				id_rede = ID_TWITTER;
			}else{
				id_rede = ID_FACEBOOK;
			}

			try {				
				novaMsg = new JSONObject().put("usuario", "Você").put("data_tratada", "Agora").put("rede_social_id", id_rede).put("imagem_url", JSONObject.NULL).put("avatar_url", usuario.avatarUrl).put("mensagem", lastMsg).put("voce", true);
			} catch (JSONException e) {
				Log.e(TAG, "Erro ao criar objeto de nova msg.");e.printStackTrace();
			}

			// The prePosts copy lets the message survive a later reload that replaces posts, until
			// addPrePosts merges it.
			prePosts.add(0,novaMsg);
			posts.add(0,novaMsg);
			atualizaPosts(tag,posts);


			postsAdapter.notifyDataSetChanged();			
			amigosAdapter.notifyDataSetChanged();			
			// Clears the box, drops focus and hides the soft keyboard so the list is visible
			// again.
			postTexto.setText("");
			postTexto.clearFocus();
			InputMethodManager imm = (InputMethodManager)_activity.getSystemService(
					Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(postTexto.getWindowToken(), 0);
			dialogManager.dismissProgressDialog();
		}
	};


	/**
	 * Sets lastFeed and records it under the tag for trocaFiltro.
	 */
	private void atualizaFeed(String tag, JSONObject json){
		lastFeed = json;
		feedsJson.put(tag, lastFeed);		
	}
	/**
	 * Stores the list object itself, so later additions to posts, such as older pages, also show
	 * up in the map entry.
	 */
	private void atualizaPosts(String tag, ArrayList<JSONObject> lista){
		posts = lista;
		Log.d(TAG,"Guardando posts : "+tag);
		postsJson.put(tag,posts);
	}

	/**
	 * Saves only the feed text and tag. After a restore lastFeed is set, so onCreateView skips
	 * getData and the rows come from the next updateData run.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {

		// Always call the superclass so it can save the view hierarchy state
		if (lastFeed!=null){
			savedInstanceState.putString("lastFeed", lastFeed.toString());
		}
		savedInstanceState.putString("tag", tag);




		super.onSaveInstanceState(savedInstanceState);


	}

	/**
	 * Forces list navigation mode and selects the first item, then starts the 5-second refresh
	 * loop.
	 */
	@Override
	public void onResume (){
		super.onResume();
		ActionBar ab = _activity.getActionBar();
		if (ab.getNavigationMode()!=ActionBar.NAVIGATION_MODE_LIST){
			ab.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		}

		ab.setSelectedNavigationItem(0);
		autoUpdateHandler.postDelayed(autoUpdateData, 5000);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Without this the runnable would keep rescheduling itself while the fragment is paused.
		autoUpdateHandler.removeCallbacks(autoUpdateData);
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// A new listener is added each time the view is created. It opens the check-in box when
		// the event changes and the user has no check-in for the current apresentacao_id, but only
		// while the fragment is attached and visible.
		this.evento.addOnEventoChanged(new EventoModel.OnEventoChanged() {
			@Override
			public void onChanged() {
				if (FeedFragment.this.isAdded() && FeedFragment.this.isVisible()){
					if (! FeedFragment.this.usuario.hasCheckin(FeedFragment.this.evento.apresentacao_id)){
						FeedFragment.this.abreCheckin();
					}
				}
			}
		});



		Bundle args = getArguments();
		if (args!=null && args.containsKey("tag")){			
			tag = args.getString("tag");
		}
		else{
			tag = "todos";
		}


		if (savedInstanceState!=null){
			tag = savedInstanceState.getString("tag");
			try {
				if (savedInstanceState.containsKey("lastFeed")){
					JSONObject json = new JSONObject(savedInstanceState.getString("lastFeed"));
					atualizaFeed(tag,json);
				}
				else{
					// Sends the missing-key case to the same log path as a parse error.
					throw new Exception("Sem lastFeed.");
				}
			} catch (Exception e) {
				Log.e(TAG,"Erro ao recuperar lastFeed do savedInstanceState.");
				e.printStackTrace();
			}

		}

		// Listener socialauth
		socialAdapter = new SocialAuthAdapter(new SocialResponseListener());

		// View principal
		rootView = inflater.inflate(R.layout.fragment_feed, container, false);
		// Authorization results from socialAdapter, created just above, go to
		// SocialResponseListener.
		listView = (PullToRefreshListView) rootView.findViewById(R.id.feedView);
		amigosView = (HorizontalListView) rootView.findViewById(R.id.amigosView);
		triviaView = rootView.findViewById(R.id.trivia);
		// Closing the trivia records its id, so abreTrivia(String, int) won't show that id again.
		triviaView.findViewById(R.id.btFecharTrivia).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				usuario.addTrivia(triviaAtual);
				Animation animFechaTrivia = AnimationUtils.loadAnimation(_activity, R.anim.slide_down);
				triviaView.startAnimation(animFechaTrivia);

			}
		});
		rowUsuarioView = (LinearLayout) rootView.findViewById(R.id.rowUsuario);







		// The friends strip is shown only for the "amigos" tag; trocaFiltro keeps it in step
		// later.
		if ("amigos".equals(tag)){
			amigosView.setVisibility(View.VISIBLE);
		}

		checkinView = rootView.findViewById(R.id.checkin);
		// Facebook accounts share a story and other accounts share a status. MessageListener
		// records the check-in on success.
		checkinView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialogManager.showProgressDialog("Compartilhando ...");
				// Sets a permit-all StrictMode thread policy on this thread before the share
				// calls.
				StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
				StrictMode.setThreadPolicy(policy);
				
				
				if (usuario.defaultAccount== SocialAuthAdapter.Provider.FACEBOOK){
					socialAdapter.updateStory(
							String.format("Curtindo %s no #multishow!",evento.artistaAoVivo.nome), "Ao vivo no Multishow!",
							String.format("Estou assistindo ao show do(a) %s ao vivo no Multishow.",evento.artistaAoVivo.nome),
							"Instale o aplicativo para Android ou iPhone para saber tudo sobre o show.",
							_activity.getString(R.string.compartilhar,_activity.getString(R.string.service_base),evento.apresentacao_id),
							String.format("%s%s", _activity.getString(R.string.service_base),evento.artistaAoVivo.thumb ),					
							new MessageListener()
							);

				}else{
					// The status text ends with a store link built from the app's package name.
					String msgShare = String.format("Estou assistindo ao show do (a) %s ao vivo no Multishow! http://play.google.com/store/apps/details?id=%s",evento.artistaAoVivo.nome,_app.getPackageName());
					socialAdapter.updateStatus(msgShare, new MessageListener(),false);

				}				

				Log.d(TAG,"updateStory");
			}
		});
		View fecharCheckin = rootView.findViewById(R.id.fecharCheckin);
		fecharCheckin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Animation animacao = AnimationUtils.loadAnimation(_activity, R.anim.slide_down);
				rootView.findViewById(R.id.checkinBox).startAnimation(animacao);
			}
		});


		//atualiza a imagem de fundo
		if (evento.artistaAoVivo != null){
			// The background image is set only when a live artist is present.
			ImageView bg = (ImageView) rootView.findViewById(R.id.bg);
			imageLoader.DisplayImage(evento.artistaAoVivo.bg, bg);			
		}


		// Both adapters read the fragment fields directly, so replacing posts or amigosPosts and
		// calling notifyDataSetChanged is enough to redraw.
		postsAdapter = new PostsAdapter(_activity,lastFeed);
		amigosAdapter = new AmigosThumbsAdapter(_activity);

		listView.setAdapter(postsAdapter);
		amigosView.setAdapter(amigosAdapter);
		// Flags the pull refresh before updateData, which reads the flag in its success callback.
		listView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener(){
			@Override
			public void onRefresh() {
				atualizandoLista = true;
				updateData();
			}

		});


		// onScroll keeps pctScroll current, and the check waits until the scroll state changes.
		// pctScroll is zero when all rows fit on screen, so a short list never pages.
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

				if (pctScroll>95){
					loadPaginaAnterior();
				}

			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				if (totalItemCount>0&&totalItemCount>visibleItemCount){

					pctScroll = ( (firstVisibleItem+visibleItemCount)*100) / totalItemCount;
				}
				else{
					pctScroll = 0;
				}
			}
		});

		// Opens the login screen with "fecharAposLogin" set.
		Button participeBt = (Button) rootView.findViewById(R.id.participeButton);
		participeBt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LoginFragment newFragment = new LoginFragment();
				Bundle args = new Bundle();
				args.putBoolean("fecharAposLogin", true);
				newFragment.setArguments(args);

				((MainActivity)_activity).changeFragment(newFragment);			


			}
		});

		postTexto = (EditText) rootView.findViewById(R.id.postTexto);
		// The hashtag is the live artist's first tag, or a fixed one when the artist has none.
		if (evento.artistaAoVivo.tags.size()>=1){
			postHashTag = evento.artistaAoVivo.tags.get(0);
		}
		else{
			postHashTag = "#AoVivoNoMultishow";
		}
		
		// Twitter text is limited to 139 minus the hashtag length, leaving room for the joining
		// space. Example: an 18-character hashtag allows 121 characters, and 121 + 1 + 18 = 140.
		if (usuario.defaultAccount == SocialAuthAdapter.Provider.TWITTER){
			InputFilter[] FilterArray = new InputFilter[1]; 
			FilterArray[0] = new InputFilter.LengthFilter(139-postHashTag.length()); 
			postTexto.setFilters(FilterArray);
		}		

		Button postBt = (Button) rootView.findViewById(R.id.postButton);
		postBt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialogManager.showProgressDialog("Enviando mensagem ...");
				// Sent as "<text> <hashtag>"; postListener handles the result.
				lastMsg = String.format("%s %s",postTexto.getText().toString(),postHashTag);

				socialAdapter.updateStatus(lastMsg, postListener,false);
			}

		});

		if (usuario.isLogged()){
			//Autoriza o provedor se ainda não houver um
			if (socialAdapter.getCurrentProvider()==null){
				// Authorizes only when no provider is active; the result arrives in
				// SocialResponseListener.
				socialAdapter.authorize(_activity, usuario.defaultAccount);	
			}
			//Atualiza interface
			populaPostView();
		}

		// With no restored feed, the cached file and then the server supply the rows.
		if (lastFeed==null){
			getData();
		}		

		return rootView;
	}

	/**
	 * Loads the page named by lastFeed's "anterior" and appends its messages to the current list.
	 * Friend entries are collected whatever the tag is. The page response then becomes lastFeed,
	 * so the next older page and the next update URL come from it.
	 */
	protected void loadPaginaAnterior() {

		String urlRequest = null;
		JSONObject novaMsg = null;

		// Does nothing while a page is loading or before any feed exists.
		if (carregandoPgAnterior==false && lastFeed!=null){
			carregandoPgAnterior = true;
			try {
				urlRequest = String.format("%s%s", _activity.getString(R.string.service_base), lastFeed.getString("anterior")) ;
			} catch (JSONException e1) {
				e1.printStackTrace();
				// Clears the flag so a later scroll can try again.
				carregandoPgAnterior = false;
				return;
			}

			try {				
				// A placeholder row is appended so the adapter shows a loading view. Both
				// callbacks remove that placeholder from the list it was added to.
				novaMsg = new JSONObject("{\"carregando\": 1}");
				posts.add(novaMsg);
				postsAdapter.notifyDataSetChanged();		
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Final copies let the callbacks find the exact placeholder and list even after posts
			// is replaced.
			final JSONObject carregando = novaMsg;
			final ArrayList<JSONObject> listaCarregando = posts;


			HttpTask anteriorTask = new HttpTask();

			anteriorTask.setTaskHandler(new HttpTask.HttpTaskHandler() {

				@Override
				public void taskSuccessful(JSONObject json) {
					// The placeholder leaves the list it was added to. When a refresh or filter
					// switch replaced posts while this request ran, the page belongs to that old
					// list and is dropped.
					listaCarregando.remove(carregando);
					if (listaCarregando != posts){
						carregandoPgAnterior = false;
						return;
					}
					// Past the check, listaCarregando is posts, so appending to posts extends the
					// list that was on screen.
					atualizaFeed(tag,json);
					abreTrivia(json);
					try {

						JSONArray newPosts = lastFeed.getJSONArray("msgs");


						for (int i=0; i<newPosts.length(); i++){
							JSONObject obj = newPosts.getJSONObject(i);

							posts.add(obj);
							// Ads are listed but never become friend entries, and a repeated
							// avatar URL or the user's own avatar or ids are skipped.
							if ( !obj.has("publicidade")){
								if (!amigosAvatares.contains(obj.getString("avatar_url") )){
									if (!obj.getString("avatar_url").equals(usuario.avatarUrl) && !obj.getString("usuario_id").equals(usuario.tw_id) && !obj.getString("usuario_id").equals(usuario.fb_id)){
										amigosPosts.add(obj);
										amigosAvatares.add(obj.getString("avatar_url"));								
									}
								}
							}
						}


					} catch (JSONException e) {

						Log.e(TAG, "Erro ao atualizar posts");
						e.printStackTrace();
					}


					// Re-stores the same list object under the tag.
					atualizaPosts(tag,posts);
					postsAdapter.notifyDataSetChanged();
					carregandoPgAnterior = false;
				}

				@Override
				public void taskFailed() {
					// On failure only the placeholder is removed; lastFeed keeps its "anterior",
					// so the same page is requested next time.
					listaCarregando.remove(carregando);
					postsAdapter.notifyDataSetChanged();
					carregandoPgAnterior = false;
				}
			});	


			Log.d(TAG,"URL: "+urlRequest );
			// The request uses the current tag, which makes it a POST for "amigos".
			anteriorTask.execute(getDataRequest(urlRequest));
		}
	}

	/**
	 * Shows the tag's cached feed file at once, when one exists, and then always asks the server
	 * through updateData; the progress dialog opened here is closed in updateData's callbacks.
	 */
	@Override
	protected void getData(){


		cacheFileName = String.format("feed_%s.tmp", tag);
		cacheFeed = cache.getFile(cacheFileName);


		if (cacheFeed.exists()){
			String cachedFeed = FileCache.read(cacheFeed);
			JSONObject cachedFeedJson;
			if (cachedFeed!=null){
				try {
					cachedFeedJson = new JSONObject(cachedFeed);
					
					if (cachedFeedJson.has("proximo")){
						// The cached "proximo" is rebuilt from the same feed format as the first
						// request, with an empty base because setProximaUrl prepends service_base.
						// The next update therefore asks for the first page again.
						cachedFeedJson.put("proximo", getString(R.string.feed, "",tag,evento.artistaAoVivo.id,usuario.deviceId));
						Log.d("URLLLL",cachedFeedJson.getString("proximo"));
					}
					
					atualizaFeed(tag,cachedFeedJson);
				
					JSONArray postsJA = lastFeed.getJSONArray("msgs");
					ArrayList<JSONObject> _posts = new ArrayList<JSONObject>();
					ArrayList<JSONObject> _amigosPosts = new ArrayList<JSONObject>();
					ArrayList<String> _amigosAvatares = new ArrayList<String>();
	
					for (int i=0; i<postsJA.length(); i++){
						JSONObject obj = postsJA.getJSONObject(i);
						_posts.add(obj);							
						// Friend entries are built only for "amigos" and put in place only after
						// the rows are stored.
						if ("amigos".equals(tag) && !obj.has("publicidade")){
							if (!_amigosAvatares.contains(obj.getString("avatar_url") )){
								if (!obj.getString("avatar_url").equals(usuario.avatarUrl) && !obj.getString("usuario_id").equals(usuario.tw_id) && !obj.getString("usuario_id").equals(usuario.fb_id)){
									_amigosPosts.add(obj);
									_amigosAvatares.add(obj.getString("avatar_url"));								
								}
							}
						}
					}
					// The user's recent messages go on top of the cached rows.
					atualizaPosts(tag,_posts);
					addPrePosts();
					
					abreTrivia(lastFeed);	
					postsAdapter.notifyDataSetChanged();
					listView.onRefreshComplete();
					
					if ("amigos".equals(tag)){
						amigosPosts = _amigosPosts;
						amigosAvatares = _amigosAvatares;
						amigosAdapter.notifyDataSetChanged();
					}
				} catch (Exception e) {
					Log.e(TAG,"Erro ao parcear msgs do feed.");e.printStackTrace();
				}	
				
				

			}		
		}
		dialogManager.showProgressDialog("Carregando ...");

		updateData();
	}

	protected void updateData(){
		HttpTask updateTask = new HttpTask();
		// The tag is captured when the request is made, so the response can tell whether the user
		// has since switched filters.
		final String tagPedido = tag;

		updateTask.setTaskHandler(new HttpTask.HttpTaskHandler() {

			@Override
			public void taskSuccessful(JSONObject json) {
				// A response for a filter the user has since left only ends the loading state.
				if (!tagPedido.equals(tag)){
					atualizandoLista = false;
					listView.onRefreshComplete();
					dialogManager.dismissProgressDialog();
					return;
				}
				// Fresh lists replace the old ones whole instead of being merged.
				ArrayList<JSONObject> _posts = new ArrayList<JSONObject>();
				ArrayList<JSONObject> _amigosPosts = new ArrayList<JSONObject>();
				ArrayList<String> _amigosAvatares = new ArrayList<String>();

				atualizaFeed(tag,json);
				abreTrivia(lastFeed);				
				try {
					
					// The shared event is updated only when the feed's live artist id differs from
					// the current one.
					if (lastFeed.has("evento")){
						EventoModel eventoCorrente = new EventoModel(lastFeed.getJSONObject("evento"));
						if (evento.artistaAoVivo.id != eventoCorrente.artistaAoVivo.id){
							evento.updateData(lastFeed.getJSONObject("evento"));
						}
					}

					JSONArray newPosts = lastFeed.getJSONArray("msgs");


					// An empty "msgs" keeps the current rows and the cache file and only ends the
					// loading state.
					if (newPosts.length()==0){
						listView.onRefreshComplete();
						dialogManager.dismissProgressDialog();
						return;
					}
					// Written only after the empty check, so an empty response never overwrites a
					// cached feed.
					FileCache.write(cacheFeed, lastFeed.toString());
					
					
					

					for (int i=0; i<newPosts.length(); i++){
						JSONObject obj = newPosts.getJSONObject(i);
						_posts.add(obj);							
						if (("amigos".equals(tag) && !obj.has("publicidade"))){
							if (!_amigosAvatares.contains(obj.getString("avatar_url") )){
								if (!obj.getString("avatar_url").equals(usuario.avatarUrl) && !obj.getString("usuario_id").equals(usuario.tw_id) && !obj.getString("usuario_id").equals(usuario.fb_id)){
									_amigosPosts.add(obj);
									_amigosAvatares.add(obj.getString("avatar_url"));								
								}
							}
						}

					}

					// Rows are replaced for every tag, and friend entries only for "amigos".
					atualizaPosts(tag,_posts);
					if ("amigos".equals(tag)){
						amigosPosts = _amigosPosts;
						amigosAvatares = _amigosAvatares;
					}


				} catch (JSONException e) {

					Log.e(TAG, "Erro ao atualizar posts");
					e.printStackTrace();
				}

				// The adapter is notified here only when the update did not come from a pull
				// refresh.
				if (!atualizandoLista){
					postsAdapter.notifyDataSetChanged();
				}
				atualizandoLista =false;
				listView.onRefreshComplete();				 				
				amigosAdapter.notifyDataSetChanged();
				dialogManager.dismissProgressDialog();




			}

			// On failure posts and lastFeed stay as they were.
			@Override
			public void taskFailed() {
				listView.onRefreshComplete();
				dialogManager.dismissProgressDialog();

			}
		});	    	 

		updateTask.execute(getDataRequest());
	}

	/**
	 * Expects a "trivia" object with "trivia" text and "trivia_id"; the overload shows it only if
	 * the user has not closed that id before.
	 */
	protected void abreTrivia(JSONObject json) {
		if (json.has("trivia")){
			try {
				JSONObject trivia = json.getJSONObject("trivia");
				abreTrivia(trivia.getString("trivia"), trivia.getInt("trivia_id"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Updates use proximaUrl, which may still hold the previous value.
	 */
	private HttpRequestBase getDataRequest(){
		setProximaUrl();
		return getDataRequest(proximaUrl);
	}
	/**
	 * For "amigos" this sends a form POST with android_id and one "amigos_twitter" pair per friend
	 * id, all under the same key; every other tag is a plain GET of the URL.
	 */
	private HttpRequestBase getDataRequest(String url){
		HttpRequestBase req;

		if ("amigos".equals(tag)){
			req = new HttpPost(url);

			Log.d(TAG,"Amigos: "+ usuario.getTwFriends());

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("android_id",usuario.deviceId));

			for (String amigoId : usuario.getTwFriends()){
				nameValuePairs.add(new BasicNameValuePair("amigos_twitter",amigoId));
			}
			try {
				((HttpPost) req).setEntity(new UrlEncodedFormEntity(nameValuePairs));
			} catch (UnsupportedEncodingException e) {
				Log.e(TAG, "Erro ao enviar post para aba de amigos");e.printStackTrace();
			}    			

		}else{
			req = new HttpGet(url);
		}
		return req;
	}

	/**
	 * Without a feed it builds the first-page URL for the tag, live artist and device. Otherwise
	 * it uses service_base plus "proximo", but only when that value is neither absent nor the text
	 * "null".
	 */
	public void setProximaUrl(){
		Log.d(TAG,tag);
		if (lastFeed==null){
			proximaUrl = getString(R.string.feed,getString(R.string.service_base),tag,evento.artistaAoVivo.id,usuario.deviceId);
		}
		else{
			JSONObject json = lastFeed;
			if (json.has("proximo")){ 
				try {
					if (json.getString("proximo")!= null && !"null".equals(json.getString("proximo"))){
						proximaUrl = String.format("%s%s", _activity.getString(R.string.service_base),json.getString("proximo") );
					}
				} catch (JSONException e) {
					Log.e(TAG, "Erro ao tentar recuperar próxima página.");
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Replaces the join prompt with the post box and loads the user's avatar into it.
	 */
	public void populaPostView(){
		View participeView = rootView.findViewById(R.id.participeView);
		View postView = rootView.findViewById(R.id.postView);		

		ImageView postAvatar = (ImageView) rootView.findViewById(R.id.postAvatar);
		
		imageLoader.DisplayImage(usuario.avatarUrl, postAvatar);

		postView.setVisibility(View.VISIBLE);
		participeView.setVisibility(View.GONE);
	}

	/**
	 * Sends the user's name, avatar, message and id to the server's save endpoint; either result
	 * is only logged.
	 */
	protected void salvaPostFb() {
		HttpTask postTask = new HttpTask();
		postTask.setTaskHandler(new HttpTask.HttpTaskHandler() {
			@Override
			public void taskSuccessful(JSONObject json) {
				Log.i(TAG,"Post do usuário salvo");

			}

			@Override
			public void taskFailed() {
				Log.e(TAG,"Erro ao salvar o post no servidor");
			}
		});
		HttpPost request = new HttpPost(getString(R.string.salvar_post_fb,getString(R.string.service_base)));
		List<NameValuePair> params = new ArrayList<NameValuePair>(8);

		params.add(new BasicNameValuePair("usuario", usuario.getUsername() ));
		params.add(new BasicNameValuePair("avatar_url", usuario.avatarUrl));
		params.add(new BasicNameValuePair("mensagem", lastMsg));			
		params.add(new BasicNameValuePair("usuario_id", usuario.getId()));

		try {
			request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "Erro ao montar os parametros do POST para salvar a msg do fb.");
			e.printStackTrace();
			// If the form can't be built, no request is sent.
			return;
		}

		postTask.execute(request);

	}

	/**
	 * Gets the result of the check-in share. Success marks the check-in and closes the box, and
	 * failure shows an alert.
	 */
	private final class MessageListener implements SocialAuthListener<Integer> {

		@Override
		public void onExecute(String provider, Integer status) {
			Log.d(TAG,"STATUS: "+ status);
			atualizaCheckin();
			dialogManager.dismissProgressDialog();
		}
		@Override
		public void onError(SocialAuthError e) {
			dialogManager.dismissProgressDialog();
			dialogManager.showAlertDialog(_activity, "Erro ao complartilhar", "Tente novamente em alguns instantes.");

		}
	}

	/**
	 * Gets the outcome of socialAdapter.authorize. On success it loads the profile in the
	 * background, saves it with the access key and shows the post box. It then opens the check-in
	 * box when the current apresentacao_id has no check-in.
	 */
	private final class SocialResponseListener implements DialogListener {


		@Override
		public void onComplete(Bundle values) {

			socialAdapter.getUserProfileAsync(new SocialAuthListener<Profile>() {
				@Override 
				public void onExecute(String providerName, Profile profile) {
					usuario.saveProfile(profile, socialAdapter.getCurrentProvider().getAccessGrant().getKey()	);
					populaPostView();
					dialogManager.dismissProgressDialog();
				}
				@Override
				public void onError(SocialAuthError e) {
					Log.e(TAG, "getUserProfileAsync - onError: " + e);
				}
			});

			if (! usuario.hasCheckin(evento.apresentacao_id)){
				abreCheckin();
			}			




		}

		@Override
		public void onError(SocialAuthError error) {
			Log.d(TAG,"onError: "+error);
			dialogManager.dismissProgressDialog();
		}

		@Override
		public void onCancel() {
			Log.d(TAG,"onCancel");
		}

		@Override
		public void onBack() {
			Log.d(TAG,"onBack");
		}
	}

	/**
	 * Draws posts, picking one of three layouts from the row's keys. getItem returns the position,
	 * not the JSON row.
	 */
	public class PostsAdapter extends BaseAdapter {

		private Activity activity;
		private LayoutInflater inflater=null;

		public PostsAdapter(Activity a, JSONObject _feed) {
			activity = a;	        
			inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			return posts.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public boolean isEnabled(int position) {
			// No row can be selected or clicked.
			return false;
		}

		/**
		 * Message and ad rows are not reused for placeholder rows, and only an ad row is reused for
		 * an ad.
		 */
		public View getCarregandoView(JSONObject publicidade, int position, View convertView, ViewGroup parent) throws JSONException{
			View vi = convertView;	        
			// A placeholder row reuses only a recycled view that is neither a message nor an ad
			// row.
			if(convertView==null || convertView.findViewById(R.id.msgTexto) != null || convertView.findViewById(R.id.publicidadeWebview) != null)
				vi = inflater.inflate(R.layout.fragment_feed__carregando, null);					        

			return vi;
		}

		public View getPublicidadeView(JSONObject publicidade, int position, View convertView, ViewGroup parent) throws JSONException{
			View vi = convertView;	        
			// Only a recycled ad row is reused; the WebView loads the row's "url_android" on every
			// bind.
			if(convertView==null || convertView.findViewById(R.id.publicidadeWebview) == null)
				vi = inflater.inflate(R.layout.fragment_feed__publicidade, null);					        
			WebView publicidadeWebview = ( WebView ) vi.findViewById(R.id.publicidadeWebview);
			publicidadeWebview.loadUrl(publicidade.getString("url_android"));
			return vi;
		}

		/**
		 * Only a recycled message row is reused, and both images are cleared first so a recycled
		 * row doesn't briefly show the previous pictures.
		 */
		public View getMensagemView(JSONObject msg,int position, View convertView, ViewGroup parent) throws JSONException{		           
			View vi = convertView;	        
			if(convertView==null || convertView.findViewById(R.id.msgTexto) == null)
				vi = inflater.inflate(R.layout.fragment_feed__row, null);

			TextView msgHora = (TextView)vi.findViewById(R.id.msgHora);
			TextView msgUsuario = (TextView)vi.findViewById(R.id.msgUsuario);
			TextView msgTexto = (TextView)vi.findViewById(R.id.msgTexto);

			ImageView instagramImg = (ImageView) vi.findViewById(R.id.instagramImg);
			ImageView msgThumb = (ImageView) vi.findViewById(R.id.msgThumb); // thumb image
			ImageView userBullet = (ImageView) vi.findViewById(R.id.userBullet);
			LinearLayout msgRow = (LinearLayout) vi.findViewById(R.id.msgRow); 
			
			msgThumb.setImageDrawable(null);
			instagramImg.setImageDrawable(null);
			
			

			msgTexto.setText(msg.getString("mensagem"));
			msgHora.setText(msg.getString("data_tratada"));

			imageLoader.DisplayImage(msg.getString("avatar_url"), msgThumb);

			String usrname; 
			
			// A row counts as the user's own when it has "voce" set, as local rows do, or when its
			// usuario_id matches the user's Facebook or Twitter id on that same network. Such rows
			// show "Você" on a darker background with no network icon.
			if (( msg.has("voce") && msg.getBoolean("voce")) || (msg.getString("usuario_id").equals(usuario.fb_id)  && msg.getInt("rede_social_id")==ID_FACEBOOK ) ||  (msg.getString("usuario_id").equals(usuario.tw_id) && msg.getInt("rede_social_id")==ID_TWITTER) ){
				userBullet.setVisibility(View.GONE );
				msgRow.setBackgroundColor(Color.parseColor("#404040"));

				usrname = "Você";
				
			}		else{			
				// For an unknown network resId stays -1, so no new icon is set on the bullet.
				int resId = -1;
				switch (msg.getInt("rede_social_id")){
				case ID_TWITTER: 
					resId = R.drawable.ico_twitter;
					break;				    
				case ID_FACEBOOK: 
					resId = R.drawable.ico_facebook;
					break;				    
				case ID_INSTAGRAM: 
					resId = R.drawable.ico_instagram;
					break;
				}
				if (resId >=0){
					userBullet.setImageResource(resId );
				}
				userBullet.setVisibility(View.VISIBLE);
				msgRow.setBackgroundColor(Color.parseColor("#191919"));
	
				usrname = msg.getString("usuario");
			} 
				msgUsuario.setText(usrname);
			
			// The image shows only when imagem_url is non-empty and not the text "null".
			if (msg.getString("imagem_url") != null && !"null".equals(msg.getString("imagem_url")) && msg.getString("imagem_url").length()>0){
				imageLoader.DisplayImage(msg.getString("imagem_url"), instagramImg);
				instagramImg.setVisibility(View.VISIBLE);
			}
			else{
				instagramImg.setVisibility(View.GONE);
			}
			return vi;	
		}

		/**
		 * A row with "publicidade" is drawn as an ad, one with "carregando" as the loading row,
		 * and any other as a message. A JSON error still returns an unfilled message layout.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View vi = null;

			try {				
				JSONObject row = posts.get(position);
				if (row.has("publicidade")){
					vi = getPublicidadeView(row, position, convertView, parent);
				}else if(row.has("carregando")){
					vi = getCarregandoView(row, position, convertView, parent);
				}else{
					vi = getMensagemView(row, position, convertView, parent);  				    
				}
			} catch (JSONException e) {
				Log.e(TAG, "Erro ao parsear mensagem individual do feed.");
				e.printStackTrace();
				vi = inflater.inflate(R.layout.fragment_feed__row, null);
			}    
			return vi;
		}
	}

	/**
	 * Draws one avatar and network icon per friend entry, reading amigosPosts at each call.
	 */
	public class AmigosThumbsAdapter extends BaseAdapter {


		private Activity activity;
		private LayoutInflater inflater=null;


		public AmigosThumbsAdapter(Activity a) {
			activity = a;			

			inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		}

		public int getCount() {			
			return amigosPosts.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}


		public View getView(int position, View convertView, ViewGroup parent) {
			View vi = convertView;

			// Every recycled view is reused, because all rows here share one layout.
			if(convertView==null)
				vi = inflater.inflate(R.layout.fragment_feed__amigos_row, null);

			ImageView thumbAmigo = (ImageView)vi.findViewById(R.id.thumbAmigo);
			ImageView bulletAmigo = (ImageView)vi.findViewById(R.id.bulletAmigo);

			thumbAmigo.setImageDrawable(null);

			try {

				JSONObject msg = amigosPosts.get(position);
				String avatar_url = msg.getString("avatar_url");
				imageLoader.DisplayImage(avatar_url, thumbAmigo);				


				int resId = -1;
				switch (msg.getInt("rede_social_id")){
				case ID_TWITTER: 
					resId = R.drawable.ico_twitter;
					break;				    
				case ID_FACEBOOK: 
					resId = R.drawable.ico_facebook;
					break;				    
				case ID_INSTAGRAM: 
					resId = R.drawable.ico_instagram;
					break;
				}
				if (resId>=0){
					bulletAmigo.setImageResource(resId);
				}



			} catch (JSONException e) {
				Log.e(TAG, "Erro ao parsear mensagem individual do feed.");
				e.printStackTrace();
			}    
			return vi;
		}





	}

	private void abreCheckin(){
		Animation animacao = AnimationUtils.loadAnimation(_activity, R.anim.slide_up);
		View cBox = rootView.findViewById(R.id.checkinBox);

		ImageView checkinImg = (ImageView) checkinView.findViewById(R.id.checkinImg);
		// Each opening resets the icon to the unchecked state and fills in the live artist's name.
		checkinImg.setImageResource(R.drawable.ico_checkin_off);

		TextView checkinArtista = (TextView) rootView.findViewById(R.id.checkinArtistaNome);
		checkinArtista.setText(evento.artistaAoVivo.nome);
		cBox.startAnimation(animacao);
		cBox.setVisibility(View.VISIBLE);

	}
	/**
	 * Records the check-in, so the event listener and SocialResponseListener stop reopening the
	 * box for this apresentacao_id. It then shows the checked icon and slides the box away after
	 * one second.
	 */
	private void atualizaCheckin(){
		usuario.addCheckin(evento.apresentacao_id);

		ImageView checkinImg = (ImageView) checkinView.findViewById(R.id.checkinImg);
		checkinImg.setImageResource(R.drawable.ico_checkin_on);

		layoutHandler.postDelayed(new Runnable() {
			public void run() {
				Animation animacao = AnimationUtils.loadAnimation(_activity, R.anim.slide_down);
				rootView.findViewById(R.id.checkinBox).startAnimation(animacao);
			}
		}, 1000);

	}

	public void abreTrivia(String txt, int id){
		// Already closed trivia ids are never shown again; triviaAtual tells the close button
		// which id to record.
		if (! usuario.hasTrivia(id)){
			Animation animAbreTrivia = AnimationUtils.loadAnimation(_activity, R.anim.slide_up);
			TextView txtView = (TextView) triviaView.findViewById(R.id.txtTrivia);
			txtView.setText(txt);
			triviaAtual = id;
			triviaView.startAnimation(animAbreTrivia);
			triviaView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Restores the cached posts and feed for the tag, or clears them and loads when the tag has
	 * none.
	 */
	public void trocaFiltro(String _tag) {
		tag = _tag;
		// Repoints the cache file, so the next updateData writes to the new tag's file.
		cacheFeed = cache.getFile(String.format("feed_%s.tmp", tag));
		
		// A tag seen before gets back its list and feed at once, with the user's pending messages
		// merged on top.
		if (postsJson.containsKey(tag)){
			posts = postsJson.get(tag);
			lastFeed = feedsJson.get(tag);
			addPrePosts();
			listView.onRefreshComplete();
			postsAdapter.notifyDataSetChanged();
			if (amigosAdapter!=null){
				amigosAdapter.notifyDataSetChanged();
			}
		}else{
			// A new empty list and a null feed make getData start from the first page. The new
			// list also makes a pending older-page callback drop its result.
			posts = new ArrayList<JSONObject>();
			lastFeed = null;
			getData();
		}
		if ("amigos".equals(tag)){
			amigosView.setVisibility(View.VISIBLE);
		}else{
			amigosView.setVisibility(View.GONE);
		}		
		
		// The user row is hidden only for "multishow".
		if ("multishow".equals(tag)){			
			rowUsuarioView.setVisibility(View.GONE);
		}else{
			rowUsuarioView.setVisibility(View.VISIBLE);
		}	
	}

	/**
	 * Not used for "multishow", so messages stay pending until another tag's list is loaded.
	 * Example: if the server's first row already has the message just sent, nothing is prepended
	 * and the duplicate is avoided.
	 */
	public void addPrePosts(){
		// Prepends only when the newest saved message differs from the first post. Either way the
		// saved messages are dropped afterwards, so they are added at most once.
		if (!"multishow".equals(tag) && prePosts.size()>0 && posts.size()>0 ){
			JSONObject lastPrePost = prePosts.get(0);
			JSONObject firstPost = posts.get(0);
			try {
				if (!lastPrePost.get("mensagem").equals(firstPost.get("mensagem"))){						
					// prePosts is kept newest first, so it goes on top in the same order.
					posts.addAll(0,prePosts);
				}
				// A row without "mensagem" throws before this line, so prePosts is kept for the
				// next call.
				prePosts.clear();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
				
	}

}
