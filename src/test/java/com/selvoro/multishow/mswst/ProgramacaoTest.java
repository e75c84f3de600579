/*
 * Checks the Programação screen in MainActivity: one ViewPager page and one bullet per day, two in
 * the backend data, and the ad loaded from the local backend. Tapping a day opens DiaActivity, and
 * when the backend is down the screen falls back to the programacao.tmp cache or shows an alert
 * that closes it.
 */
package com.selvoro.multishow.mswst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.selvoro.multishow.mswst.ui.DiaActivity;
import com.selvoro.multishow.mswst.ui.MainActivity;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A programação: uma página e um marcador por dia, a publicidade, o toque no dia e o cache.
 */
@RunWith(RobolectricTestRunner.class)
public class ProgramacaoTest extends TesteApp {

	@Test
	public void mostraOsDiasEAbreODiaTocado() throws Exception {
		iniciaBackend();
		MainActivity main = abreMain();
		ViewPager pager = (ViewPager) main.findViewById(R.id.viewPager);
		// The pager holds one page per day and pagerBullets one bullet each.
		espera(() -> pager.getAdapter() != null && pager.getChildCount() == 2);
		ViewGroup bullets = (ViewGroup) main.findViewById(R.id.pagerBullets);
		assertEquals(2, bullets.getChildCount());

		List<String> hoje = textos(pager.getChildAt(0));
		assertTrue(hoje.containsAll(List.of("HOJE", "16:00", "Abertura", "Noite do rock nacional")));
		List<String> sabado = textos(pager.getChildAt(1));
		assertTrue(sabado.containsAll(List.of("20/09", "Sábado", "Último dia", "Encerramento")));

		// Choosing page 1 selects only its bullet and loads that day's background.
		pager.setCurrentItem(1);
		assertTrue(bullets.getChildAt(1).findViewById(R.id.btIndicador).isSelected());
		assertFalse(bullets.getChildAt(0).findViewById(R.id.btIndicador).isSelected());
		ImageView fundo = (ImageView) main.findViewById(R.id.bgDia);
		espera(() -> fundo.getDrawable() != null);

		View publicidade = main.findViewById(R.id.publicidade);
		espera(() -> publicidade.getVisibility() == View.VISIBLE);
		WebView anuncio = (WebView) main.findViewById(R.id.wv_publicidade);
		assertEquals("http://127.0.0.1:18765/publicidade.html", shadowOf(anuncio).getLastLoadedUrl());
		main.findViewById(R.id.fecharPublicidade).performClick();
		// Closing the ad starts an animation on it.
		assertNotNull(publicidade.getAnimation());

		pager.getChildAt(1).findViewById(R.id.destaque).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(DiaActivity.class.getName(), intent.getComponent().getClassName());
		// The day id comes from the data, not the page index: page 1 opens dia_id 2.
		assertEquals(2, intent.getIntExtra("dia_id", -1));
	}

	@Test
	public void semBackendMostraACopiaDoCache() throws Exception {
		iniciaBackend();
		MainActivity primeira = abreMain();
		espera(() -> ((ViewPager) primeira.findViewById(R.id.viewPager)).getChildCount() == 2);
		// The first activity fills the cache; the second, built with the backend stopped, shows
		// both days from it.
		paraBackend();

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ViewPager pager = (ViewPager) main.findViewById(R.id.viewPager);
		espera(() -> pager.getChildCount() == 2);
		assertTrue(textos(pager.getChildAt(1)).contains("Encerramento"));
	}

	@Test
	public void semBackendESemCacheMostraOAlertaQueFechaATela() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// With no backend and no cache file, the screen shows the alert that closes it.
		assertFalse(new File(main.getCacheDir(), "programacao.tmp").exists());
		confirmaAlertaQueFecha(main);
	}
}
