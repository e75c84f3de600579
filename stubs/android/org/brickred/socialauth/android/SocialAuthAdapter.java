package org.brickred.socialauth.android;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.brickred.socialauth.Contact;
import org.brickred.socialauth.Profile;
import org.brickred.socialauth.util.AccessGrant;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Plain stand-in for the socialauth-android Facebook/Twitter sign-in and posting service, which no
 * registry serves. It signs in the account that stubs/contas.json gives for each network, answers
 * through the listeners on the main thread and sends nothing anywhere.
 */
public class SocialAuthAdapter {

	public enum Provider {
		FACEBOOK("facebook"), TWITTER("twitter");

		private final String nome;

		Provider(String nome) {
			this.nome = nome;
		}

		@Override
		public String toString() {
			return nome;
		}
	}

	/** The signed-in account, as getCurrentProvider hands it out. */
	public static class Conta {
		private final AccessGrant accessGrant;

		Conta(AccessGrant accessGrant) {
			this.accessGrant = accessGrant;
		}

		public AccessGrant getAccessGrant() {
			return accessGrant;
		}
	}

	private final DialogListener dialogListener;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private Provider provider;
	private JSONObject conta;
	private Conta contaAtual;

	public SocialAuthAdapter(DialogListener dialogListener) {
		this.dialogListener = dialogListener;
	}

	public void authorize(Context context, final Provider p) {
		try {
			InputStream in = SocialAuthAdapter.class.getResourceAsStream("/contas.json");
			JSONObject contas = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
			in.close();
			conta = contas.getJSONObject(p.toString());
			provider = p;
			AccessGrant grant = new AccessGrant(conta.getString("token"), null);
			grant.setProviderId(p.toString());
			contaAtual = new Conta(grant);
		} catch (Exception e) {
			final SocialAuthError erro = new SocialAuthError("Sem conta para " + p + ": " + e);
			handler.post(new Runnable() {
				public void run() {
					dialogListener.onError(erro);
				}
			});
			return;
		}
		handler.post(new Runnable() {
			public void run() {
				dialogListener.onComplete(new Bundle());
			}
		});
	}

	public Conta getCurrentProvider() {
		return contaAtual;
	}

	public void getUserProfileAsync(final SocialAuthListener<Profile> listener) {
		final Profile profile = new Profile();
		try {
			profile.setProviderId(provider.toString());
			profile.setValidatedId(conta.getString("id"));
			profile.setFullName(conta.getString("nome"));
			profile.setProfileImageURL(conta.getString("avatar"));
		} catch (Exception e) {
			erro(listener, e);
			return;
		}
		responde(listener, profile);
	}

	public void getContactListAsync(final SocialAuthListener<List<Contact>> listener) {
		List<Contact> contatos = new ArrayList<Contact>();
		try {
			JSONArray amigos = conta.optJSONArray("amigos");
			for (int i = 0; amigos != null && i < amigos.length(); i++) {
				Contact c = new Contact();
				c.setId(amigos.getString(i));
				contatos.add(c);
			}
		} catch (Exception e) {
			erro(listener, e);
			return;
		}
		responde(listener, contatos);
	}

	public void updateStatus(String mensagem, SocialAuthListener<Integer> listener, boolean todos) {
		publica(listener);
	}

	public void updateStory(String mensagem, String nome, String legenda, String descricao, String link,
			String imagem, SocialAuthListener<Integer> listener) {
		publica(listener);
	}

	public boolean signOut(String nomeProvider) {
		if (provider != null && provider.toString().equals(nomeProvider)) {
			provider = null;
			conta = null;
			contaAtual = null;
		}
		return true;
	}

	private void publica(SocialAuthListener<Integer> listener) {
		if (provider == null) {
			erro(listener, new IllegalStateException("Nenhuma conta conectada"));
		} else {
			responde(listener, 200);
		}
	}

	private <T> void responde(final SocialAuthListener<T> listener, final T valor) {
		final String nome = provider.toString();
		handler.post(new Runnable() {
			public void run() {
				listener.onExecute(nome, valor);
			}
		});
	}

	private void erro(final SocialAuthListener<?> listener, Exception e) {
		final SocialAuthError erro = new SocialAuthError(e.toString());
		handler.post(new Runnable() {
			public void run() {
				listener.onError(erro);
			}
		});
	}
}
