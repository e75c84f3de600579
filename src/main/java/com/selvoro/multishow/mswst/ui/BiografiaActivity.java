/*
 * Shows an artist's full biography. onCreate reads the name and text from the "artistaNome" and
 * "bio" extras, then hands buildView to safeHandleData, which writes them into two text views once
 * BaseActivity's task is idle. The share menu builds the same store-link message as
 * ArtistaActivity from the stored name.
 */
package com.selvoro.multishow.mswst.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.selvoro.multishow.mswst.R;

import java.util.concurrent.Callable;

public class BiografiaActivity extends BaseActivity {

	/**
	 * Declared before the fields it reads, which works because they are read only when call runs
	 * after onCreate.
	 */
	private Callable<Boolean> buildView = new Callable<Boolean>() {
		public Boolean call() throws Exception {
			TextView artistaNomeView = (TextView) findViewById(R.id.artistaNome);
			TextView bio = (TextView) findViewById(R.id.bio);
			
			artistaNomeView.setText(artistaNome);
			bio.setText(BiografiaActivity.this.bio);
			return true;
		}
	};

	private String artistaNome;
	private String bio;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_biografia);
		
		Bundle args = getIntent().getExtras();
		if( args.containsKey("artistaNome") ) {
			artistaNome = args.getString("artistaNome");
		}
		
		if( args.containsKey("bio") ) {
			bio = args.getString("bio");
		}
		
		// Called after setContentView, so the views buildView looks up already exist when the
		// posted check runs.
		safeHandleData(this.buildView);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.share_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
			case R.id.action_share: {
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				
				// Uses the name from the extras; if "artistaNome" was absent the field is null and
				// String.format prints "null".
				String msgShare = String.format("Estou por dentro de tudo sobre o %s. Baixe o aplicativo Multishow Ao Vivo e saiba mais sobre seus artistas favoritos! http://play.google.com/store/apps/details?id=%s", this.artistaNome, package_name);
				
				shareIntent.putExtra(Intent.EXTRA_TITLE, "Multishow Ao Vivo");
				shareIntent.putExtra(Intent.EXTRA_TEXT, msgShare);
	
				startActivity(shareIntent);
				break;
			}
			case android.R.id.home: {
				finish();
				break;
			}
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}
	
	@Override
	protected void getData() {
		
	}

}
