/*
 * Loads a URL into an ImageView using a pool of three threads shared by every instance. getBitmap
 * reuses a cached file or downloads the image into the cache, then decodes it, and the result is
 * posted to the main thread. pedidos holds the latest URL asked for each view, so a result is
 * applied only if the view has not been given another URL since. Weak keys let views that are gone
 * drop out of the map.
 */
package com.selvoro.multishow.mswst.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Baixa imagens fora da thread principal, guardando o download no FileCache, e as coloca na
 * ImageView se ela ainda pedir o mesmo endereço.
 */
public class ImageLoader {
	private static final String TAG = "ImageLoader";
	private static final ExecutorService executor = Executors.newFixedThreadPool(3);
	private static final Map<ImageView, String> pedidos = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());

	private FileCache fileCache;
	private Handler handler = new Handler(Looper.getMainLooper());

	public ImageLoader(Context context) {
		fileCache = new FileCache(context);
	}

	public void DisplayImage(final String url, final ImageView imageView) {
		// An empty or missing URL forgets the view's pending request, so an earlier load still in
		// flight will not fill the view. The view's current image is left as it is.
		if (url == null || url.length() == 0 || "null".equals(url)) {
			pedidos.remove(imageView);
			return;
		}
		pedidos.put(imageView, url);
		executor.execute(new Runnable() {
			public void run() {
				final Bitmap bitmap = getBitmap(url);
				handler.post(new Runnable() {
					public void run() {
						if (bitmap != null && url.equals(pedidos.get(imageView))) {
							imageView.setImageBitmap(bitmap);
						}
					}
				});
			}
		});
	}

	private Bitmap getBitmap(String url) {
		File arquivo = fileCache.getFile("img_" + Integer.toHexString(url.hashCode()));
		if (!arquivo.exists()) {
			try {
				InputStream in = new URL(url).openStream();
				byte[] imagem;
				try {
					imagem = FileCache.lerTudo(in);
				} finally {
					in.close();
				}
				FileOutputStream out = new FileOutputStream(arquivo);
				out.write(imagem);
				out.close();
			} catch (Exception e) {
				Log.e(TAG, "Erro ao baixar " + url + ": " + e);
				// Removing the partial file makes the next call download again instead of decoding
				// a broken cache entry.
				arquivo.delete();
				return null;
			}
		}
		try {
			InputStream in = new FileInputStream(arquivo);
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			Log.e(TAG, "Erro ao ler " + arquivo + ": " + e);
			return null;
		}
	}
}
