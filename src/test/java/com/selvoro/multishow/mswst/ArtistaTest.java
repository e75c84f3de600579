/*
 * Checks the artist screen reached from the day screen. That covers its photo and video strips,
 * sharing, and the biography and discography screens it opens, all against the local backend.
 * Artists are picked by stage and row on day 0: row 1 of the first stage is Pitty and row 2 is
 * Charlie Brown Jr.
 */
package com.selvoro.multishow.mswst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selvoro.multishow.mswst.ui.ArtistaActivity;
import com.selvoro.multishow.mswst.ui.BiografiaActivity;
import com.selvoro.multishow.mswst.ui.DiaActivity;
import com.selvoro.multishow.mswst.ui.DiscografiaActivity;
import com.selvoro.multishow.mswst.utils.HorizontalListView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * O artista, aberto de uma apresentação do dia, com sua biografia e sua discografia.
 */
@RunWith(RobolectricTestRunner.class)
public class ArtistaTest extends TesteApp {

	private ArtistaActivity abreArtista(int palco, int linha) {
		DiaActivity dia = abreDia(abreMain(), 0);
		((ViewGroup) ((ViewGroup) dia.findViewById(R.id.palcos)).getChildAt(palco)).getChildAt(linha).performClick();
		return segue(dia, ArtistaActivity.class);
	}

	/** Um toque de usuário no primeiro item da faixa, depois que sua imagem chegou e foi desenhada. */
	private static void toca(ViewGroup faixa, int imagem) throws InterruptedException {
		ImageView vista = (ImageView) faixa.getChildAt(0).findViewById(imagem);
		// Runs up to 300 rounds of 16 ms on the clock plus 10 ms of real sleep, since the image is
		// loaded on other threads that the clock alone does not run. The item must also be laid
		// out at least 40 px wide so the tap point lands on it.
		for (int i = 0; i < 300 && (vista.getDrawable() == null || faixa.getChildAt(0).getWidth() < 40); i++) {
			avanca(Duration.ofMillis(16));
			Thread.sleep(10);
		}
		long agora = SystemClock.uptimeMillis();
		// A DOWN and an UP at (20, 20) with no move stay under the touch slop. A
		// HorizontalListView therefore treats them as a tap on the first item and calls the item
		// listener.
		faixa.dispatchTouchEvent(MotionEvent.obtain(agora, agora, MotionEvent.ACTION_DOWN, 20, 20, 0));
		faixa.dispatchTouchEvent(MotionEvent.obtain(agora, agora + 50, MotionEvent.ACTION_UP, 20, 20, 0));
	}

	@Test
	public void mostraOArtistaESuasFotosEVideos() throws Exception {
		iniciaBackend();
		ArtistaActivity artista = abreArtista(0, 2);
		assertEquals("Charlie Brown Jr.", ((TextView) artista.findViewById(R.id.artistaNome)).getText().toString());
		assertEquals("Banda de rock de Santos formada em 1992.", ((TextView) artista.findViewById(R.id.bio_reduzida)).getText().toString());
		ImageView topo = (ImageView) artista.findViewById(R.id.artistaHeader);
		espera(() -> topo.getDrawable() != null);

		HorizontalListView fotos = (HorizontalListView) artista.findViewById(R.id.fotos);
		assertEquals(1, fotos.getChildCount());
		toca(fotos, R.id.foto);
		Intent foto = shadowOf(artista).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, foto.getAction());
		assertEquals("http://127.0.0.1:18765/img/foto.png", foto.getDataString());
		assertEquals("image/*", foto.getType());

		toca((ViewGroup) artista.findViewById(R.id.videos), R.id.thumb);
		Intent video = shadowOf(artista).getNextStartedActivity();
		assertEquals("http://127.0.0.1:18765/video/charlie.mp4", video.getDataString());
		assertEquals("video/mp4", video.getType());

		shadowOf(artista).clickMenuItem(R.id.action_share);
		// The share text must open with the artist's name in its fixed lead-in, not just contain
		// it somewhere.
		assertTrue(shadowOf(artista).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).startsWith("Estou por dentro de tudo sobre o Charlie Brown Jr."));
	}

	@Test
	public void maisInfoAbreABiografia() throws Exception {
		iniciaBackend();
		ArtistaActivity artista = abreArtista(0, 2);
		artista.findViewById(R.id.maisInfo).performClick();
		BiografiaActivity bio = segue(artista, BiografiaActivity.class);
		espera(() -> ((TextView) bio.findViewById(R.id.bio)).length() > 0);
		assertEquals("Charlie Brown Jr.", ((TextView) bio.findViewById(R.id.artistaNome)).getText().toString());
		// The biography loads after the screen opens, so the test waits on the text length before
		// checking that it starts with the short bio.
		assertTrue(((TextView) bio.findViewById(R.id.bio)).getText().toString().startsWith("Banda de rock de Santos formada em 1992. Misturou"));

		shadowOf(bio).clickMenuItem(R.id.action_share);
		assertTrue(shadowOf(bio).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).contains("Charlie Brown Jr."));
	}

	@Test
	public void discografiaListaOsDiscosEFechaSemBackend() throws Exception {
		iniciaBackend();
		ArtistaActivity artista = abreArtista(0, 2);
		artista.findViewById(R.id.discografia).performClick();
		DiscografiaActivity discografia = segue(artista, DiscografiaActivity.class);
		ListView lista = (ListView) discografia.findViewById(R.id.discografia);
		// There are two albums. The adapter's view for position 1 shows the album name and the
		// year in parentheses.
		espera(() -> lista.getAdapter() != null && lista.getAdapter().getCount() == 2);
		View disco = lista.getAdapter().getView(1, null, lista);
		assertEquals("Imunidade Musical", ((TextView) disco.findViewById(R.id.nomeAlbum)).getText().toString());
		assertEquals("(2005)", ((TextView) disco.findViewById(R.id.anoAlbum)).getText().toString());

		// With the backend stopped, opening the discography again ends in the alert checked by
		// confirmaAlertaQueFecha.
		paraBackend();
		artista.findViewById(R.id.discografia).performClick();
		Activity semBackend = segue(artista, DiscografiaActivity.class);
		confirmaAlertaQueFecha(semBackend);
	}

	@Test
	public void artistaSemDiscosSemFotosESemBioCompletaEscondeEssasPartes() throws Exception {
		iniciaBackend();
		// Row 1 is Pitty, whose data has only the short bio. More info, discography, and both the
		// photo and video sections with their titles are gone.
		ArtistaActivity artista = abreArtista(0, 1);
		assertEquals("Pitty", ((TextView) artista.findViewById(R.id.artistaNome)).getText().toString());
		assertEquals(View.VISIBLE, artista.findViewById(R.id.bio_reduzida).getVisibility());
		for (int id : new int[] {R.id.maisInfo, R.id.discografia, R.id.titulo_fotos, R.id.fotos, R.id.titulo_videos, R.id.videos}) {
			assertEquals(View.GONE, artista.findViewById(id).getVisibility());
		}
	}
}
