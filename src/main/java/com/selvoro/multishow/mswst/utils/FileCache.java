/*
 * Maps names to files in the app's cache directory and reads or writes them as UTF-8 text, logging
 * IO errors instead of throwing them. lerTudo, which ImageLoader also uses, drains a stream into a
 * byte array.
 */
package com.selvoro.multishow.mswst.utils;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Arquivos guardados na pasta de cache do aplicativo.
 */
public class FileCache {
	private static final String TAG = "FileCache";

	private File cacheDir;

	public FileCache(Context context) {
		cacheDir = context.getCacheDir();
		cacheDir.mkdirs();
	}

	/**
	 * Only builds the path; the file is neither created nor checked here.
	 */
	public File getFile(String nome) {
		return new File(cacheDir, nome);
	}

	/**
	 * Texto do arquivo, ou null quando ele não pode ser lido.
	 */
	public static String read(File arquivo) {
		try {
			InputStream in = new FileInputStream(arquivo);
			try {
				return new String(lerTudo(in), "UTF-8");
			} finally {
				in.close();
			}
		} catch (IOException e) {
			Log.e(TAG, "Erro ao ler " + arquivo + ": " + e);
			return null;
		}
	}

	/**
	 * Replaces the whole file. An error is only logged, so callers cannot tell that a write
	 * failed.
	 */
	public static void write(File arquivo, String texto) {
		try {
			OutputStream out = new FileOutputStream(arquivo);
			try {
				out.write(texto.getBytes("UTF-8"));
			} finally {
				out.close();
			}
		} catch (IOException e) {
			Log.e(TAG, "Erro ao gravar " + arquivo + ": " + e);
		}
	}

	/**
	 * Reads in 8192-byte chunks until read returns -1 and does not close the stream, so callers
	 * close it themselves.
	 */
	static byte[] lerTudo(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int lidos;
		while ((lidos = in.read(buffer)) != -1) {
			bytes.write(buffer, 0, lidos);
		}
		return bytes.toByteArray();
	}
}
