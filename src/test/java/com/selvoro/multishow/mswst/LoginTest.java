/*
 * Covers Facebook and Twitter login through LoginFragment and what it unlocks in the feed. Helpers
 * read a drawer label, tap a login button and wait for the profile view, and chain
 * FeedTest.abreFeed with menu taps to reach a logged-in feed. Tests check the default shared
 * preferences (KEY_FB_ID, KEY_LOGGED, trivia ids), linked Twitter friends, check-in, posting with
 * the show hashtag, the Twitter length limit, the amigos filter, and that sent posts are not
 * repeated when the filter changes.
 */
package com.selvoro.multishow.mswst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selvoro.multishow.mswst.app.MswApp;
import com.selvoro.multishow.mswst.models.UsuarioModel;
import com.selvoro.multishow.mswst.ui.FeedFragment;
import com.selvoro.multishow.mswst.ui.LoginFragment;
import com.selvoro.multishow.mswst.ui.MainActivity;
import com.selvoro.multishow.mswst.utils.HorizontalListView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.brickred.socialauth.android.SocialAuthAdapter;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * O login pelo Facebook e pelo Twitter, e o que ele abre no Tá Rolando: postar, check-in e amigos.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends TesteApp {

	private static String menu(MainActivity main, int posicao) {
		// Returns the first text of the drawer row; row 0 reads "Conecte-se" before login and "Meu
		// Perfil" after.
		return textos(main.drawerMenu.getAdapter().getView(posicao, null, main.drawerMenu)).get(0);
	}

	private static View entra(MainActivity main, int botao) {
		View login = conteudo(main).getView();
		login.findViewById(botao).performClick();
		// The content is a LoginFragment both before and after login, so the condition waits for
		// its perfil view to exist and be visible; the view returned is read again after the wait.
		espera(() -> conteudo(main) instanceof LoginFragment && conteudo(main).getView().findViewById(R.id.perfil) != null
				&& conteudo(main).getView().findViewById(R.id.perfil).getVisibility() == View.VISIBLE);
		return conteudo(main).getView();
	}

	private static FeedFragment feedLogado(MainActivity main, int botao) {
		// Order matters: the feed is loaded first, then menu 0 opens the login, the button is
		// tapped, and menu 2 goes back to the feed, which is awaited again.
		FeedTest.abreFeed(main);
		tocaMenu(main, 0);
		entra(main, botao);
		tocaMenu(main, 2);
		return FeedTest.abreFeed(main);
	}

	@Test
	public void facebookGuardaOPerfilVinculaOTwitterEDesconecta() throws Exception {
		iniciaBackend();
		MainActivity main = abreMain();
		assertEquals("Conecte-se", menu(main, 0));
		tocaMenu(main, 0);
		assertEquals(View.VISIBLE, conteudo(main).getView().findViewById(R.id.login).getVisibility());

		View perfil = entra(main, R.id.btConectarFacebook);
		assertEquals("Ana Souza", ((TextView) perfil.findViewById(R.id.nome)).getText().toString());
		assertTrue(((TextView) perfil.findViewById(R.id.msgRede)).getText().toString().contains("conta do Facebook"));
		assertEquals("Meu Perfil", menu(main, 0));
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
		// The Facebook id is kept in the default shared preferences under KEY_FB_ID.
		assertEquals("100001", prefs.getString(UsuarioModel.KEY_FB_ID, null));
		espera(() -> ((ImageView) conteudo(main).getView().findViewById(R.id.avatar)).getDrawable() != null);

		// Linking Twitter fills vincularLabel, turns the checkbox on and stores the Twitter friend
		// ids 2002 and 2003 on the user.
		perfil.findViewById(R.id.btVincular).performClick();
		espera(() -> ((TextView) conteudo(main).getView().findViewById(R.id.vincularLabel)).length() > 0);
		perfil = conteudo(main).getView();
		assertEquals("Bruno Lima", ((TextView) perfil.findViewById(R.id.vincularLabel)).getText().toString());
		assertEquals(R.drawable.checkbox_on, shadowOf(((ImageView) perfil.findViewById(R.id.checkbox)).getDrawable()).getCreatedFromResId());
		UsuarioModel usuario = ((MswApp) main.getApplication()).getUsuario();
		assertEquals(Set.of("2002", "2003"), usuario.getTwFriends());

		perfil.findViewById(R.id.btDesconectar).performClick();
		espera(() -> conteudo(main).getView().findViewById(R.id.login).getVisibility() == View.VISIBLE);
		assertEquals("Conecte-se", menu(main, 0));
		// A default of true is used, so a missing key would fail the check as well as a true
		// value.
		assertFalse(prefs.getBoolean(UsuarioModel.KEY_LOGGED, true));
	}

	@Test
	public void participeLevaAoLoginEVoltaParaPostarEFazerCheckin() throws Exception {
		iniciaBackend("agora", "18:30");
		MainActivity main = abreMain();
		FeedFragment feed = FeedTest.abreFeed(main);
		// Participe leads to login, and a Facebook login returns to a FeedFragment with postView
		// shown and participeView hidden.
		feed.getView().findViewById(R.id.participeButton).performClick();
		espera(() -> conteudo(main) instanceof LoginFragment);
		conteudo(main).getView().findViewById(R.id.btConectarFacebook).performClick();
		espera(() -> conteudo(main) instanceof FeedFragment && conteudo(main).getView() != null
				&& conteudo(main).getView().findViewById(R.id.postView).getVisibility() == View.VISIBLE);
		FeedFragment logado = (FeedFragment) conteudo(main);
		assertEquals(View.GONE, logado.getView().findViewById(R.id.participeView).getVisibility());
		assertEquals("Meu Perfil", menu(main, 0));

		View checkin = logado.getView().findViewById(R.id.checkinBox);
		espera(() -> checkin.getVisibility() == View.VISIBLE);
		assertEquals("Charlie Brown Jr.", ((TextView) checkin.findViewById(R.id.checkinArtistaNome)).getText().toString());
		// A check-in turns the seal to ico_checkin_on and records event id 12 on the user.
		logado.getView().findViewById(R.id.checkin).performClick();
		ImageView selo = (ImageView) checkin.findViewById(R.id.checkinImg);
		espera(() -> shadowOf(selo.getDrawable()).getCreatedFromResId() == R.drawable.ico_checkin_on);
		assertTrue(logado.usuario.hasCheckin(12));

		espera(() -> logado.posts.size() > 0);
		((EditText) logado.getView().findViewById(R.id.postTexto)).setText("Ele disse \"uau\"");
		logado.getView().findViewById(R.id.postButton).performClick();
		espera(() -> "Você".equals(logado.posts.get(0).optString("usuario")));
		assertEquals("Ele disse \"uau\" #CharlieBrownNoMultishow", logado.posts.get(0).getString("mensagem"));

		avanca(Duration.ofSeconds(5));
		// After the 5 s refresh the server copy under "Ana Souza" takes the top, yet the row still
		// renders "Você" for the user's own post.
		espera(() -> "Ana Souza".equals(logado.posts.get(0).optString("usuario")));
		ListView lista = (ListView) logado.getView().findViewById(R.id.feedView);
		View linha = logado.postsAdapter.getView(0, null, lista);
		assertEquals("Você", ((TextView) linha.findViewById(R.id.msgUsuario)).getText().toString());

		FeedFragment outra = FeedTest.abreFeed(abreMain());
		// A new MainActivity hides checkinBox because the check-in is already recorded.
		assertEquals(View.GONE, outra.getView().findViewById(R.id.checkinBox).getVisibility());
	}

	@Test
	public void falhaAoBuscarOPerfilDevolveOsBotoes() throws Exception {
		iniciaBackend();
		MainActivity main = abreMain();
		tocaMenu(main, 0);
		LoginFragment login = (LoginFragment) conteudo(main);
		login.getView().findViewById(R.id.btConectarFacebook).performClick();
		// A sessão cai antes de o perfil chegar.
		Field adaptador = LoginFragment.class.getDeclaredField("socialAdapter");
		adaptador.setAccessible(true);
		((SocialAuthAdapter) adaptador.get(login)).signOut("facebook");
		espera(() -> login.getView().findViewById(R.id.btConectarFacebook).getVisibility() == View.VISIBLE);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void mensagensEnviadasNaoSeRepetemAoVoltarAoFiltro() throws Exception {
		iniciaBackend("agora", "18:30");
		MainActivity main = abreMain();
		FeedFragment feed = feedLogado(main, R.id.btConectarFacebook);
		for (String texto : new String[] {"Primeira", "Segunda"}) {
			((EditText) feed.getView().findViewById(R.id.postTexto)).setText(texto);
			feed.getView().findViewById(R.id.postButton).performClick();
			// startsWith is used because the hashtag is appended to each sent text.
			espera(() -> feed.posts.get(0).optString("mensagem").startsWith(texto));
		}
		avanca(Duration.ofSeconds(5));
		espera(() -> "Ana Souza".equals(feed.posts.get(0).optString("usuario")));
		List<String> antes = FeedTest.mensagens(feed);
		// A round trip through multishow must give the same list, so local copies of sent posts
		// are not added twice.
		vaiEVoltaDoMultishow(main, feed);
		assertEquals(antes, FeedTest.mensagens(feed));

		// Depois de conferidas, as mensagens enviadas não voltam com o post de outro.
		FeedTest.postaComoOutro("Depois");
		avanca(Duration.ofSeconds(5));
		espera(() -> "Depois".equals(feed.posts.get(0).optString("mensagem")));
		antes = FeedTest.mensagens(feed);
		vaiEVoltaDoMultishow(main, feed);
		assertEquals(antes, FeedTest.mensagens(feed));
	}

	private static void vaiEVoltaDoMultishow(MainActivity main, FeedFragment feed) {
		main.getActionBar().setSelectedNavigationItem(2);
		espera(() -> "multishow".equals(feed.tag) && feed.posts.size() > 0 && !ShadowDialog.getLatestDialog().isShowing());
		main.getActionBar().setSelectedNavigationItem(0);
		avanca(Duration.ofMillis(100));
	}

	@Test
	public void twitterCortaOCampoEMostraOsAmigos() throws Exception {
		iniciaBackend("agora", "18:30");
		MainActivity main = abreMain();
		FeedFragment feed = feedLogado(main, R.id.btConectarTwitter);
		EditText campo = (EditText) feed.getView().findViewById(R.id.postTexto);
		// For Twitter the first input filter caps the text at 139 minus the hashtag's 24
		// characters, which is 115.
		assertEquals(139 - "#CharlieBrownNoMultishow".length(), ((InputFilter.LengthFilter) campo.getFilters()[0]).getMax());

		avanca(Duration.ofMillis(100));
		main.getActionBar().setSelectedNavigationItem(1);
		avanca(Duration.ofMillis(100));
		// The amigos filter shows four posts and one view per linked friend, two here.
		espera(() -> "amigos".equals(feed.tag) && feed.posts.size() == 4);
		assertEquals(java.util.List.of("Melhor show do festival", "Zóio de Lula!", "publicidade", "Começou! #CharlieBrownNoMultishow"),
				FeedTest.mensagens(feed));
		HorizontalListView amigos = (HorizontalListView) feed.getView().findViewById(R.id.amigosView);
		assertEquals(View.VISIBLE, amigos.getVisibility());
		assertEquals(2, amigos.getChildCount());
	}

	@Test
	public void triviaFechadaNaoVoltaEChegaAsPreferenciasDepoisDeRestaurar() throws Exception {
		iniciaBackend("agora", "18:30");
		MainActivity main = abreMain();
		FeedFragment feed = FeedTest.abreFeed(main);
		View trivia = feed.getView().findViewById(R.id.trivia);
		assertEquals(View.VISIBLE, trivia.getVisibility());
		assertEquals("O nome da banda veio de uma fantasia de carnaval.", ((TextView) trivia.findViewById(R.id.txtTrivia)).getText().toString());
		trivia.findViewById(R.id.btFecharTrivia).performClick();
		// Once closed, the trivia stays hidden on a new MainActivity.
		assertEquals(View.GONE, FeedTest.abreFeed(abreMain()).getView().findViewById(R.id.trivia).getVisibility());

		// Um novo começo do app restaura o usuário das preferências e fecha outra trivia.
		UsuarioModel restaurado = new UsuarioModel(main.getApplicationContext());
		assertTrue(restaurado.hasTrivia(500));
		restaurado.addTrivia(700);
		File arquivo = new File(main.getApplicationInfo().dataDir, "shared_prefs/" + main.getPackageName() + "_preferences.xml");
		String salvo = new String(Files.readAllBytes(arquivo.toPath()), "UTF-8");
		assertTrue(salvo.contains("<string>700</string>"));
		assertTrue(salvo.contains("<string>500</string>"));
		assertEquals(new HashSet<String>(Set.of("500", "700")), restaurado.getTrivias());
	}
}
