/*
 * Lets the user sign in with Twitter or Facebook through SocialAuth, link the other network, or
 * sign out, rebuilding its layout after each step. A connect or link click calls authorize.
 * SocialDefaultResponseListener.onComplete then shows a progress dialog and requests the profile.
 * profileListener saves the profile into usuario, and for Twitter without valid friends also loads
 * contacts through friendsListener. Every success, cancel, back or error path ends by dismissing
 * the dialog and calling reloadLayout, which pops the back stack or redraws from usuario's state.
 */
package com.selvoro.multishow.mswst.ui;

import android.app.ActionBar;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvoro.multishow.mswst.R;

import java.util.List;

import org.brickred.socialauth.Contact;
import org.brickred.socialauth.Profile;
import org.brickred.socialauth.android.DialogListener;
import org.brickred.socialauth.android.SocialAuthAdapter;
import org.brickred.socialauth.android.SocialAuthAdapter.Provider;
import org.brickred.socialauth.android.SocialAuthError;
import org.brickred.socialauth.android.SocialAuthListener;

public class LoginFragment extends BaseFragment {
	public static final String TAG = "LoginFragment";

	/* UI Globals */	
	private View rootView;
	/**
	 * Inflater and container are kept so getLayoutView can inflate again from reloadLayout, after
	 * onCreateView has returned.
	 */
	private ViewGroup _container;
	private LayoutInflater _inflater;

	/* Behavior Globals */
	private SocialAuthAdapter socialAdapter;
	/**
	 * When true, reloadLayout leaves the screen instead of redrawing it.
	 */
	private Boolean fecharAposLogin = false;
	
	/**
	 * Both connect buttons share this listener: only the Twitter button id picks TWITTER, and any
	 * other view picks FACEBOOK.
	 */
	View.OnClickListener conectarRedeOnClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Provider p;
			if (v.getId() == R.id.btConectarTwitter)
				p = Provider.TWITTER;
			else
				p = Provider.FACEBOOK;
			socialAdapter.authorize(_activity, p);

			// The buttons and progress bar are found through the clicked view's parent, so they
			// must be its siblings. They reappear only when reloadLayout rebuilds the layout.
			View parent = (View)v.getParent();
			View btFb = parent.findViewById(R.id.btConectarFacebook);
			View btTw = parent.findViewById(R.id.btConectarTwitter);
			View pBar = parent.findViewById(R.id.progressoConectar);

