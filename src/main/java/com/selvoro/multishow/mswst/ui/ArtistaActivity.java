/*
 * Shows one artist's page from an artist model that arrives as a parcelable in the launching
 * intent. On each resume, buildView is handed to BaseActivity.safeHandleData, which runs it once
 * the inherited HTTP task is no longer running. buildView fills the name, header image, short bio,
 * and photo and video strips, hiding each section whose data is empty and wiring click listeners
 * only for visible ones. The inner adapters, the click listeners and the share action all read the
 * same artista field, and clicks hand off to BiografiaActivity, DiscografiaActivity or outside
 * viewers through intents.
 */
package com.selvoro.multishow.mswst.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvoro.multishow.mswst.R;
import com.selvoro.multishow.mswst.models.ArtistaModel;
import com.selvoro.multishow.mswst.utils.HorizontalListView;
import com.selvoro.multishow.mswst.utils.ImageLoader;
import com.selvoro.multishow.mswst.utils.ResizableImageView;

import java.util.concurrent.Callable;

public class ArtistaActivity extends BaseActivity {
	private final static String TAG = ArtistaActivity.class.getSimpleName();
	
	/**
	 * Set only in onCreate from the "artista" extra, then read by buildView, both adapters, every
	 * click listener and the share action.
	 */
	private ArtistaModel artista;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_artista);

		Bundle args = getIntent().getExtras();
		if (args.containsKey("artista")) {
			artista = (ArtistaModel) args.getParcelable("artista");
		}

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
				
				// The first %s takes the artist name and the second the package name from
				// BaseActivity, so the link points at this app's own store page.
				String msgShare = String.format("Estou por dentro de tudo sobre o %s. Baixe o aplicativo Multishow Ao Vivo e saiba mais sobre seus artistas favoritos! http://play.google.com/store/apps/details?id=%s", artista.nome, package_name);
				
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

	/**
	 * A Callable so BaseActivity can defer it until loading ends; it runs on the main thread
	 * through the handler post, and its return value is ignored by the caller.
	 */
	Callable<Boolean> buildView = new Callable<Boolean>() {
		public Boolean call() {

			ImageLoader imageLoader = new ImageLoader(ArtistaActivity.this);
			
			TextView nomeView = (TextView) findViewById(R.id.artistaNome);
			nomeView.setText(artista.nome);

			
			if (artista.imgTopo != null) {
				ResizableImageView headerView = (ResizableImageView) findViewById(R.id.artistaHeader);
				imageLoader.DisplayImage(artista.imgTopo, headerView);	
			}
			
			TextView bioReduzidaView = (TextView) findViewById(R.id.bio_reduzida);
			LinearLayout bioCompletaView = (LinearLayout) findViewById(R.id.maisInfo);
			
			// An empty short bio hides both the short text and the "more info" link, so the full
			// bio cannot be opened even when artista.bio has text.
			if (artista.bioReduzida == null || artista.bioReduzida.isEmpty()) {
				bioReduzidaView.setVisibility(View.GONE);
				bioCompletaView.setVisibility(View.GONE);
			} else {
				bioReduzidaView.setText(artista.bioReduzida);
				
				// With a short bio shown, the link to the full biography stays visible only when
				// there is a full bio to open.
				if (artista.bio == null || artista.bio.isEmpty()) {
					bioCompletaView.setVisibility(View.GONE);
				} else {
					bioCompletaView.setOnClickListener(bioClick);
				}
			}
			
			TextView discografiaView = (TextView) findViewById(R.id.discografia);

			// Only the count is checked here because discography opens by artist id; zero or a
			// negative count hides the entry.
			if (artista.quantidadeDiscos > 0) {
				discografiaView.setOnClickListener(discografiaClick);
			} else {
				discografiaView.setVisibility(View.GONE);
			}

			HorizontalListView fotosView = (HorizontalListView) findViewById(R.id.fotos);
			// An empty strip hides its title as well; a new adapter is set on each build and reads
			// artista.fotos at draw time.
			if (artista.fotos.size() > 0) {
				fotosView.setAdapter(new FotosAdapter(ArtistaActivity.this));
				fotosView.setOnItemClickListener(fotoOnClick);
			} else {
				findViewById(R.id.titulo_fotos).setVisibility(View.GONE);
				fotosView.setVisibility(View.GONE);
			}

			HorizontalListView videosView = (HorizontalListView) findViewById(R.id.videos);
			if (artista.videos.size() > 0) {
				videosView.setAdapter(new VideosAdapter(ArtistaActivity.this));
				videosView.setOnItemClickListener(videoOnClick);
			} else {
				findViewById(R.id.titulo_videos).setVisibility(View.GONE);
				videosView.setVisibility(View.GONE);
			}

			return true;
		}
	};


	private View.OnClickListener bioClick = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent(ArtistaActivity.this, BiografiaActivity.class);
			intent.putExtra("artistaNome", artista.nome);
			intent.putExtra("bio", artista.bio);
			startActivity(intent);
		}
	};

	private View.OnClickListener discografiaClick = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent(ArtistaActivity.this, DiscografiaActivity.class);
			intent.putExtra("artistaId", artista.id);
			startActivity(intent);
		}
	};


	@Override
	protected void onResume() {
		super.onResume();
		
		// Runs on every resume, so coming back from a child screen rebuilds the views and sets the
		// adapters and listeners again.
		safeHandleData( buildView );
	}

	@Override
	protected void getData() {
		
	}
	
	
	/**
	 * Adapters
	 * 
	 */

	/**
	 * FotosAdapter
	 */
	class FotosAdapter extends BaseAdapter {
		private LayoutInflater inflater = null;
		private Activity activity;

		public FotosAdapter(Activity activity) {
			this.activity = activity;
			inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			return artista.fotos.size();
		}

		/**
		 * getItem and getItemId both return the position; the click listeners look items up in the
		 * artist's lists by that index.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View vi = convertView;
			// convertView is reused when given, so every view below is reset for each position.
			if (convertView == null)
				vi = inflater.inflate(R.layout.fragment_direto_do_show__foto, null);

			ArtistaModel.Foto foto = artista.fotos.get(position);
			ImageLoader imageLoader = new ImageLoader(this.activity);

			TextView nomeView = (TextView) vi.findViewById(R.id.nome);
			ImageView fotoView = (ImageView) vi.findViewById(R.id.foto);
			ImageView thumbView = (ImageView) vi.findViewById(R.id.thumb);
			ImageView bulletView = (ImageView) vi.findViewById(R.id.bullet);

			// The layout has name, thumb and bullet views this strip does not use; hiding them
			// leaves only the photo.
			nomeView.setVisibility(View.GONE);
			thumbView.setVisibility(View.GONE);
			bulletView.setVisibility(View.GONE);
			// Clearing the bitmap first keeps a recycled cell from showing the previous photo
			// while foto.thumb loads.
			fotoView.setImageBitmap(null);
			imageLoader.DisplayImage(foto.thumb, fotoView);

			return vi;
		}
	}

	/**
	 * VideosAdapter
	 */
	class VideosAdapter extends BaseAdapter {
		private LayoutInflater inflater = null;
		private Activity activity;

		public VideosAdapter(Activity activity) {
			this.activity = activity;
			inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			return artista.videos.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			View vi = convertView;
			if (convertView == null)
				vi = inflater.inflate(R.layout.fragment_direto_do_show__video, null);

			ArtistaModel.Video video = artista.videos.get(position);
			ImageLoader imageLoader = new ImageLoader(this.activity);

			ImageView thumbView = (ImageView) vi.findViewById(R.id.thumb);
			// Same reset as in FotosAdapter, so a recycled cell does not show another video's
			// thumbnail while this one loads.
			thumbView.setImageBitmap(null);
			imageLoader.DisplayImage(video.thumb, thumbView);
			
			return vi;
		}

	}

	
	/**
	 * Os onclick
	 */
	private AdapterView.OnItemClickListener fotoOnClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			ArtistaModel.Foto foto = artista.fotos.get(position);

			// Relative paths get the service base prepended, so base "B" and url "/f.jpg" become
			// "B/f.jpg"; the model is changed in place, so later clicks skip the prefix when the
			// base itself starts with "http".
			if (!foto.url.startsWith("http")) {
				foto.url = String.format("%s%s", getString(R.string.service_base), foto.url);
			}
			
			// abrir a foto com o intent do navegador
			Uri urlFoto = Uri.parse(foto.url);
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setDataAndType(urlFoto,"image/*");
			startActivity(intent);
		}
	};
	
	private AdapterView.OnItemClickListener videoOnClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			ArtistaModel.Video video = artista.videos.get(position);

			String videoUrl = video.url;
			
			// The type comes from the URL's extension, so a path ending in .mp4 gives "mp4" and
			// then "video/mp4"; an unknown extension yields null, and the intent then carries only
			// the URI.
			String extension = MimeTypeMap.getFileExtensionFromUrl( videoUrl );
			String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension( extension );
			
			Intent mediaIntent = new Intent( Intent.ACTION_VIEW );
			mediaIntent.setDataAndType( Uri.parse( videoUrl ), mimeType );
			startActivity( mediaIntent );
		}
	};
}
