/*
 * Shows one live performance: onCreate reads the optional performance ids from the launching
 * intent and starts an HTTP GET whose success handler stores the response in dados, and onResume
 * shows a progress dialog and hands buildView to safeHandleData. buildView fills the header,
 * stage, artist, vote bars and thumbs buttons from dados, selects the default tab and then
 * schedules the next-show lookup. Thumbs taps move the user's vote bar and, after a pause, POST
 * its value. The two tab buttons swap fragments in one container, and getProximoShow overlays a
 * card for another artist on the root layout.
 */
package com.selvoro.multishow.mswst.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.selvoro.multishow.mswst.R;
import com.selvoro.multishow.mswst.models.ArtistaModel;
import com.selvoro.multishow.mswst.utils.HttpTask;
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

public class NovoAoVivoActivity extends BaseActivity {

	static final String TAG = "AoVivoActivity";
	private FrameLayout rootView;
	private LinearLayout layerPlayView;
	private BaseFragment diretoDoShowFragment, letrasFragment;
	/**
	 * -1 means no specific performance, so getData requests the current live show instead.
	 */
	private int apresentacaoId = -1;
	private JSONObject apresentacao, dados;
	private ArtistaModel artista;
	/**
	 * Debounces vote posting: each thumbs tap cancels the pending salvaVoto and reposts it.
	 */
	private Handler votosHandler = new Handler();
	/**
	 * Stays -1 unless the intent carries apresentacaoAnterior; any value of 0 or more makes the
	 * next-show card finish this screen instead of opening another one.
	 */
	private int apresentacaoAnterior = -1;
	private ImageView artistaThumbView;
	/**
	 * The next-show card currently overlaid on rootView, or null before the first one is added.
	 */
	private View proximoShowView;
	private SeekBar barraVotos;

	protected Button btDiretoDoShow, btLetras;

