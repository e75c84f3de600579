package com.selvoro.multishow.mswst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.selvoro.multishow.mswst.ui.ArtistaActivity;
import com.selvoro.multishow.mswst.ui.MainActivity;
import com.selvoro.multishow.mswst.ui.NovoAoVivoActivity;
import com.selvoro.multishow.mswst.ui.TransmissaoActivity;
import com.selvoro.multishow.mswst.ui.TransmissaoFragment;
import com.selvoro.multishow.mswst.utils.HorizontalListView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * A tela do show ao vivo, aberta pelo item do artista da tela principal quando um show começa.
 */
@RunWith(RobolectricTestRunner.class)
public class AoVivoTest extends TesteApp {

	private MainActivity main;

	/** O usuário está na programação quando o show começa, e toca o item do artista. */
	private NovoAoVivoActivity abreAoVivo(String agora) throws Exception {
		iniciaBackend();
		main = abreMain();
		// The artist menu item must start hidden. That proves it is the restart with the new agora
		// value, plus two minutes on the clock, that makes it appear.
		assertFalse(shadowOf(main).getOptionsMenu().findItem(R.id.action_artista).isVisible());
		iniciaBackend("agora", agora);
		avanca(Duration.ofMinutes(2));
		espera(() -> shadowOf(main).getOptionsMenu().findItem(R.id.action_artista).isVisible());
		shadowOf(main).clickMenuItem(R.id.action_artista);
		// montado then waits for the fragment, because the screen fills its container only after
		// it is created.
		return montado(segue(main, NovoAoVivoActivity.class));
	}

	private static NovoAoVivoActivity montado(NovoAoVivoActivity aoVivo) {
		// The container can exist before anything is attached to it, so the check requires both
		// the view and a first child.
		espera(() -> aoVivo.findViewById(R.id.fragment_container) != null
				&& ((ViewGroup) aoVivo.findViewById(R.id.fragment_container)).getChildCount() > 0);
		return aoVivo;
	}

	/** Os quadros que a tela desenharia em um segundo, que levam a gaveta até o fim. */
	private static void quadros(View view) {
		// 60 steps of 16 ms, about 960 ms, each followed by computeScroll so the drawer's scroller
		// advances as it would frame by frame.
		for (int i = 0; i < 60; i++) {
			avanca(Duration.ofMillis(16));
			view.computeScroll();
		}
	}

