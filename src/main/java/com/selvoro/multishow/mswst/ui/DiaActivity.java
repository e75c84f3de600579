/*
 * Shows the detail screen for one day of scheduled performances. onCreate reads the day id from
 * the launching intent, getData fetches that day's JSON over HTTP and wraps it in a DiaModel, and
 * buildView, handed to safeHandleData, fills in the header, the date line, the description and one
 * table per stage with a row per performance. After the first layout pass the description is cut
 * to three lines, with a toggle that expands it. Table and row view ids are set to list indexes,
 * so a tapped row can find its performance and open ArtistaActivity with that artist.
 */
package com.selvoro.multishow.mswst.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.selvoro.multishow.mswst.R;
import com.selvoro.multishow.mswst.models.ApresentacaoModel;
import com.selvoro.multishow.mswst.models.DiaModel;
import com.selvoro.multishow.mswst.models.PalcoModel;
import com.selvoro.multishow.mswst.utils.HttpTask;
import com.selvoro.multishow.mswst.utils.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONObject;

public class DiaActivity extends BaseActivity {

	public static final String TAG = "DiaActivity";

	/**
	 * Day id from the "dia_id" extra, substituted into the detail request URL in getData.
	 */
	private int diaId;
	/**
	 * Assigned in taskSuccessful just before buildView is queued, so buildView reads a parsed
	 * model.
	 */
	private DiaModel dia;
	private ImageLoader imageLoader;
	protected ViewTreeObserver descricaoViewTreeObserver;
	/**
	 * True while the description shows the shortened text; the "continue reading" tap flips this
	 * flag and the text together.
	 */
	protected Boolean descricaoViewEllipsized = false;
	protected ViewTreeObserver.OnGlobalLayoutListener descricaoLayoutListener;
	protected TextView descricaoView;
	protected LinearLayout continuarLendoView;
	/**
	 * Text for the collapsed state: the first three lines cut short with "...", or the whole text
	 * when it already fits in three lines.
	 */
	private String descricaoViewEllipsizedText;

	/**
	 * Builds every view from dia and ends by dismissing the progress dialog opened in onCreate.
	 */
	Callable<Boolean> buildView = new Callable<Boolean>() {
        public Boolean call() throws Exception {
			
			DiaActivity.this.getActionBar().setTitle(dia.destaque.chapeu);

			ImageView headerView = (ImageView) findViewById(R.id.header);
			TextView dataView = (TextView) findViewById(R.id.data);
			TextView tituloView = (TextView) findViewById(R.id.titulo);
			continuarLendoView = (LinearLayout) findViewById(R.id.maisInfo);
			
			imageLoader.DisplayImage(dia.imagemTopo, headerView);

			// Only day and month are shown, e.g. 7 March formats as "07/03".
			SimpleDateFormat format = new SimpleDateFormat("dd/MM");

			// With an hour the line reads like "Sábado - 07/03 | 21h", and without one just
			// "Sábado - 07/03".
			if (dia.hora != null) {
				dataView.setText(String.format("%s - %s | %s", dia.diaSemana, format.format(dia.data), dia.hora));
			} else {
				dataView.setText(String.format("%s - %s", dia.diaSemana, format.format(dia.data)));
			}

			tituloView.setText(dia.destaque.titulo);
			
			descricaoView = (TextView)findViewById(R.id.descricao);

			// The layout listener is registered before the text is set, so on the next layout pass
			// it measures the full description.
			ellipsizeDescricao();

			descricaoView.setText(dia.descricao);

			LinearLayout palcosView = (LinearLayout) findViewById(R.id.palcos);
			
			// tbId counts stages and becomes each table's view id, equal to that stage's index in
			// dia.palcos; the row click handler relies on this.
			int tbId = 0;
			for(PalcoModel palco: dia.palcos) {
				TableLayout palcoView = (TableLayout) View.inflate(getBaseContext(), R.layout.activity_dia__palco, null);
				palcoView.setId(tbId);
				
	        	TextView nomePalcoView = (TextView) palcoView.findViewById(R.id.nomePalco);
	        	nomePalcoView.setText(palco.nome);
				
	        	// trId restarts at 0 for each stage and becomes each row's id, equal to the
	        	// performance's index in palco.apresentacoes.
	        	int trId = 0;
	        	List<TableRow> bandas = new ArrayList<TableRow>();
				for(ApresentacaoModel apresentacao: palco.apresentacoes) {
		        	TableRow bandaView = (TableRow) View.inflate(getBaseContext(), R.layout.activity_dia__palco__banda, null);
		        	bandaView.setId(trId);
		        	
		        	ImageView thumbView = (ImageView) bandaView.findViewById(R.id.thumb);
		        	imageLoader.DisplayImage(apresentacao.artista.thumb, thumbView);
		        	
		        	TextView nomeBandaView = (TextView) bandaView.findViewById(R.id.nomeBanda);
		        	nomeBandaView.setText(apresentacao.artista.nome);
		        	
		        	TextView horaView = (TextView) bandaView.findViewById(R.id.hora);
		        	
		        	// A finished performance shows "show encerrado" instead of its time text.
		        	if (apresentacao.finalizada) {
		        		horaView.setText("show encerrado");
		        	} else {
		        		horaView.setText(apresentacao.horaTexto);
		        	}

		        	// The on-air label is only ever made visible here; otherwise it keeps the
		        	// visibility set in the layout.
		        	if (apresentacao.aoVivo) {
		        		TextView noArView = (TextView) bandaView.findViewById(R.id.labelNoAr);
		        		noArView.setVisibility(View.VISIBLE);
		        	}

		        	bandaView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							
							// The row's parent is the stage table it was added to, so the table id
							// gives the stage index and the row id gives the performance index,
							// e.g. the third row of the second stage reads
							// palcos.get(1).apresentacoes.get(2).
							TableLayout parentTb = (TableLayout) v.getParent();
							ApresentacaoModel apresentacao = dia.palcos.get(parentTb.getId()).apresentacoes.get(v.getId());
							Intent myIntent = new Intent(DiaActivity.this, ArtistaActivity.class);
							myIntent.putExtra("artista", apresentacao.artista);
							
							DiaActivity.this.startActivity(myIntent);
						}
					});
		        	
		        	palcoView.addView(bandaView);
		        	trId++;
				}
				