	/**
	 * When set, onBackPressed asks it first; doWork returning true consumes the back press.
	 */
	public BackListener backListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_novo_aovivo);
		rootView = (FrameLayout) findViewById(R.id.rootView);
		layerPlayView = (LinearLayout) findViewById(R.id.layerPlay);
		Bundle extras = getIntent().getExtras();
		Log.d(TAG, "" + extras);
		if (extras != null) {
			if (extras.containsKey("apresentacaoId")) {
				this.apresentacaoId = extras.getInt("apresentacaoId");
				Log.d(TAG, "apresentacaoId: " + apresentacaoId);
			}
			if (extras.containsKey("apresentacaoAnterior")) {
				this.apresentacaoAnterior = extras.getInt("apresentacaoAnterior");
				Log.d(TAG, "apresentacaoAnterior: " + apresentacaoAnterior);
			}
		}

		// Without an active broadcast the play layer is hidden; the header click in buildView
		// checks the same flag before opening TransmissaoActivity.
		if (!evento.transmissaoAtiva) {
			layerPlayView.setVisibility(View.GONE);
		}

		// Only starts the request; its success handler fills dados, which buildView reads later
		// from onResume.
		getData();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.share_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				this.finish();
				break;
			case R.id.action_share:
				// Does nothing before buildView has set artista, and buildView leaves artista null
				// when parsing fails.
				if (artista == null) {
					break;
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				String msg = String.format(
						"Estou assistindo ao show do (a) %s ao vivo no Multishow! http://play.google.com/store/apps/details?id=%s",
					artista.nome, package_name);
				sendIntent.putExtra(Intent.EXTRA_TITLE, "Multishow Ao Vivo");
				sendIntent.putExtra(Intent.EXTRA_TEXT, msg);

				startActivity(sendIntent);
				break;
			default:
				return super.onOptionsItemSelected(item);
		}

		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// buildView dismisses this dialog on both its success path and its JSON-failure path.
		dialogManager.showProgressDialog("Carregando ...");
		safeHandleData(buildView);
	}

	@Override
	protected void getData() {

		// The same task is reused unless it has finished, in which case a new HttpTask replaces it
		// before the handler is attached.
		if (task.isFinished()) {
			task = new HttpTask();
		}

		task.setTaskHandler(new HttpTask.HttpTaskHandler() {

			@Override
			public void taskSuccessful(JSONObject dados) {
				NovoAoVivoActivity.this.dados = dados;
			}

			@Override
			public void taskFailed() {
				// A failed load offers no retry here: confirming the alert closes the screen.
				dialogManager.showAlertDialog(NovoAoVivoActivity.this, getString(R.string.falha_conexao),
						getString(R.string.tente_novamente), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Log.d(TAG, "taskFailed");
						dialogManager.dismissAlertDialog();
						finish();
					}
				});
			}
		});

		String url;

		// Example: apresentacaoId 42 selects the per-performance URL built from the device id and
		// 42; the default -1 selects the current live URL.
		if (apresentacaoId >= 0) {
			url = getString(R.string.aovivo_apresentacao, getString(R.string.service_base), usuario.deviceId, apresentacaoId);
		} else {
			url = getString(R.string.aovivo, getString(R.string.service_base), usuario.deviceId);
		}

		HttpGet get = new HttpGet(url);
		task.execute(get);
	}

	Callable<Boolean> buildView = new Callable<Boolean>() {

		// Returns false on any missing or mistyped JSON key, which dismisses the progress dialog
		// and skips the next-show lookup below.
		public Boolean call() {
			ImageLoader imageLoader = new ImageLoader(getApplicationContext());

			try {
				apresentacao = dados.getJSONObject("vivo");
				artista = new ArtistaModel(apresentacao.getJSONObject("artista"));

				Boolean finalizada = apresentacao.getBoolean("finalizada");

				ImageView artistaHeader = (ImageView) findViewById(R.id.artistaHeader);
				// The header path from the JSON is appended directly to the service base, with no
				// separator added.
				String urlTopo = String.format("%s%s", getString(R.string.service_base), apresentacao.getString("header"));
				imageLoader.DisplayImage(urlTopo, artistaHeader);
				artistaHeader.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						if (evento.transmissaoAtiva) {
							Intent intent = new Intent(NovoAoVivoActivity.this, TransmissaoActivity.class);
							startActivity(intent);
						}
					}
				});

				TextView palcoNomeView = (TextView) findViewById(R.id.palcoNome);

				// Only a running show sets the action bar title; a finished one keeps whatever
				// title the bar already had.
				if (finalizada) {
					palcoNomeView.setText("Show Encerrado");
				} else {
					getActionBar().setTitle(String.format("Ao vivo - %s", apresentacao.getString("palco_id")));
					palcoNomeView.setText(String.format("Ao vivo no %s", apresentacao.getString("palco_id")));
				}

				TextView artistaNome = (TextView) findViewById(R.id.artistaNome);
				artistaNome.setText(apresentacao.getString("nome"));

				artistaThumbView = (ImageView) findViewById(R.id.artistaThumb);
				// The thumb comes from this performance's artist.
				imageLoader.DisplayImage(artista.thumb, artistaThumbView);

				View maisInfo = findViewById(R.id.maisInfo);

				// Only the presence of artista_url is checked; the info screen is given the
				// ArtistaModel, not that URL.
				if (apresentacao.has("artista_url")) {
					maisInfo.setOnClickListener(infoClickListener);
				} else {
					maisInfo.setVisibility(View.GONE);
				}

				SeekBar barraVotosGalera = (SeekBar) findViewById(R.id.barraVotosGalera);
				barraVotos = (SeekBar) findViewById(R.id.barraVotos);
				// Both bars are display-only: the touch listener swallows every touch, so progress
				// changes only through setProgress.
				barraVotosGalera.setOnTouchListener(seekFixoListener);
				barraVotos.setOnTouchListener(seekFixoListener);

				ImageView thumbsUp = (ImageView) findViewById(R.id.thumbsUp);
				ImageView thumbsDown = (ImageView) findViewById(R.id.thumbsDown);

				// A finished show gets the off images and no click listeners, so no vote can be
				// sent for it.
				if (apresentacao.getBoolean("finalizada")) {
					//Muda as imagens dos botões do thumbs-up/thumbs-down para desativados;
					thumbsUp.setImageResource(R.drawable.thumb_up_off);
					thumbsDown.setImageResource(R.drawable.thumb_down_off);
				} else {
					//Cria o listener para os botões do thumbs-up/thumbs-down;
					thumbsUp.setOnClickListener(votoClickListener);
					thumbsDown.setOnClickListener(votoClickListener);
				}

				// Both vote values are read from the top level of dados, not from the vivo object.
				barraVotos.setProgress(dados.getInt("voto_usuario"));
				barraVotosGalera.setProgress(dados.getInt("votos_galera"));

				btDiretoDoShow = (Button) findViewById(R.id.btDiretoDoShow);
				btLetras = (Button) findViewById(R.id.btLetras);

				btDiretoDoShow.setOnClickListener(btOnClickListener);
				btLetras.setOnClickListener(btOnClickListener);

				// The simulated click loads the DiretoDoShow tab as the default and marks its
				// button active.
				btDiretoDoShow.performClick();

			} catch (JSONException e) {
				Log.e(TAG, "Erro ao parsear apresentacao ao vivo.");
				e.printStackTrace();
				dialogManager.dismissProgressDialog();

				return false;
			}

			// A zero delay still queues the next-show request on layoutHandler instead of running
			// it inside this call.
			layoutHandler.postDelayed(runnableProximoShow, 0);
			dialogManager.dismissProgressDialog();

			return true;
		}
	};


	/**
	 * Sends the current vote bar value as a form POST with the device id and the performance id;
	 * it runs from votosHandler two seconds after the last thumbs tap.
	 */
	private Runnable salvaVoto = new Runnable() {
		public void run() {
			try {
				String url = getString(R.string.votar, getString(R.string.service_base));

				HttpPost request = new HttpPost(url);
				List<NameValuePair> params = new ArrayList<NameValuePair>(3);

				params.add(new BasicNameValuePair("android_id", usuario.deviceId));
				params.add(new BasicNameValuePair("voto", barraVotos.getProgress() + ""));
				params.add(new BasicNameValuePair("apresentacao", apresentacao.getInt("id") + ""));

				request.setEntity(new UrlEncodedFormEntity(params));

				// A fresh HttpTask per vote keeps it separate from the screen's loading task.
				HttpTask task = new HttpTask();

				task.setTaskHandler(new HttpTask.HttpTaskHandler() {

					public void taskSuccessful(JSONObject dados) {
						Toast.makeText(NovoAoVivoActivity.this, "Voto salvo com sucesso!", Toast.LENGTH_SHORT).show();
					}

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

	private View.OnClickListener infoClickListener = new View.OnClickListener() {

		public void onClick(View v) {
			Intent intent = new Intent(NovoAoVivoActivity.this, ArtistaActivity.class);
			intent.putExtra("artista", artista);
			startActivity(intent);
		}
	};

	private View.OnClickListener votoClickListener = new View.OnClickListener() {

		public void onClick(View v) {
			int novoProgresso;

			// Each tap moves the bar by 10 in the tapped direction.
			if (v.getId() == R.id.thumbsUp) {
				novoProgresso = barraVotos.getProgress() + 10;
			} else {
				novoProgresso = barraVotos.getProgress() - 10;
			}

			// Example: progress 95 plus 10 gives 105, clamped to 100; 5 minus 10 gives -5, clamped
			// to 0.
			if (novoProgresso > 100) {
				novoProgresso = 100;
			} else if (novoProgresso < 0) {
				novoProgresso = 0;
			}

			barraVotos.setProgress(novoProgresso);

			// Cancelling before reposting means rapid taps send one POST carrying the final value,
			// 2 seconds after the last tap.
			votosHandler.removeCallbacks(salvaVoto);
			votosHandler.postDelayed(salvaVoto, 2000);
		}
	};

	private View.OnTouchListener seekFixoListener = new View.OnTouchListener() {

		public boolean onTouch(View v, MotionEvent event) {
			// Returning true consumes the event, so the SeekBar never handles the drag.
			return true;
		}
	};

	@Override
	public void onBackPressed() {
		// doWork returning false falls through to the default back handling, the same as when no
		// listener is set.
		if (backListener != null) {
			if (!backListener.doWork())
				super.onBackPressed();
		}
		else
			super.onBackPressed();
	}

	/**
	 * Shows the top data panel and hides the hint; fechaDados does the reverse.
	 */
	public void abreDados() {
		findViewById(R.id.dadosTopo).setVisibility(View.VISIBLE);
		findViewById(R.id.dica).setVisibility(View.GONE);
	}

	public void fechaDados() {
		findViewById(R.id.dadosTopo).setVisibility(View.GONE);
		findViewById(R.id.dica).setVisibility(View.VISIBLE);
	}

	private View.OnClickListener btOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			BaseFragment fragment = null;
			Bundle args = new Bundle();

			switch (v.getId()) {
				case R.id.btDiretoDoShow:

					// A new fragment is built on every tap, so switching tabs rebuilds its content
					// from dados.
					diretoDoShowFragment = new DiretoDoShowFragment();
					fragment = diretoDoShowFragment;

					// If a key is missing, the error is logged and the fragment is still shown
					// with whatever arguments were put before the failure.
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

			fragment.setArguments(args);

			if (!fragment.isAdded()) {
				FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
				transaction.replace(R.id.fragment_container, fragment);
				transaction.commit();
			}

			// Clears both buttons and then marks the tapped one, so exactly one tab looks active.
			btDiretoDoShow.setActivated(false);
			btLetras.setActivated(false);
			v.setActivated(true);
		}
	};

	/**
	 * Fetches the upcoming-artists list and overlays a card for the first entry that is not the
	 * current artist; a failed request changes nothing.
	 */
	public void getProximoShow() {
		String url = getString(R.string.proximo_show, getString(R.string.service_base));
		HttpGet get = new HttpGet(url);
		HttpTask task = new HttpTask();

		task.setTaskHandler(new HttpTask.HttpTaskHandler() {

			public void taskFailed() {
			}

			public void taskSuccessful(JSONObject dados) {
				try {
					JSONArray proximasApresentacoes = dados.getJSONArray("artistas");

					if (proximasApresentacoes.length() > 0) {
						JSONObject artista = proximasApresentacoes.getJSONObject(0);

						// Example: if entry 0 has the same artista_id as this performance, entry 1
						// is used; with only that one entry, nothing changes and any earlier card
						// stays.
						if (artista.getInt("artista_id") == apresentacao.getInt("artista_id")) {
							if (proximasApresentacoes.length() > 1) {
								artista = proximasApresentacoes.getJSONObject(1);
							} else {
								return;
							}
						}

						int layoutId;
						String palcoFormat;

						// Live artists get the live layout and only the stage name; others get the
						// next-artist layout with "próximo artista no" before the stage.
						if (artista.getBoolean("ao_vivo")) {
							layoutId = R.layout.activity_aovivo__proximo_show_aovivo;
							palcoFormat = "%s";
						} else {
							layoutId = R.layout.activity_aovivo__proximo_show;
							palcoFormat = "próximo artista no %s";
						}

						LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						LinearLayout layout = (LinearLayout) inflater.inflate(layoutId, rootView, false);

						if (artista.getBoolean("ao_vivo")) {
							// The tag carries the performance id to the click handler, which reads
							// it back from the clicked view.
							layout.setTag(Integer.valueOf(artista.getInt("apresentacao_id")));

							layout.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									// A screen opened from another screen's card just finishes
									// back to it, so tapping cards does not keep stacking screens;
									// a first screen opens a new one marked with
									// apresentacaoAnterior 1.
									if (apresentacaoAnterior >= 0) {
										Log.d(TAG, "WOW");

										finish();
									} else {
										Log.d(TAG, "WOW 2");

										Intent intent = new Intent(NovoAoVivoActivity.this, NovoAoVivoActivity.class);
										intent.putExtra("apresentacaoId", (Integer) v.getTag());
										intent.putExtra("apresentacaoAnterior", 1);
										startActivity(intent);
									}

								}
							});
						}

						// This imageLoader is not the local one created inside buildView.
						imageLoader.DisplayImage(artista.getString("thumb"), ((ImageView) layout.findViewById(R.id.thumbArtista)));
						((TextView) layout.findViewById(R.id.palco)).setText(String.format(palcoFormat, artista.getString("palco")));
						((TextView) layout.findViewById(R.id.artistaNome)).setText(artista.getString("nome"));
						// The card is added on top of the root FrameLayout, in place of the one
						// an earlier call to getProximoShow added.
						rootView.removeView(proximoShowView);
						proximoShowView = layout;
						rootView.addView(layout);
					}
				} catch (JSONException e) {
					Log.e(TAG, "Erro ao pegar show ao vivo.");
					e.printStackTrace();
				}
			}
		});

		task.execute(get);
	}

	/**
	 * Wraps getProximoShow so that buildView can post it to layoutHandler.
	 */
	Runnable runnableProximoShow = new Runnable() {

		public void run() {
			getProximoShow();
		}
	};
}