	private static String texto(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void mostraOShowAoVivoEODiretoDoShow() throws Exception {
		// With agora at 18:30, the backend's live show is Charlie Brown Jr. on Palco Sunset.
		NovoAoVivoActivity aoVivo = abreAoVivo("18:30");
		assertEquals("Ao vivo - Palco Sunset", aoVivo.getActionBar().getTitle());
		assertEquals("Ao vivo no Palco Sunset", texto(aoVivo, R.id.palcoNome));
		assertEquals("Charlie Brown Jr.", texto(aoVivo, R.id.artistaNome));
		espera(() -> ((ImageView) aoVivo.findViewById(R.id.artistaThumb)).getDrawable() != null);
		assertEquals(View.VISIBLE, aoVivo.findViewById(R.id.layerPlay).getVisibility());

		aoVivo.findViewById(R.id.artistaHeader).performClick();
		assertEquals(TransmissaoActivity.class.getName(), shadowOf(aoVivo).getNextStartedActivity().getComponent().getClassName());
		aoVivo.findViewById(R.id.maisInfo).performClick();
		assertEquals(ArtistaActivity.class.getName(), shadowOf(aoVivo).getNextStartedActivity().getComponent().getClassName());

		// btDiretoDoShow starts activated, and the tags, photos and videos checked below are there
		// without a tap.
		assertTrue(aoVivo.findViewById(R.id.btDiretoDoShow).isActivated());
		assertEquals("#CharlieBrownNoMultishow #rock", texto(aoVivo, R.id.tags));
		HorizontalListView fotos = (HorizontalListView) aoVivo.findViewById(R.id.fotos);
		assertEquals(List.of("@ana_souza"), textos(fotos));
		// performItemClick is called directly, so this checks the item listener and not the touch
		// handling of HorizontalListView.
		fotos.performItemClick(fotos.getChildAt(0), 0, 0);
		assertEquals("http://127.0.0.1:18765/img/foto.png", shadowOf(aoVivo).getNextStartedActivity().getDataString());
		HorizontalListView videos = (HorizontalListView) aoVivo.findViewById(R.id.videos);
		videos.performItemClick(videos.getChildAt(0), 0, 0);
		Intent video = shadowOf(aoVivo).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, video.getAction());
		assertEquals("http://127.0.0.1:18765/video/palco.mp4", video.getDataString());

		shadowOf(aoVivo).clickMenuItem(R.id.action_share);
		assertTrue(shadowOf(aoVivo).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).contains("Charlie Brown Jr. ao vivo"));
		paraBackend();
		// With the backend stopped, a fresh screen has no show, and sharing then starts no
		// activity.
		NovoAoVivoActivity semDados = Robolectric.buildActivity(NovoAoVivoActivity.class).setup().get();
		shadowOf(semDados).clickMenuItem(R.id.action_share);
		assertNull(shadowOf(semDados).getNextStartedActivity());
	}

	@Test
	public void votoAndaDeDezEmDezDentroDeZeroACemEOToqueNaoMexeNasBarras() throws Exception {
		NovoAoVivoActivity aoVivo = abreAoVivo("18:30");
		SeekBar voto = (SeekBar) aoVivo.findViewById(R.id.barraVotos);
		// The bar starts at 50. Six thumbs up go to 60, 70, 80, 90 and 100, and the sixth stays at
		// 100. Eleven thumbs down reach 0 after ten, and the last one stays at 0.
		assertEquals(50, voto.getProgress());
		for (int i = 0; i < 6; i++) {
			aoVivo.findViewById(R.id.thumbsUp).performClick();
		}
		assertEquals(100, voto.getProgress());
		for (int i = 0; i < 11; i++) {
			aoVivo.findViewById(R.id.thumbsDown).performClick();
		}
		assertEquals(0, voto.getProgress());

		// On a plain SeekBar, a tap at the far right end would move the progress toward the
		// maximum. Progress staying at 0 shows this bar ignores touch.
		long agora = SystemClock.uptimeMillis();
		voto.dispatchTouchEvent(MotionEvent.obtain(agora, agora, MotionEvent.ACTION_DOWN, voto.getWidth() - 1, 5, 0));
		voto.dispatchTouchEvent(MotionEvent.obtain(agora, agora, MotionEvent.ACTION_UP, voto.getWidth() - 1, 5, 0));
		assertEquals(0, voto.getProgress());
	}

	@Test
	public void doisToquesRapidosMandamUmVotoEAGaleraMostraAMedia() throws Exception {
		NovoAoVivoActivity aoVivo = abreAoVivo("18:30");
		// Another device votes 30 on the same apresentacao directly through /votar, so the crowd
		// value seen below mixes two votes.
		HttpURLConnection outro = (HttpURLConnection) new URL("http://127.0.0.1:18765/votar").openConnection();
		outro.setDoOutput(true);
		outro.getOutputStream().write("android_id=outro&voto=30&apresentacao=12".getBytes("UTF-8"));
		assertEquals(200, outro.getResponseCode());

		aoVivo.findViewById(R.id.thumbsUp).performClick();
		aoVivo.findViewById(R.id.thumbsUp).performClick();
		// Two quick taps move the bar from 50 to 70 but send one vote. After two seconds there is
		// one toast, and five more seconds bring no second one.
		avanca(Duration.ofSeconds(2));
		espera(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Voto salvo com sucesso!", ShadowToast.getTextOfLatestToast());
		avanca(Duration.ofSeconds(5));
		assertEquals(1, ShadowToast.shownToastCount());

		NovoAoVivoActivity deNovo = montado(Robolectric.buildActivity(NovoAoVivoActivity.class).setup().get());
		// A new screen reads the saved vote of 70 back. The crowd bar shows the average of 30 and
		// 70, which is 50.
		assertEquals(70, ((SeekBar) deNovo.findViewById(R.id.barraVotos)).getProgress());
		assertEquals(50, ((SeekBar) deNovo.findViewById(R.id.barraVotosGalera)).getProgress());
	}

	@Test
	public void showEncerradoTemPolegaresCinzaQueNaoVotam() throws Exception {
		abreAoVivo("18:30");
		// Opening the screen for apresentacaoId 11 shows a show that has already ended.
		NovoAoVivoActivity pitty = montado(Robolectric.buildActivity(NovoAoVivoActivity.class,
				new Intent().putExtra("apresentacaoId", 11)).setup().get());
		assertEquals("Show Encerrado", texto(pitty, R.id.palcoNome));
		ImageView up = (ImageView) pitty.findViewById(R.id.thumbsUp);
		assertEquals(R.drawable.thumb_up_off, shadowOf(up.getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.thumb_down_off, shadowOf(((ImageView) pitty.findViewById(R.id.thumbsDown)).getDrawable()).getCreatedFromResId());
		// The thumbs use the off drawables, and a tap leaves the bar at its starting 50.
		up.performClick();
		assertEquals(50, ((SeekBar) pitty.findViewById(R.id.barraVotos)).getProgress());
		assertEquals(View.VISIBLE, pitty.findViewById(R.id.maisInfo).getVisibility());
	}

	@Test
	public void letrasFiltramEOCampoEscondeOsDados() throws Exception {
		NovoAoVivoActivity aoVivo = abreAoVivo("18:30");
		aoVivo.findViewById(R.id.btLetras).performClick();
		espera(() -> aoVivo.findViewById(R.id.letras) != null);
		ListView letras = (ListView) aoVivo.findViewById(R.id.letras);
		// There are three lyrics before filtering. The lowercase query loucos still matches Só os
		// Loucos Sabem, so the filter ignores case, and xyz matches none.
		assertEquals(3, letras.getAdapter().getCount());

		EditText busca = (EditText) aoVivo.findViewById(R.id.busca);
		busca.setText("loucos");
		espera(() -> letras.getAdapter().getCount() == 1);
		assertEquals("Só os Loucos Sabem", letras.getAdapter().getItem(0));
		busca.setText("xyz");
		espera(() -> letras.getAdapter().getCount() == 0);

		avanca(Duration.ofMillis(100));
		busca.requestFocus();
		// Focusing the search field hides dadosTopo and shows dica. The first back press only
		// clears focus and brings dadosTopo back; only the second one finishes the screen.
		assertEquals(View.GONE, aoVivo.findViewById(R.id.dadosTopo).getVisibility());
		assertEquals(View.VISIBLE, aoVivo.findViewById(R.id.dica).getVisibility());
		aoVivo.onBackPressed();
		assertFalse(busca.hasFocus());
		assertFalse(aoVivo.isFinishing());
		assertEquals(View.VISIBLE, aoVivo.findViewById(R.id.dadosTopo).getVisibility());
		aoVivo.onBackPressed();
		assertTrue(aoVivo.isFinishing());
	}

	@Test
	public void cartaoDoProximoShow() throws Exception {
		// At 19:15 the rootView gains a second child: a card for the next show, Skank on Palco
		// Mundo.
		NovoAoVivoActivity aoVivo = abreAoVivo("19:15");
		ViewGroup raiz = (ViewGroup) aoVivo.findViewById(R.id.rootView);
		espera(() -> raiz.getChildCount() == 2);
		View cartao = raiz.getChildAt(1);
		assertEquals(List.of("Palco Mundo", "Skank"), textos(cartao));
		cartao.performClick();
		NovoAoVivoActivity skank = montado(segue(aoVivo, NovoAoVivoActivity.class));
		assertEquals("Skank", texto(skank, R.id.artistaNome));
		// Skank's screen hides maisInfo, and its card points back to Charlie Brown Jr. on Palco
		// Sunset.
		assertEquals(View.GONE, skank.findViewById(R.id.maisInfo).getVisibility());
		ViewGroup raizSkank = (ViewGroup) skank.findViewById(R.id.rootView);
		espera(() -> raizSkank.getChildCount() == 2);
		assertEquals(List.of("Palco Sunset", "Charlie Brown Jr."), textos(raizSkank.getChildAt(1)));
		raizSkank.getChildAt(1).performClick();
		// Going back to that show finishes Skank's screen instead of opening another one.
		assertTrue(skank.isFinishing());

		iniciaBackend("agora", "18:30");
		NovoAoVivoActivity antes = montado(Robolectric.buildActivity(NovoAoVivoActivity.class).setup().get());
		ViewGroup raizAntes = (ViewGroup) antes.findViewById(R.id.rootView);
		espera(() -> raizAntes.getChildCount() == 2);
		// At 18:30 the card presents Skank as the next artist, and tapping it starts nothing
		// because that show has not begun.
		assertEquals(List.of("próximo artista no Palco Mundo", "Skank"), textos(raizAntes.getChildAt(1)));
		raizAntes.getChildAt(1).performClick();
		assertNull(shadowOf(antes).getNextStartedActivity());
	}

	@Test
	public void transmissaoNoMenuViraATelaECarregaAPagina() throws Exception {
		abreAoVivo("18:30");
		ActivityController<MainActivity> controle = Robolectric.buildActivity(MainActivity.class).setup();
		main = controle.get();
		// Item 3 of the main menu shows TransmissaoFragment, which asks for landscape. Once the
		// configuration becomes landscape, the action bar is hidden.
		tocaMenu(main, 3);
		TransmissaoFragment transmissao = (TransmissaoFragment) conteudo(main);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.getRequestedOrientation());
		RuntimeEnvironment.setQualifiers("+land");
		main.onConfigurationChanged(main.getResources().getConfiguration());
		assertFalse(main.getActionBar().isShowing());

		WebView pagina = (WebView) transmissao.getView().findViewById(R.id.wv_transmissao);
		assertEquals("http://127.0.0.1:18765/transmissao/1", shadowOf(pagina).getLastLoadedUrl());
		// While the page loads, a dialog is showing and the window keeps the screen on.
		// onPageFinished followed by one second closes the dialog and shows the courtesy toast.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		shadowOf(pagina).getWebViewClient().onPageFinished(pagina, shadowOf(pagina).getLastLoadedUrl());
		avanca(Duration.ofSeconds(1));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Uma cortesia do Multishow Rock in Rio Web.", ShadowToast.getTextOfLatestToast());
		// Pausada e retomada depois da primeira página, a tela tira o diálogo quando a página volta.
		controle.pause().resume();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		shadowOf(pagina).getWebViewClient().onPageFinished(pagina, shadowOf(pagina).getLastLoadedUrl());
		avanca(Duration.ofSeconds(1));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		View voltar = transmissao.getView().findViewById(R.id.bt_voltar);
		// bt_voltar toggles the drawer: the first tap opens it and the second closes it, each
		// checked after a second of frames.
		voltar.performClick();
		quadros(main.mDrawerLayout);
		assertTrue(main.mDrawerLayout.isDrawerOpen(main.drawerMenu));
		voltar.performClick();
		quadros(main.mDrawerLayout);
		assertFalse(main.mDrawerLayout.isDrawerOpen(main.drawerMenu));
	}

	@Test
	public void transmissaoEmTelaCheiaPeloTopoDoShow() throws Exception {
		NovoAoVivoActivity aoVivo = abreAoVivo("18:30");
		// The header of the live screen opens TransmissaoActivity, which goes full screen and
		// loads the same page; its bt_voltar finishes it.
		aoVivo.findViewById(R.id.artistaHeader).performClick();
		TransmissaoActivity transmissao = segue(aoVivo, TransmissaoActivity.class);
		assertTrue((transmissao.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		WebView pagina = (WebView) transmissao.findViewById(R.id.wv_transmissao);
		assertEquals("http://127.0.0.1:18765/transmissao/1", shadowOf(pagina).getLastLoadedUrl());
		transmissao.findViewById(R.id.bt_voltar).performClick();
		assertTrue(transmissao.isFinishing());
	}
}
