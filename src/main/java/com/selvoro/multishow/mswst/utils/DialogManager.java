/*
 * Keeps at most one alert and one progress dialog open, each held in its own field and replaced on
 * the next show call. Showing an alert first closes any open alert and the progress dialog.
 * Showing progress closes only the previous progress dialog. The alert is built on the context
 * passed to the call, and the progress dialog on the context given to the constructor.
 */
package com.selvoro.multishow.mswst.utils;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Um alerta e um diálogo de progresso por vez para a tela que o criou.
 */
public class DialogManager {
	private Context context;
	private AlertDialog alertDialog;
	private ProgressDialog progressDialog;

	public DialogManager(Context context) {
		this.context = context;
	}

	public void showAlertDialog(Context context, String titulo, String mensagem) {
		showAlertDialog(context, titulo, mensagem, null);
	}

	public void showAlertDialog(Context context, String titulo, String mensagem, DialogInterface.OnClickListener listener) {
		dismissAlertDialog();
		dismissProgressDialog();
		alertDialog = new AlertDialog.Builder(context)
				.setTitle(titulo)
				.setMessage(mensagem)
				.setCancelable(false)
				.setPositiveButton("OK", listener)
				.show();
	}

	public void dismissAlertDialog() {
		if (alertDialog != null && alertDialog.isShowing()) {
			alertDialog.dismiss();
		}
		// Cleared even when the dialog was already gone, so a second dismiss call does nothing.
		alertDialog = null;
	}

	public void showProgressDialog(String mensagem) {
		dismissProgressDialog();
		progressDialog = ProgressDialog.show(context, null, mensagem, true);
	}

	public void dismissProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		progressDialog = null;
	}
}
