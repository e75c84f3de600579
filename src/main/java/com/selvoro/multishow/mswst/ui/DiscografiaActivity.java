/*
 * Lists an artist's albums with cover, title and year. onCreate reads "artistaId" and calls
 * getData, whose HTTP success handler appends each entry of the response's "discografia" array to
 * the discografia list. onResume shows a progress dialog and runs buildView through
 * safeHandleData, which attaches a DiscografiaAdapter reading that same list and then dismisses
 * the dialog. A failed request shows an alert that closes the screen.
 */
package com.selvoro.multishow.mswst.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selvoro.multishow.mswst.R;
import com.selvoro.multishow.mswst.models.ArtistaModel.Disco;
import com.selvoro.multishow.mswst.utils.HttpTask;
import com.selvoro.multishow.mswst.utils.ImageLoader;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiscografiaActivity extends BaseActivity {
	
	private static final String TAG = "DiscografiaActivity";

	/**
	 * Keeps its default of 0 when the "artistaId" extra is absent, and is still used in the
	 * request URL.
	 */
	private int artistaId;
	/**
	 * Shared by the HTTP handler, which fills it, and the adapter, which reads it by position;
	 * nothing here clears it, so each successful response appends.
	 */
	private ArrayList<Disco> discografia = new ArrayList<Disco>();
	
	public class DiscografiaAdapter extends BaseAdapter {
		
		private Activity activity;
		private LayoutInflater inflater=null;
		
	    public DiscografiaAdapter(Activity a) {
	        activity = a;
	        
	        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    }
	
		@Override
		public int getCount() {
			return discografia.size();
		}
	
		@Override
		public Object getItem(int position) {
			return position;
		}
	
		@Override
		public long getItemId(int position) {
			return position;
		}
	
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			View vi = convertView;
			Disco disco = discografia.get(position);
			ImageLoader imageLoader = new ImageLoader(DiscografiaActivity.this);			
			
			// Only a missing convertView is inflated, and recycled rows are refilled below.
			if(null == convertView) {
				vi = inflater.inflate(R.layout.activity_discografia__disco, null);
			}
			
			ImageView capaView = (ImageView) vi.findViewById(R.id.capa);
			TextView nomeAlbumView = (TextView) vi.findViewById(R.id.nomeAlbum);
			TextView anoAlbumView = (TextView) vi.findViewById(R.id.anoAlbum);
			
			// The cover is cleared first so a recycled row does not show the previous album's
			// cover while the new one loads.
			capaView.setImageBitmap(null);
			
			nomeAlbumView.setText(disco.titulo);
			// The year is wrapped in parentheses, e.g. 1999 shows as "(1999)".
			anoAlbumView.setText(String.format("(%s)", disco.ano));
			 
			imageLoader.DisplayImage(disco.capa, capaView);
			
			return vi;
		}
	}
	
	/**
	 * Binds the list to the current contents of discografia and closes the dialog opened in
	 * onResume.
	 */
	Callable<Boolean> buildView = new Callable<Boolean>() {
        public Boolean call() throws Exception {
			
        	ListView discografiaView = (ListView) findViewById(R.id.discografia);
        	discografiaView.setAdapter(new DiscografiaAdapter(DiscografiaActivity.this));
			
	        dialogManager.dismissProgressDialog();
			
			return true;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_discografia);
		
		Bundle b = this.getIntent().getExtras();
		if(b.containsKey("artistaId")) {
			artistaId = b.getInt("artistaId");
		}
		
		getData();
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        
        boolean handled = true;
        
		switch (item.getItemId()) {
		 case android.R.id.home:
            finish();
            break;
		 default:
            handled = super.onOptionsItemSelected(item);            
        }
		
		return handled;
	}
	
	@Override
	protected void onResume() {
		
		super.onResume();
		
		// Shown on every resume and dismissed at the end of buildView.
		dialogManager.showProgressDialog("Carregando ...");

		safeHandleData(buildView);
	}
	
	@Override
	protected void getData() {

		// A finished task is replaced before reuse, and an unfinished one only gets the new
		// handler.
		if(task.isFinished()) {
			task = new HttpTask();
		}
		
		// Seta o listener, que vai ser chamado de acordo com o resultado da tarefa sendo bem sucedida ou não
		task.setTaskHandler(new HttpTask.HttpTaskHandler() {
			@Override
			public void taskSuccessful(JSONObject json) {
				try {
					
					JSONArray _discografia = json.getJSONArray("discografia");
					
					// A parse error in one entry stops the loop, and entries already added stay in
					// the list.
					for(int i=0; i < _discografia.length(); i++) {
						Disco disco = new Disco(_discografia.getJSONObject(i));
						discografia.add(disco);
					}
	
                } catch(JSONException e) {         
                	Log.e(TAG, "Erro ao parsear disco.");
                	e.printStackTrace();
                }
			}

			@Override
			public void taskFailed() {
				// Essa tarefa require internet, sem isso nada pode ser feito
				
				dialogManager.showAlertDialog(DiscografiaActivity.this, 
						DiscografiaActivity.this.getString(R.string.falha_conexao), DiscografiaActivity.this.getString(R.string.tente_novamente), 
						new DialogInterface.OnClickListener() {
				            // Without the response nothing can be listed, so dismissing the alert
				            // closes the screen.
				            public void onClick(DialogInterface dialog, int which) {
				            	Log.d(TAG, "taskFailed");
				                dialogManager.dismissAlertDialog();
				                finish();
				            }
				        });
			}
		});
		
		// The URL is the discografia string resource formatted with the service base and the
		// artist id.
		HttpGet request = new HttpGet(getString(R.string.discografia, getString(R.string.service_base), artistaId));
		task.execute(request);
	}
}