				palcosView.addView(palcoView);
				tbId++;
			}
			
			// Closes the "Carregando" dialog shown in onCreate once all views are built.
			DiaActivity.this.dialogManager.dismissProgressDialog();
			
			return true;
		}

		private void ellipsizeDescricao() {
			
			descricaoViewTreeObserver = descricaoView.getViewTreeObserver();

			descricaoLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
				   
				@SuppressWarnings("deprecation")
				@Override
				public void onGlobalLayout() {
					ViewTreeObserver obs = descricaoView.getViewTreeObserver();

					// The listener removes itself first, so the cutting runs on one layout pass
					// only and not again after the setText calls below change the layout.
					obs.removeGlobalOnLayoutListener(this);

					if (descricaoView.getLineCount() > 3) {
						// getLineEnd(2) is the character offset where the third line ends; three
						// characters are dropped to make room for "...", e.g. an end offset of 120
						// keeps characters 0 to 116 and appends "...".
						int lineEndIndex = descricaoView.getLayout().getLineEnd(2);
						descricaoViewEllipsizedText = descricaoView.getText().subSequence(0, lineEndIndex - 3) + "...";
						descricaoView.setText(descricaoViewEllipsizedText);
						descricaoViewEllipsized = true;
					} else {
						// Text that fits in three lines stays whole, and the "continue reading"
						// view keeps the visibility set in the layout.
						descricaoViewEllipsized = false;
						descricaoViewEllipsizedText = (String) descricaoView.getText();
					}

					if (descricaoViewEllipsized) {
						continuarLendoView.setVisibility(View.VISIBLE);
						continuarLendoView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Each tap swaps between the full description from dia and the
								// saved shortened text, flipping the flag to match.
								if (descricaoViewEllipsized) {
									descricaoView.setText(dia.descricao);
									descricaoViewEllipsized = false;
								} else {
									descricaoView.setText(descricaoViewEllipsizedText);
									descricaoViewEllipsized = true;
								}
							}
						});
					}
				}
            };

			descricaoViewTreeObserver.addOnGlobalLayoutListener(descricaoLayoutListener);
		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_dia);
		
		dialogManager.showProgressDialog("Carregando");
		
		// The launching intent must carry extras; if the "dia_id" key is missing, the
		// connection-failure alert is shown and dismissing it closes the screen.
		Bundle b = getIntent().getExtras();
		
		if(!b.containsKey("dia_id")) {
			Log.e(TAG, "ID do dia não informada");

			dialogManager.showAlertDialog(this,
				this.getString(R.string.falha_conexao), this.getString(R.string.tente_novamente), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialogManager.dismissAlertDialog();
						finish();
					}
				});
		} else {
		
			diaId = b.getInt("dia_id");
	
			// The image loader is created only on this path, before getData, because buildView
			// uses it for the header and the thumbnails.
			imageLoader = new ImageLoader(this);
			
			getData();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) { 
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.share_menu, menu);
		return true;
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        
        // handled starts true, and only unknown items fall back to the superclass result.
        boolean handled = true;
 		
 		switch (item.getItemId()) {
		 case android.R.id.home:
			finish();
			break;
		 case R.id.action_share:
			 Intent shareIntent = new Intent(Intent.ACTION_SEND);
			 shareIntent.setType("text/plain");
			 
			 // package_name is not declared in this class and comes from the base class; it fills
			 // the store link in the shared text.
			 String msgShare = String.format(
					 "Baixe o aplicativo Multishow Ao Vivo e confira o calend\u00e1rio de shows ao vivo no Multishow! http://play.google.com/store/apps/details?id=%s", package_name);
			 shareIntent.putExtra(Intent.EXTRA_TITLE, "Multishow Ao Vivo");
			 shareIntent.putExtra(Intent.EXTRA_TEXT, msgShare);
			 
			 startActivity(shareIntent);
			 break;
		 default:
			 handled = super.onOptionsItemSelected(item);
	     }
 		
 		return handled;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void getData() {

		// A finished task is replaced with a new HttpTask, while an unfinished one is reused with
		// the handler set below.
		if(task.isFinished()) {
			task = new HttpTask();
		}

		task.setTaskHandler(new HttpTask.HttpTaskHandler() {
			@Override
			public void taskSuccessful(JSONObject json) {
				
				dia = new DiaModel(json);
			
				safeHandleData(buildView);
			}

			@Override
			public void taskFailed() {
				
				// Essa tarefa require internet, sem isso nada pode ser feito
				dialogManager.showAlertDialog(DiaActivity.this, 
						DiaActivity.this.getString(R.string.falha_conexao), DiaActivity.this.getString(R.string.tente_novamente), 
						new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog, int which) {
				            	Log.d(TAG, "taskFailed");
				                dialogManager.dismissAlertDialog();
				                finish();
				            }
				        });
			}
		});
		// The URL is the detalheprogramacao string resource formatted with the service base and
		// the day id.
		HttpGet request = new HttpGet(getString(R.string.detalheprogramacao, getString(R.string.service_base), diaId));
		task.execute(request);
	}
	
}
