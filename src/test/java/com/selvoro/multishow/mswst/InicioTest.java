/*
 * Runs app startup as a user sees it: SplashScreenActivity, then PatrocinioActivity after a
 * second, then MainActivity two seconds later. The backend is started without a live show, so the
 * app keeps only the next show. The first test also prints what the menu and the Programação
 * screen show; the second starts with no backend at all.
 */
package com.selvoro.multishow.mswst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.selvoro.multishow.mswst.app.MswApp;
import com.selvoro.multishow.mswst.ui.MainActivity;
import com.selvoro.multishow.mswst.ui.PatrocinioActivity;
import com.selvoro.multishow.mswst.ui.ProgramacaoFragment;
import com.selvoro.multishow.mswst.ui.SplashScreenActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A partida do app como o host a faz: splash, patrocínio e tela principal. É também o comando de
 * início do README, que imprime o que cada tela mostra.
 */
@RunWith(RobolectricTestRunner.class)
public class InicioTest extends TesteApp {

	@Test
	public void splashGuardaProximoShowEAbreAPrincipal() throws Exception {
		iniciaBackend();
		SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		avanca(Duration.ofSeconds(1));
		PatrocinioActivity patrocinio = segue(splash, PatrocinioActivity.class);

		MswApp app = (MswApp) splash.getApplication();
		// With no show live there is no event, only the next show, Pitty on 19/09 at 16:00.
		assertNull(app.getEvento());
		assertEquals("Pitty", app.getProximoShow().nomeArtista);
		assertEquals("19/09 às 16:00", app.getProximoShow().data);
		System.out.println("Splash: próximo show " + app.getProximoShow().nomeArtista + ", " + app.getProximoShow().data);
		System.out.println("Patrocínio: abre a tela principal em 2 s");

		avanca(Duration.ofSeconds(2));
		MainActivity main = segue(patrocinio, MainActivity.class);
		// Both earlier screens finish once MainActivity opens, so back does not return to them.
		assertTrue(splash.isFinishing() && patrocinio.isFinishing());
		// Programação is the first content, and its pager must show the day's title text.
		espera(() -> main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ProgramacaoFragment
				&& textos(main.findViewById(R.id.viewPager)).contains("Noite do rock nacional"));

		ListView menu = (ListView) main.findViewById(R.id.left_drawer);
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			System.out.println("Principal, menu: " + textos(menu.getAdapter().getView(i, null, menu)));
		}
		System.out.println("Principal, Programação: " + textos(main.findViewById(R.id.content_frame)));
		// The drawer menu has four entries.
		assertEquals(4, menu.getAdapter().getCount());
	}

	@Test
	public void splashComBackendForaMostraAlertaEFecha() {
		// iniciaBackend is not called here, so the splash cannot load its data.
		SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		avanca(Duration.ofSeconds(1));
		confirmaAlertaQueFecha(splash);
	}
}