			btFb.setVisibility(View.GONE);
			btTw.setVisibility(View.GONE);
			pBar.setVisibility(View.VISIBLE);
		}
	};
	
	View.OnClickListener vincularRedeOnClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// A null result means no network is left to link, so the click does nothing.
			Provider p = usuario.getRedeNaoConectada();
			if (p != null) {
				socialAdapter.authorize(_activity, p);
				
				View parent = (View)v.getParent();
				View pBar = parent.findViewById(R.id.progressoVincular);
				
				v.setVisibility(View.GONE);
				pBar.setVisibility(View.VISIBLE);
			}
		}
	};
	
	View.OnClickListener desconectarClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// A signOut failure is only logged; the user is still reset and the layout redrawn.
			try {
				if(usuario.tw_id!= null)
					socialAdapter.signOut(Provider.TWITTER.toString());
				if(usuario.fb_id!= null)
					socialAdapter.signOut(Provider.FACEBOOK.toString());
			} catch (Exception e) {
				Log.e(TAG, "Erro ao deslogar usuário.");
				e.printStackTrace();
			}
			usuario.resetUser();
			reloadLayout();
		}
	};
	
	/* Social Auth Listeners */
	
	private SocialAuthListener<Profile> profileListener = new SocialAuthListener<Profile>() {
		// The profile is saved together with the current provider's access grant key. The provider
		// string is compared with the lowercased Twitter name.
		@Override
		public void onExecute(String provider, Profile profileMap) {
			// Salvar informações do usuário
			usuario.saveProfile(profileMap,
					socialAdapter.getCurrentProvider().getAccessGrant().getKey());
			// Verifica se já possui a lista de amigos do twitter
			if (Provider.TWITTER.toString().toLowerCase().equals(provider)
					&& !usuario.validaTwFriends()) {
				// The progress dialog stays up until friendsListener finishes.
				socialAdapter.getContactListAsync(friendsListener);
			} else {
				// Não é Twitter ou já possui a lista de amigos
				dialogManager.dismissProgressDialog();
				reloadLayout();
			}
		}

		// On error the progress dialog is dismissed and the layout rebuilt, so the user can retry.
		@Override
		public void onError(SocialAuthError erro) {
			Log.e(TAG, "getUserProfileAsync - onError: " + erro);
			dialogManager.dismissProgressDialog();
			reloadLayout();
		}
	};
	
	private SocialAuthListener<List<Contact>> friendsListener = new SocialAuthListener<List<Contact>>() {
		@Override
		public void onExecute(String provider, List<Contact> amigos) {
			usuario.setTwFriends(amigos);
			dialogManager.dismissProgressDialog();
			reloadLayout();
		}

		@Override
		public void onError(SocialAuthError erro) {
			Log.e(TAG, "Erro ao recuperar os amigos do usuário");
			Log.e(TAG, erro.toString());
			dialogManager.dismissProgressDialog();
			reloadLayout();
		}
	};
	
	/* Overriding Methods */

	@Override
	protected void getData() {
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Verifica se o login deve retornar à tela anterior.
		Bundle b = getArguments();
		// Arguments are optional. When the key is present, the action bar is also forced into
		// standard navigation mode, which hides the tabs.
		if (b != null && b.containsKey("fecharAposLogin")) {
			fecharAposLogin = b.getBoolean("fecharAposLogin");
		
			ActionBar a = _activity.getActionBar();
			// Recupera os tabs e esconde-os.
			if (a.getNavigationMode() != ActionBar.NAVIGATION_MODE_STANDARD)
				a.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		}

		// Inicializa o Social Auth
		socialAdapter = new SocialAuthAdapter(new SocialDefaultResponseListener());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		_inflater = inflater;
		_container = container;
		return getLayoutView();
	}
	
	/* Inner Functions */
	
	private View getLayoutView() {
		rootView = _inflater
				.inflate(R.layout.activity_login, _container, false);

		// Logged in shows the profile section; otherwise only the login section is shown.
		if (usuario.isLogged()) {
			
			// With no current provider in the adapter, authorization is repeated for the default
			// account, and its result again goes through SocialDefaultResponseListener.
			if(socialAdapter.getCurrentProvider() == null)
				socialAdapter.authorize(_activity, usuario.defaultAccount);	
			
			// Login permanente
			rootView.findViewById(R.id.perfil).setVisibility(View.VISIBLE);
			ImageView img = (ImageView) rootView.findViewById(R.id.avatar);
			ImageView bullet = (ImageView) rootView.findViewById(R.id.bullet);
			TextView nome = (TextView) rootView.findViewById(R.id.nome);
			TextView msgRede = (TextView) rootView.findViewById(R.id.msgRede);
			TextView msgVincular = (TextView) rootView
					.findViewById(R.id.msgVincular);
			ImageView cb = (ImageView) rootView.findViewById(R.id.checkbox);
			ImageView redeIcone = (ImageView) rootView
					.findViewById(R.id.redeIcone);
			TextView vincularLabel = (TextView) rootView
					.findViewById(R.id.vincularLabel);

			imageLoader.DisplayImage(usuario.avatarUrl, img);
			nome.setText(usuario.getUsername());

			// ico1 marks the signed-in network and ico2 the other one. For example, with Twitter
			// as default the bullet is the Twitter icon, the link row shows the Facebook icon, and
			// fb_username is shown once linked.
			int ico1, ico2;
			String strNetwork;
			String strVincularNetwork;
			String strVincularUsername;
			if (usuario.defaultAccount == Provider.TWITTER) {
				ico1 = R.drawable.ico_twitter;
				ico2 = R.drawable.ico_fb_login;
				strNetwork = "Twitter";
				strVincularNetwork = "Facebook";
				strVincularUsername = usuario.fb_username;

			} else {
				ico1 = R.drawable.ico_facebook;
				ico2 = R.drawable.ico_tw_login;
				strNetwork = "Facebook";
				strVincularNetwork = "Twitter";
				strVincularUsername = usuario.tw_username;
			}

			String msg;
			// A null result means both networks are connected: the checkbox turns on and the label
			// shows the linked username. Otherwise an invitation to link is shown.
			if(usuario.getRedeNaoConectada() == null) {
				msg = String.format("Rede vinculada: <b>%s</b>", strVincularNetwork);
				cb.setImageResource(R.drawable.checkbox_on);
				vincularLabel.setText(strVincularUsername);
			}
			else
				msg = String.format("Quer saber o que seus amigos do %s estão comentando também?", strVincularNetwork);
			// Html.fromHtml renders the <b> and <br> tags in these messages.
			msgVincular.setText(Html.fromHtml(msg));

			msg = String.format(
					"Você está conectado usando sua conta do <b>%s</b>.<br>Seus comentários serão compartilhados nesta rede social.", strNetwork);
			msgRede.setText(Html.fromHtml(msg));
			bullet.setImageResource(ico1);
			redeIcone.setImageResource(ico2);
		} else {
			// Login
			rootView.findViewById(R.id.login).setVisibility(View.VISIBLE);
		}

		/* Seta os listeners do layout */
		View btConectarFacebook = rootView
				.findViewById(R.id.btConectarFacebook), btConectarTwitter = rootView
				.findViewById(R.id.btConectarTwitter);

		// All four buttons are looked up in both states, so the layout must contain them even in
		// the hidden section.
		btConectarFacebook.setOnClickListener(conectarRedeOnClick);
		btConectarTwitter.setOnClickListener(conectarRedeOnClick);
		
		View btVincular = rootView.findViewById(R.id.btVincular);
		btVincular.setOnClickListener(vincularRedeOnClick);

		View btDesconectarView = rootView.findViewById(R.id.btDesconectar);
		btDesconectarView.setOnClickListener(desconectarClick);

		return rootView;

	}
	
	public void reloadLayout() {
		// Callbacks arrive asynchronously, so nothing is done unless the fragment is attached and
		// resumed.
		if (isAdded() && isResumed()) {
			// The menu state is refreshed only when the host is a MainActivity.
			if(_activity instanceof MainActivity)
				((MainActivity)_activity).updateEstadoMenu();
			if (fecharAposLogin) {
				getFragmentManager().popBackStack();
			} else {
				// The fragment's original view is emptied and the freshly inflated layout becomes
				// its only child; getLayoutView also points rootView at the new layout.
				ViewGroup g = (ViewGroup)getView();
				g.removeAllViews();
				g.addView(getLayoutView());
			}
		}
	}
	
	/**
	 * Receives the authorization dialog result. Success shows progress and loads the profile, and
	 * cancel, back or an error restores the layout.
	 */
	private final class SocialDefaultResponseListener implements DialogListener {

		@Override
		public void onComplete(Bundle values) {
			// The profile request's result or error arrives in profileListener.
			dialogManager.showProgressDialog("Carregando dados ...");
			socialAdapter.getUserProfileAsync(profileListener);
		}

		@Override
		public void onCancel() {
			Log.d(TAG,"onCancel");
			dialogManager.dismissProgressDialog();
			reloadLayout();
		}

		@Override
		public void onBack() {
			Log.d(TAG,"onBack");
			dialogManager.dismissProgressDialog();
			reloadLayout();
		}

		/**
		 * On error the layout is reloaded, so the connect buttons come back in place of the
		 * progress bar.
		 */
		@Override
		public void onError(SocialAuthError erro) {
			Log.d(TAG,"onError: " + erro);
			dialogManager.dismissProgressDialog();
			reloadLayout();
		}
	}

}
