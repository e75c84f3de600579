/*
 * Tests MainActivity when no show is live: menu positions 2 and 3 open TapumeFragment, which shows
 * the next show or a general text, and a tap goes back to Programação. The event check, run as the
 * clock moves two minutes, swaps positions 2 and 3 to FeedFragment and TransmissaoFragment while a
 * show is on and back afterwards, and it does not run while the screen is paused. The classe
 * helper reads the private itensMenu list to see which class each menu position opens.
 */
package com.selvoro.multishow.mswst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.selvoro.multishow.mswst.app.MswApp;
import com.selvoro.multishow.mswst.ui.FeedFragment;
import com.selvoro.multishow.mswst.ui.MainActivity;
import com.selvoro.multishow.mswst.ui.ProgramacaoFragment;
import com.selvoro.multishow.mswst.ui.TapumeFragment;
import com.selvoro.multishow.mswst.ui.TransmissaoFragment;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * A tela principal sem show ao vivo: o menu, o tapume do próximo show e a checagem do evento.
 */
@RunWith(RobolectricTestRunner.class)
public class PrincipalTest extends TesteApp {

	@Test
	public void tapumeMostraOProximoShowEVoltaParaAProgramacao() throws Exception {
		iniciaBackend();
		MainActivity main = abreMain();
		assertTrue(conteudo(main) instanceof ProgramacaoFragment);

		tocaMenu(main, 2);
		assertTrue(conteudo(main) instanceof TapumeFragment);
		List<String> tela = textos(conteudo(main).getView());
		assertTrue(tela.contains("Pitty"));
		assertTrue(tela.contains("19/09 às 16:00"));

		tocaMenu(main, 3);
		tela = textos(conteudo(main).getView());
		// Position 3 shows the no-transmission text and hides msgUsr.
		assertTrue(tela.contains("Não há transmissão ao vivo no momento.\n O próximo show transmitido ao vivo será:"));
		assertEquals(View.GONE, conteudo(main).getView().findViewById(R.id.msgUsr).getVisibility());

		conteudo(main).getView().findViewById(R.id.btProgramacao).performClick();
		espera(() -> conteudo(main) instanceof ProgramacaoFragment);
	}

	@Test
	public void tapumeSemProximoShowMostraOTextoGeral() throws Exception {
		iniciaBackend("hoje", "2014-09-21");
		MainActivity main = abreMain();
		tocaMenu(main, 2);
		View tapume = conteudo(main).getView();
		assertEquals(View.GONE, tapume.findViewById(R.id.bandaNome).getVisibility());
		assertTrue(textos(tapume).contains("Use o aplicativo para comentar as transmissões com seus amigos do Twitter e Facebook."));
	}

	@Test
	public void checagemDoEventoTrocaAsEntradasQuandoOShowComecaETermina() throws Exception {
		iniciaBackend();
		MainActivity main = abreMain();
		assertEquals(TapumeFragment.class, classe(main, 2));

		// The backend is restarted in the live scenario mid-test; the next check picks up the
		// event and the Charlie Brown Jr. show.
		iniciaBackend("agora", "18:30");
		avanca(Duration.ofMinutes(2));
		MswApp app = (MswApp) main.getApplication();
		espera(() -> app.getEvento() != null && classe(main, 2) == FeedFragment.class);
		assertEquals("Charlie Brown Jr.", app.getEvento().artistaAoVivo.nome);
		assertEquals(TransmissaoFragment.class, classe(main, 3));

		// In the 21:45 scenario the show is over, both entries return to the tapume, the next show
		// is Skank, and Pitty no longer appears.
		iniciaBackend("agora", "21:45");
		avanca(Duration.ofMinutes(2));
		espera(() -> classe(main, 2) == TapumeFragment.class);
		assertEquals(TapumeFragment.class, classe(main, 3));
		assertEquals("Skank", app.getProximoShow().nomeArtista);
		tocaMenu(main, 2);
		assertTrue(conteudo(main) instanceof TapumeFragment);
		assertFalse(textos(conteudo(main).getView()).contains("Pitty"));
	}

	@Test
	public void checagemDoEventoParaComATelaPausadaEVoltaNoResume() throws Exception {
		iniciaBackend();
		ActivityController<MainActivity> controle = Robolectric.buildActivity(MainActivity.class).setup();
		MswApp app = (MswApp) controle.get().getApplication();
		paraBackend();
		// Um backend que segura a checagem até a tela pausar, e só então a derruba.
		try (ServerSocket lento = new ServerSocket(18765, 1, InetAddress.getByName("127.0.0.1"))) {
			avanca(Duration.ofMinutes(2));
			Socket checagem = lento.accept();
			controle.pause();
			checagem.close();
		}
		// Real sleeps give work on other threads time to finish; with the screen still paused the
		// live backend is not seen, so there is no event.
		Thread.sleep(1000);
		iniciaBackend("agora", "18:30");
		avanca(Duration.ofMinutes(2));
		Thread.sleep(1000);
		avanca(Duration.ZERO);
		assertNull(app.getEvento());

		// After resume, the next two-minute check finds the event.
		controle.resume();
		avanca(Duration.ofMinutes(2));
		espera(() -> app.getEvento() != null);
	}

	@SuppressWarnings("unchecked")
	private static Object classe(MainActivity main, int posicao) {
		try {
			Field campo = MainActivity.class.getDeclaredField("itensMenu");
			campo.setAccessible(true);
			return ((List<HashMap<String, Object>>) campo.get(main)).get(posicao).get("classe");
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}
}
