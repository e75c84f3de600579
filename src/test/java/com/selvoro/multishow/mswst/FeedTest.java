package com.selvoro.multishow.mswst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selvoro.multishow.mswst.ui.FeedFragment;
import com.selvoro.multishow.mswst.ui.MainActivity;
import com.selvoro.multishow.mswst.utils.FileCache;

import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * O Tá Rolando: a tela em que o app abre enquanto um show está ao vivo.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedTest extends TesteApp {

	static FeedFragment abreFeed(MainActivity main) {
		// The condition checks both the fragment's type and that posts is non-empty, so once it
		// holds, the cast below cannot fail and callers get a feed that already has content.
		espera(() -> conteudo(main) instanceof FeedFragment && ((FeedFragment) conteudo(main)).posts.size() > 0);
		return (FeedFragment) conteudo(main);
	}

	/** As mensagens da lista, pelo texto; a publicidade e a linha de carregando por seu nome. */
	static List<String> mensagens(FeedFragment feed) throws Exception {
		List<String> lista = new ArrayList<String>();
		for (JSONObject post : feed.posts) {
			// Ads are tested first, so a post that has both "publicidade" and "carregando" counts
			// as an ad; any other post must have "mensagem" or getString throws JSONException.
			lista.add(post.has("publicidade") ? "publicidade" : post.has("carregando") ? "carregando" : post.getString("mensagem"));
		}
		return lista;
	}

	static void postaComoOutro(String mensagem) throws Exception {
		// Posts as user Ivo (id 5001) to salvar_post_fb on the same backend; setDoOutput turns the
		// request into a POST with this form body, and the 200 check fails the test as soon as the
		// backend rejects it.
		HttpURLConnection conexao = (HttpURLConnection) new URL("http://127.0.0.1:18765/salvar_post_fb").openConnection();
		conexao.setDoOutput(true);
		conexao.getOutputStream().write(("usuario=Ivo&usuario_id=5001&avatar_url=x&mensagem=" + mensagem).getBytes("UTF-8"));
		assertEquals(200, conexao.getResponseCode());
	}

	private static void rolaAteOFim(ListView lista) throws Exception {
		// The listener the fragment installed has no public getter on AbsListView, so it is read
		// from the private mOnScrollListener field and called directly.
		Field campo = AbsListView.class.getDeclaredField("mOnScrollListener");
		campo.setAccessible(true);
		AbsListView.OnScrollListener listener = (AbsListView.OnScrollListener) campo.get(lista);
		int total = lista.getAdapter().getCount();
		// Reports the last three rows as visible: with 5 rows this is first 2, count 3, total 5,
		// so first plus count equals total; the IDLE state change comes after it.
		listener.onScroll(lista, total - 3, 3, total);
		listener.onScrollStateChanged(lista, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	@Test
	public void mostraAsMensagensEAtualizaSozinho() throws Exception {
		iniciaBackend("agora", "18:30");
		MainActivity main = abreMain();
		FeedFragment feed = abreFeed(main);
		assertEquals(List.of("Melhor show do festival", "Chorei", "publicidade", "Mande sua foto do show.", "Zóio de Lula!"), mensagens(feed));
		assertTrue(new File(main.getCacheDir(), "feed_todos.tmp").exists());

		ListView lista = (ListView) feed.getView().findViewById(R.id.feedView);
		View linha = feed.postsAdapter.getView(0, null, lista);
		// Row 0 shows author, time and text in that order, with the Twitter icon as its bullet.
		assertEquals(List.of("Carla Dias", "18:15", "Melhor show do festival"), textos(linha));
		assertEquals(R.drawable.ico_twitter, shadowOf(((ImageView) linha.findViewById(R.id.userBullet)).getDrawable()).getCreatedFromResId());
		View anuncio = feed.postsAdapter.getView(2, null, lista);
		assertEquals("http://127.0.0.1:18765/publicidade.html", shadowOf((WebView) anuncio.findViewById(R.id.publicidadeWebview)).getLastLoadedUrl());
		View foto = feed.postsAdapter.getView(3, null, lista);
		// Row 3, the photo-request message, keeps instagramImg hidden.
		assertEquals(View.GONE, foto.findViewById(R.id.instagramImg).getVisibility());
		espera(() -> ((ImageView) feed.getView().findViewById(R.id.bg)).getDrawable() != null);

		postaComoOutro("Chegou agora");
		avanca(Duration.ofSeconds(5));
		// Five seconds after another user posts, the new message becomes posts[0] without any user
		// action.
		espera(() -> feed.posts.get(0).optString("mensagem").equals("Chegou agora"));
	}

	@Test
	public void puxarAtualizaEUmaFalhaMantemALista() throws Exception {
		iniciaBackend("agora", "18:30");
		FeedFragment feed = abreFeed(abreMain());
		ListView lista = (ListView) feed.getView().findViewById(R.id.feedView);
		TextView cabecalho = (TextView) lista.findViewById(R.id.pull_to_refresh_text);
		postaComoOutro("Puxei e veio");
		lista.findViewById(R.id.pull_to_refresh_header).performClick();
		// The header text changes synchronously on click, before the request finishes.
		assertEquals("Carregando…", cabecalho.getText().toString());
		espera(() -> feed.posts.get(0).optString("mensagem").equals("Puxei e veio"));
		assertEquals("Toque para atualizar…", cabecalho.getText().toString());

		List<String> antes = mensagens(feed);
		// With the backend stopped the refresh fails; the header still goes back to its idle text
		// and the list stays exactly as before.
		paraBackend();
		lista.findViewById(R.id.pull_to_refresh_header).performClick();
		espera(() -> cabecalho.getText().toString().equals("Toque para atualizar…"));
		assertEquals(antes, mensagens(feed));
	}

	@Test
	public void rolarAteOFimTrazAPaginaAnteriorAteAUltima() throws Exception {
		iniciaBackend("agora", "18:30");
		FeedFragment feed = abreFeed(abreMain());
		ListView lista = (ListView) feed.getView().findViewById(R.id.feedView);
		// A atualização de 5 s não traz nada novo e a paginação continua.
		Field ultimo = FeedFragment.class.getDeclaredField("lastFeed");
		// lastFeed is compared by reference: the 5 s refresh replaces it even when nothing is new,
		// so waiting for the change keeps that refresh from running into the page load below.
		ultimo.setAccessible(true);
		Object primeiro = ultimo.get(feed);
		avanca(Duration.ofSeconds(5));
		espera(() -> {
			try {
				return ultimo.get(feed) != primeiro;
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		});
		rolaAteOFim(lista);
		// Reaching the end appends a "carregando" row right after the five posts.
		assertEquals("carregando", mensagens(feed).get(5));
		// A lista recicla a linha de carregando para a publicidade.
		View anuncio = feed.postsAdapter.getView(2, feed.postsAdapter.getView(5, null, lista), lista);
		assertEquals("http://127.0.0.1:18765/publicidade.html", shadowOf((WebView) anuncio.findViewById(R.id.publicidadeWebview)).getLastLoadedUrl());
		// 9 is 5 posts plus 4 older ones; the loading row is gone once the page arrives.
		espera(() -> feed.posts.size() == 9);
		assertEquals(List.of("Da grade", "Que show!", "Charlie Brown Jr. no Palco Sunset, ao vivo.", "Começou! #CharlieBrownNoMultishow"),
				mensagens(feed).subList(5, 9));

		rolaAteOFim(lista);
		// A second scroll finds no older page, so a second later the size is still 9.
		avanca(Duration.ofSeconds(1));
		assertEquals(9, feed.posts.size());
	}

	@Test
	public void respostaQueChegaDepoisDeTrocarDeFiltroNaoEntraNoOutro() throws Exception {
		iniciaBackend("agora", "18:30");
		MainActivity main = abreMain();
		FeedFragment feed = abreFeed(main);
		List<String> todos = mensagens(feed);
		ListView lista = (ListView) feed.getView().findViewById(R.id.feedView);
		avanca(Duration.ofMillis(100));
		main.getActionBar().setSelectedNavigationItem(2);
		main.getActionBar().setSelectedNavigationItem(0);
		espera(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(todos, mensagens(feed));

		rolaAteOFim(lista);
		main.getActionBar().setSelectedNavigationItem(2);
		Field carregando = FeedFragment.class.getDeclaredField("carregandoPgAnterior");
		carregando.setAccessible(true);
		espera(() -> {
			try {
				return "multishow".equals(feed.tag) && feed.posts.size() > 0 && !carregando.getBoolean(feed);
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		});
		assertEquals(List.of("Mande sua foto do show.", "Charlie Brown Jr. no Palco Sunset, ao vivo.", "publicidade"), mensagens(feed));

		main.getActionBar().setSelectedNavigationItem(0);
		avanca(Duration.ofMillis(100));
		assertEquals(todos, mensagens(feed));
	}

	@Test
	public void cadaFiltroGuardaSuaListaEAmigosPedeLogin() throws Exception {
		iniciaBackend("agora", "18:30");
		MainActivity main = abreMain();
		FeedFragment feed = abreFeed(main);
		avanca(Duration.ofMillis(100));
		main.getActionBar().setSelectedNavigationItem(2);
		avanca(Duration.ofMillis(100));
		espera(() -> "multishow".equals(feed.tag) && feed.posts.size() == 3);
		assertEquals(List.of("Mande sua foto do show.", "Charlie Brown Jr. no Palco Sunset, ao vivo.", "publicidade"), mensagens(feed));
		// The multishow filter hides rowUsuario.
		assertEquals(View.GONE, feed.getView().findViewById(R.id.rowUsuario).getVisibility());

		paraBackend();
		main.getActionBar().setSelectedNavigationItem(0);
		avanca(Duration.ofMillis(100));
		espera(() -> "todos".equals(feed.tag));
		assertEquals("Melhor show do festival", mensagens(feed).get(0));
		iniciaBackend("agora", "18:30");
		postaComoOutro("Só no todos");
		avanca(Duration.ofSeconds(5));
		espera(() -> feed.posts.get(0).optString("mensagem").equals("Só no todos"));
		// Each filter writes its own cache file: the new post goes into feed_todos.tmp only.
		assertTrue(FileCache.read(new File(main.getCacheDir(), "feed_todos.tmp")).contains("Só no todos"));
		assertFalse(FileCache.read(new File(main.getCacheDir(), "feed_multishow.tmp")).contains("Só no todos"));

		main.getActionBar().setSelectedNavigationItem(1);
		avanca(Duration.ofMillis(100));
		espera(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Conecte-se", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
		assertEquals("todos", feed.tag);
	}
}
