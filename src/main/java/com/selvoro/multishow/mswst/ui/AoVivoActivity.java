/*
 * Shows one live performance: getData fetches its JSON, and each resume shows a progress dialog
 * and hands buildView to safeHandleData. buildView fills the header, title, vote bars and tab
 * buttons from the stored JSON, opens the "direto do show" tab, then starts the next-show lookup.
 * Thumb clicks move the user's vote bar and post it to the server 2 seconds after the last click.
 * The tab buttons swap a fragment fed with JSON strings. A teaser for another show can reopen this
 * activity for a different presentation.
 */
package com.selvoro.multishow.mswst.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.ShareActionProvider;
import android.widget.TextView;
import android.widget.Toast;

import com.selvoro.multishow.mswst.R;
import com.selvoro.multishow.mswst.models.ArtistaModel;
import com.selvoro.multishow.mswst.utils.HttpTask;
import com.selvoro.multishow.mswst.utils.HttpTask.HttpTaskHandler;
import com.selvoro.multishow.mswst.utils.ImageLoader;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AoVivoActivity extends BaseActivity {
	final static String TAG = "AoVivoActivity";
	
	/**
	 * -1 means no presentation was requested, so getData asks for the current live show instead of
	 * a specific one.
	 */
	private int apresentacaoId = -1;
	private ShareActionProvider shareActionProvider;
	protected Button btDiretoDoShow, btLetras;
	private FrameLayout rootView;
	
	private JSONObject dados;
	private JSONObject apresentacao;
	private ArtistaModel artista;
	/**
	 * Stays -1 unless the activity was opened from a live-show teaser, which passes 1; the teaser
	 * click handler uses it to close this activity instead of nesting another one.
	 */
	private int apresentacaoAnterior = -1;
	
	private BaseFragment diretoDoShowFragment, letrasFragment;
	private View proximoShowView;
	
	/**
	 * Not assigned in this class; when set, onBackPressed lets it consume the back press.
	 */
	public BackListener backListener;
	
	/**
	 * Needs dados filled by getData's success handler. Returns false after a JSON parse error and
	 * true once the whole view is built.
	 */
	Callable<Boolean> buildView = new Callable<Boolean>() {
		@Override
		public Boolean call() {
			ImageLoader imageLoader = new ImageLoader(getApplicationContext());
			ImageView artistaHeader;
			TextView artistaNome;
			View maisInfo;
			SeekBar barraVotosGalera;
			ImageView thumbsUp, thumbsDown;

			// setando header
			try {
				apresentacao = dados.getJSONObject("vivo");
				artista = new ArtistaModel(apresentacao.getJSONObject("artista"));
				Boolean finalizada = apresentacao.getBoolean("finalizada");

				artistaHeader = (ImageView) findViewById(R.id.artistaHeader);
				// The header URL is the service base string followed by the header path from the
				// JSON.
				String urlTopo = String.format("%s%s", getString(R.string.service_base), apresentacao.getString("header"));
				imageLoader.DisplayImage(urlTopo, artistaHeader);

				// A finished show gets a fixed title; otherwise the title shows the stage id.
				if (finalizada)
					getActionBar().setTitle("Show Encerrado");
				else
					getActionBar().setTitle(String.format("Ao vivo - %s", apresentacao.getString("palco_id")));

				artistaNome = (TextView) findViewById(R.id.artistaNome);
				artistaNome.setText(apresentacao.getString("nome"));
				
				maisInfo = findViewById(R.id.maisInfo);
				// The "more info" link is hidden when the JSON has no artista_url, since
				// infoClickListener opens the artist screen.
				if (apresentacao.has("artista_url"))
					maisInfo.setOnClickListener(infoClickListener);
				else
					maisInfo.setVisibility(View.GONE);
				
				barraVotosGalera = (SeekBar) findViewById(R.id.barraVotosGalera);
				// barraVotos is a field because salvaVoto and votoClickListener read it after this
				// method returns.
				barraVotos = (SeekBar) findViewById(R.id.barraVotos);
				// Both bars get a listener that consumes every touch, so they can only be changed
				// in code.
				barraVotosGalera.setOnTouchListener(seekFixoListener);
				barraVotos.setOnTouchListener(seekFixoListener);
				
				thumbsUp = (ImageView) findViewById(R.id.thumbsUp);
				thumbsDown = (ImageView) findViewById(R.id.thumbsDown);
				// For a finished show the thumbs switch to their "off" images and get no click
				// listener, so no vote can be cast.
				if (apresentacao.getBoolean("finalizada")) {
					thumbsUp.setImageResource(R.drawable.thumb_up_off);
					thumbsDown.setImageResource(R.drawable.thumb_down_off);
				}
				else {
					thumbsUp.setOnClickListener(votoClickListener);
					thumbsDown.setOnClickListener(votoClickListener);
				}
				// The user's own vote and the crowd's total come from the top-level JSON, not from
				// the "vivo" object.
				barraVotos.setProgress(dados.getInt("voto_usuario"));
				barraVotosGalera.setProgress(dados.getInt("votos_galera"));

				btDiretoDoShow = (Button) findViewById(R.id.btDiretoDoShow);
				btLetras = (Button) findViewById(R.id.btLetras);
				btDiretoDoShow.setOnClickListener(btOnClickListener);
				btLetras.setOnClickListener(btOnClickListener);
				// Simulating a click builds and shows the first tab and marks its button active.
				btDiretoDoShow.performClick();
			} catch (JSONException e) {
				Log.e(TAG, "Erro ao parsear apresentacao ao vivo.");
				e.printStackTrace();
				// On a parse failure the progress dialog is dismissed and the next-show lookup is not
				// started.
				dialogManager.dismissProgressDialog();
				return false;
			}
			
			// Posting with no delay runs the next-show request as a separate message on the UI
			// handler, after this method returns.
			layoutHandler.postDelayed(runnableProximoShow, 0);
			dialogManager.dismissProgressDialog();
			
			return true;
		}
	};
	
	
	// ############# //
	// ON CREATE
	// ############# //
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_aovivo);
		rootView = (FrameLayout) findViewById(R.id.rootView);

		Bundle args = getIntent().getExtras();
		// Logs the full extras bundle, or null when none were passed.
		Log.d(TAG, "" + args);

		if (args != null) { 
			if (args.containsKey("apresentacaoId")) {
				apresentacaoId = args.getInt("apresentacaoId");
				Log.d(TAG, "apresentacaoId: " + apresentacaoId);
			}

			if (args.containsKey("apresentacaoAnterior")) {
				apresentacaoAnterior = args.getInt("apresentacaoAnterior");
				Log.d(TAG, "apresentacaoAnterior: " + apresentacaoAnterior);
			}
		}
		
		getData();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.share_menu, menu);
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for the two items handled here; other items go to the superclass.
		boolean ret = true;
		
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
			break;
			case R.id.action_share: 
				// artista is set in buildView, so sharing does nothing before the data loads.
				if (artista == null) break;
				Intent it = new Intent(Intent.ACTION_SEND);
				it.setType("text/plain");
				// package_name comes from the base activity and fills the store link in the shared
				// text.
				String msgShare = String.format("Estou assistindo ao show do (a) %s ao vivo no Multishow! http://play.google.com/store/apps/details?id=%s", artista.nome, package_name);
				it.putExtra(Intent.EXTRA_TITLE, "Multishow Ao Vivo");
				it.putExtra(Intent.EXTRA_TEXT, msgShare);
				startActivity(it);
			break;
			default: 
				ret = super.onOptionsItemSelected(item);
			break;
		}

		return ret;
	}
	

	@Override
	protected void onResume() {
		super.onResume();
		
		// The dialog is dismissed at the end of buildView on both its success and parse-error
		// paths.
		dialogManager.showProgressDialog("Carregando ...");
		safeHandleData(buildView);
	}

	@Override
	protected void getData() {
		// A task that has already finished is replaced with a new one, so the same task object is
		// not executed twice.
		if (task.isFinished()) task = new HttpTask();
		
		task.setTaskHandler(new HttpTaskHandler() {		
			@Override
			public void taskSuccessful(JSONObject json) {
				// Only stores the JSON; the view is built later by buildView when the activity
				// resumes.
				dados = json;
			}
			
			@Override
			public void taskFailed() {
				// On failure, confirming the alert closes the activity.
				dialogManager.showAlertDialog(AoVivoActivity.this, 
															getString(R.string.falha_conexao), 
															getString(R.string.tente_novamente), 
															new DialogInterface.OnClickListener() {
									  							@Override
									  							public void onClick(DialogInterface dialog, int which) {
									  								Log.d(TAG, "taskFailed");
									  								dialogManager.dismissAlertDialog();
									  								finish();
									  							}
						 									});
			}
		});

		String url;
		// A requested presentation id selects the per-presentation endpoint; otherwise the
		// endpoint for the current live show is used. Both include the device id.
		if (apresentacaoId >= 0) 
			url = getString(R.string.aovivo_apresentacao, getString(R.string.service_base), usuario.deviceId, apresentacaoId);
		else 
			url = getString(R.string.aovivo, getString(R.string.service_base), usuario.deviceId);
		
		HttpGet request = new HttpGet(url);
		task.execute(request);
	}

	@Override
	public void onBackPressed() {
		if (backListener != null) {
			// doWork returning true means the listener handled the press, and the default back
			// behaviour is skipped.
			if (!backListener.doWork())
				super.onBackPressed();
		}
		else
			super.onBackPressed();
	}
			

	// ############# //
	// ABRE/FECHA DADOS
	// ############# //
	
	public void abreDados() {
		// Shows the top data panel and hides the hint; fechaDados does the reverse.
		findViewById(R.id.dadosTopo).setVisibility(View.VISIBLE);
		findViewById(R.id.dica).setVisibility(View.GONE);
	}
	
	public void fechaDados() {
		findViewById(R.id.dadosTopo).setVisibility(View.GONE);
		findViewById(R.id.dica).setVisibility(View.VISIBLE);
	}
	
	
	
	// ############# //
	// SALVA VOTO
	// ############# //
	private Handler votosHandler = new Handler();
	private SeekBar barraVotos;
	/**
	 * Runs 2 seconds after the last thumb click and posts the current bar value, the device id and
	 * the presentation id as a form. The bar is read when this runs, so only the final value is
	 * sent.
	 */
	private Runnable salvaVoto = new Runnable() {	
		@Override
		public void run() {
			try {
				String url = getString(R.string.votar, getString(R.string.service_base));
				HttpPost request = new HttpPost(url);
				List<NameValuePair> params = new ArrayList<NameValuePair>(3);
				params.add(new BasicNameValuePair("android_id", usuario.deviceId));
				params.add(new BasicNameValuePair("voto", "" + barraVotos.getProgress()));
				// Throws JSONException if apresentacao has no id; that case is only logged and no
				// request is sent.
				params.add(new BasicNameValuePair("apresentacao", "" + apresentacao.getInt("id")));
				request.setEntity(new UrlEncodedFormEntity(params));
				
				// Uses its own task so a vote never touches the shared task that getData runs.
				HttpTask task = new HttpTask();
				task.setTaskHandler(new HttpTaskHandler() {
					@Override
					public void taskSuccessful(JSONObject json) {
						Toast.makeText(AoVivoActivity.this, "Voto salvo com sucesso!", Toast.LENGTH_SHORT).show();
					}
					
					@Override
					public void taskFailed() {
						Log.d(TAG, "Erro");
					}
				});
				task.execute(request);
			} catch (JSONException e) {
				Log.e(TAG, "Erro ao recuperar id da apresentação.");
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				Log.e(TAG, "Erro ao montar os parametros.");
				e.printStackTrace();
			}
		}
	};

	
	
	// ############# //
	// LISTENERS
	// ############# //
	
	private OnClickListener infoClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent it = new Intent(AoVivoActivity.this, ArtistaActivity.class);
			// Passes the model parsed in buildView as an intent extra.
			it.putExtra("artista", artista);
			startActivity(it);
		}
	};
	

	private OnClickListener votoClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			int novoProgresso;
			// Each click moves the vote by 10 and clamps it to 0..100. For example, 95 plus a
			// thumbs up gives 105, which is stored as 100.
			if (v.getId() == R.id.thumbsUp)
				novoProgresso = barraVotos.getProgress() + 10;
			else
				novoProgresso = barraVotos.getProgress() - 10;
			
			if (novoProgresso > 100) novoProgresso = 100;
			else if (novoProgresso < 0) novoProgresso = 0;
			
			barraVotos.setProgress(novoProgresso);
			
			// A cada clique de voto cancelamos o Callback e criamos um novo para daqui a 2s,
			// assim o voto so e salvo 2 segundos depois que o usuario parou de alterar a barra de votos
			votosHandler.removeCallbacks(salvaVoto);
			// Removing before posting restarts the 2-second wait on every click.
			votosHandler.postDelayed(salvaVoto, 2000);
		}
	};
	
	
	private OnTouchListener seekFixoListener = new OnTouchListener() {		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Returning true consumes the event, so the seek bar never reacts to dragging.
			return true;
		}
	};
	

	private OnClickListener btOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			BaseFragment fragment = null;
			Bundle args = new Bundle();
			
			switch (v.getId()) {
				case R.id.btDiretoDoShow:
					// A new fragment is built on every click, and its arguments are the JSON
					// arrays and tags serialized as strings.
					diretoDoShowFragment = new DiretoDoShowFragment();
					fragment = diretoDoShowFragment;
					try {
						args.putString("fotos", dados.getJSONArray("fotos").toString());
						args.putString("videos", dados.getJSONArray("videos").toString());
						args.putString("tags", apresentacao.getString("tags"));
					} catch (JSONException e) {
						Log.e(TAG, "Erro ao recuperar fotos e videos do evento ao vivo.");
						e.printStackTrace();
					}
				break;
				case R.id.btLetras:
					letrasFragment = new LetrasFragment();
					fragment = letrasFragment;
					try {
						args.putString("letras", apresentacao.getJSONArray("letras").toString());
					} catch (JSONException e) {
						Log.e(TAG, "Erro ao recuperar letras do evento ao vivo.");
						e.printStackTrace();
					}
				break;
			}

			// Replacing the container swaps out the previous tab's fragment.
			fragment.setArguments(args);
			if (!fragment.isAdded()) {
				FragmentTransaction fm = getSupportFragmentManager().beginTransaction();
				fm.replace(R.id.fragment_container, fragment);
				fm.commit();
			}
			
			// Only the clicked button stays activated, so it shows as the selected tab.
			btDiretoDoShow.setActivated(false);
			btLetras.setActivated(false);
			v.setActivated(true);
		}
	};

	
	
	// ############# //
	// PROXIMO SHOW
	// ############# //
	
	Runnable runnableProximoShow = new Runnable() {
		@Override
		public void run() {
			getProximoShow();
		}
	};

	public void getProximoShow() {
		String url = getString(R.string.proximo_show, getString(R.string.service_base));
		HttpGet request = new HttpGet(url);
		
		HttpTask proximoShowTask = new HttpTask();
		proximoShowTask.setTaskHandler(new HttpTaskHandler() {
			@Override
			public void taskSuccessful(JSONObject json) {
				try {
					// The first entry is used unless it is the artist now shown, in which case the
					// second is used. With only that one entry, no teaser is added.
					JSONArray shows = json.getJSONArray("artistas");
					if (shows.length() > 0) {
						JSONObject show = shows.getJSONObject(0);
						String message;
						int layoutId;
						
						if (show.getInt("artista_id") == apresentacao.getInt("artista_id")) {
							if (shows.length() > 1)
								show = shows.getJSONObject(1);
							else
								return;
						}
						
						// A live show gets the live layout and just the stage name; otherwise the
						// text reads "próximo artista no" followed by the stage.
						if (show.getBoolean("ao_vivo")) {
							layoutId = R.layout.activity_aovivo__proximo_show_aovivo;
							message = "%s";
						}
						else {
							layoutId = R.layout.activity_aovivo__proximo_show;
							message = "próximo artista no %s";
						}
						
						LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
						LinearLayout showView = (LinearLayout) layoutInflater.inflate(layoutId, rootView, false);
						
						if (show.getBoolean("ao_vivo")) {
							// The tag holds the presentation id that the click handler reads back.
							showView.setTag(show.getInt("apresentacao_id"));
							showView.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									// When this activity was itself opened from a teaser, the
									// click just closes it and returns to the previous one.
									if (apresentacaoAnterior >= 0) {
										Log.d(TAG, "WOW");
										finish();
									}
									else {
										Log.d(TAG, "WOW 2");
										// Opens a new instance for the tagged presentation, marked
										// with apresentacaoAnterior so its own teaser closes it
										// instead of stacking another.
										Intent it = new Intent(AoVivoActivity.this, AoVivoActivity.class);
										it.putExtra("apresentacaoId", (Integer) v.getTag());
										it.putExtra("apresentacaoAnterior", 1);
										startActivity(it);
									}
								}
							});
						}
						
						imageLoader.DisplayImage(show.getString("thumb"), (ImageView) showView.findViewById(R.id.thumbArtista));
						((TextView) showView.findViewById(R.id.palco)).setText(String.format(message, show.getString("palco")));
						((TextView) showView.findViewById(R.id.artistaNome)).setText(show.getString("nome"));
						// Replaces the teaser that an earlier resume added.
						rootView.removeView(proximoShowView);
						// Keeping a reference lets the next lookup remove this teaser before
						// adding its replacement.
						proximoShowView = showView;
						rootView.addView(showView);
					}
				} catch (JSONException e) {
					Log.e(TAG, "Erro ao pegar show ao vivo.");
					e.printStackTrace();
				}
			}
			
			@Override
			public void taskFailed() {}
		});
		
		proximoShowTask.execute(request);
	}
	
}
