/*
 * Shows a show's photos and videos in two horizontal lists, with a line of tags above the photos.
 * onCreate parses the "fotos" and "videos" arguments as JSON arrays and keeps "tags" as text;
 * onResume gives each list its adapter, or hides that section when the array is missing or empty.
 * The adapters and the click listeners read the same fotos and videos fields by position, so a
 * tapped position maps straight to the JSON entry that drew it. Taps open the photo or video URL
 * through an ACTION_VIEW intent.
 */
package com.selvoro.multishow.mswst.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.selvoro.multishow.mswst.R;
import com.selvoro.multishow.mswst.utils.HorizontalListView;
import com.selvoro.multishow.mswst.utils.ImageLoader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiretoDoShowFragment extends BaseFragment {

	/**
	 * Photo entries, each read for "usuario", "imagem_url" and "avatar_url"; null when the
	 * argument is absent.
	 */
	private JSONArray fotos;
	/**
	 * Video entries, each read for "thumb_video" and "url_video".
	 */
	private JSONArray videos;
	private String tags;
	
	private View rootView;
	
	public static final String TAG = "DiretoDoShowFragment";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle args = this.getArguments();
		// All three arguments are read in one try block, so a parse error in "fotos" also leaves
		// videos and tags unset.
		try {
			if(args.containsKey("fotos")) {
				fotos = new JSONArray(args.getString("fotos"));
			}
			if(args.containsKey("videos")) {
				videos = new JSONArray(args.getString("videos"));
			}
			if(args.containsKey("tags")) {
				tags = args.getString("tags");
			}
		} catch (JSONException e) {
			Log.e(TAG, "Erro ao parsear fotos, videos e tags.");
			e.printStackTrace();
		}
	}
	
	/**
	 * Nothing is fetched here; all content comes from the arguments read in onCreate.
	 */
	@Override
	protected void getData() {
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_direto_do_show, container, false);
		
		return rootView;
	}
	
	/**
	 * Views are bound again on every resume, each time with a new adapter.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		TextView tagsView = (TextView) rootView.findViewById(R.id.tags);
		tagsView.setText(tags);
		
		HorizontalListView fotosView = (HorizontalListView) rootView.findViewById(R.id.fotos);
		// A missing or empty photo array hides the tags line as well as the photo section.
		if(fotos == null || fotos.length() <= 0) {
			
			View fotosTitulo = rootView.findViewById(R.id.fotos_titulo);
			fotosTitulo.setVisibility(View.GONE);
			fotosView.setVisibility(View.GONE);
			tagsView.setVisibility(View.GONE);
			
		} else {
			fotosView.setAdapter(new FotosAdapter(_activity));
			fotosView.setOnItemClickListener(fotoOnClick);
		}
		
		HorizontalListView videosView = (HorizontalListView) rootView.findViewById(R.id.videos);
		// A missing or empty video array hides only the video list and its title.
		if(videos == null || videos.length() <= 0) {
			View videosTitulo = rootView.findViewById(R.id.videos_titulo);
			videosView.setVisibility(View.GONE);
			videosTitulo.setVisibility(View.GONE);
		} else {
			videosView.setAdapter(new VideosAdapter(_activity));
			videosView.setOnItemClickListener(videoOnClick);
		}
	}
	
	private AdapterView.OnItemClickListener fotoOnClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Uri urlFoto;
			try {
				
				// position indexes fotos directly because FotosAdapter lists fotos.length() items
				// in array order.
				urlFoto = Uri.parse(fotos.getJSONObject(position).getString("imagem_url"));		
				
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				intent.setDataAndType(urlFoto , "image/*");
				startActivity(intent);

			} catch (JSONException e) {
				
				// A missing key is logged and shown in a toast, and no activity is started.
				Log.e(TAG, "Erro ao parsear url da foto.");
				e.printStackTrace();
				Toast.makeText(_activity, "Erro ao abrir foto.", Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	private AdapterView.OnItemClickListener videoOnClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			
			try {
				String videoUrl = videos.getJSONObject(position).getString("url_video");
				
				Log.d(TAG, videoUrl);
				
				// The MIME type is guessed from the URL's file extension; getMimeTypeFromExtension
				// returns null for an unknown extension, and the intent then has no type.
				String extension = MimeTypeMap.getFileExtensionFromUrl(videoUrl);
				String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
				
				Intent mediaIntent = new Intent(Intent.ACTION_VIEW);
				mediaIntent.setDataAndType(Uri.parse(videoUrl),mimeType);
				startActivity(mediaIntent);
				
			} catch (JSONException e) {
				Log.e(TAG, "Erro ao parsear url do vídeo");
				e.printStackTrace();
				Toast.makeText(_activity, "Erro ao tocar vídeo.", Toast.LENGTH_SHORT).show();
			}
		}
		
	};
	
	/**
	 * Adapter over fotos; getItem returns the position itself rather than the JSON entry.
	 */
	class FotosAdapter extends BaseAdapter {
	
		private Activity activity;
		private LayoutInflater inflater=null;
		
	    public FotosAdapter(Activity a) {
	        activity = a;
	        
	        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    }
	
		@Override
		public int getCount() {
			return fotos.length();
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
			
			// A recycled row view is reused, and only a null convertView is inflated.
			if(null == vi) {
				vi = inflater.inflate(R.layout.fragment_direto_do_show__foto, null);
			}
			
			try{
				
				JSONObject row = fotos.getJSONObject(position);
				
				ImageLoader imageLoader = new ImageLoader(activity);
				
				TextView nomeView = (TextView) vi.findViewById(R.id.nome);
				ImageView fotoView = (ImageView) vi.findViewById(R.id.foto);
				ImageView thumbView = (ImageView) vi.findViewById(R.id.thumb);
				
				// Images are cleared before loading so a recycled row does not show the previous
				// entry's pictures while the new ones load.
				fotoView.setImageBitmap(null);
				thumbView.setImageBitmap(null);
				
				nomeView.setText(row.getString("usuario"));
				
				imageLoader.DisplayImage(row.getString("imagem_url"), fotoView);
				imageLoader.DisplayImage(row.getString("avatar_url"), thumbView);
				
			} catch(JSONException e) {
				
				Log.e(TAG, "Erro ao parsear foto individual.");
				e.printStackTrace();
				// An entry with a missing key gets a freshly inflated blank row in place of the
				// partly filled one.
				vi = inflater.inflate(R.layout.fragment_direto_do_show__foto, null);
			}
			
			return vi;
		}
	}

	/**
	 * Same pattern as FotosAdapter over videos, filling only the thumbnail.
	 */
	class VideosAdapter extends BaseAdapter {
		
		private Activity activity;
		private LayoutInflater inflater=null;
		
	    public VideosAdapter(Activity a) {
	        activity = a;
	        
	        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    }
	
		@Override
		public int getCount() {
			return videos.length();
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
			
			if(null == vi) {
				vi = inflater.inflate(R.layout.fragment_direto_do_show__video, null);
			}
			
			try{
				
				JSONObject row = videos.getJSONObject(position);
				
				ImageLoader imageLoader = new ImageLoader(activity);
	
				ImageView thumbView = (ImageView) vi.findViewById(R.id.thumb);
				// Cleared before loading for the same recycling reason as the photo rows.
				thumbView.setImageBitmap(null);
				imageLoader.DisplayImage(row.getString("thumb_video"), thumbView);
				
			} catch(JSONException e) {
				
				Log.e(TAG, "Erro ao parsear video individual.");
				e.printStackTrace();
				// An entry without "thumb_video" gets a blank row.
				vi = inflater.inflate(R.layout.fragment_direto_do_show__video, null);
			}
			
			return vi;
		}
	}
}
