package com.selvoro.multishow.mswst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import com.selvoro.multishow.mswst.ui.DiaActivity;
import com.selvoro.multishow.mswst.ui.MainActivity;
import com.selvoro.multishow.mswst.ui.PatrocinioActivity;
import com.selvoro.multishow.mswst.ui.SplashScreenActivity;

import servidor.ServidorFestival;

/**
 * Base dos testes: sobe o backend de stubs/ e espera as respostas que as HttpTask entregam à
 * thread principal.
 */
public abstract class TesteApp {

	protected void iniciaBackend() throws Exception {
		ServidorFestival.inicia(ServidorFestival.DADOS);
	}

	/** O backend com os dados do festival, exceto as chaves dadas (chave, valor, ...). */
	protected void iniciaBackend(Object... trocas) throws Exception {
		JSONObject dados = new JSONObject(new String(Files.readAllBytes(ServidorFestival.DADOS.toPath()), "UTF-8"));
		for (int i = 0; i < trocas.length; i += 2) {
			dados.put((String) trocas[i], trocas[i + 1]);
		}
		File arquivo = File.createTempFile("festival", ".json");
		arquivo.deleteOnExit();
		Files.write(arquivo.toPath(), dados.toString().getBytes("UTF-8"));
		ServidorFestival.inicia(arquivo);
	}

	@After
	public void paraBackend() {
		ServidorFestival.para();
	}

	protected static void espera(BooleanSupplier condicao) {
		long limite = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < limite) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condicao.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		fail("A condição não se cumpriu a tempo");
	}

	protected static void avanca(Duration tempo) {
		shadowOf(Looper.getMainLooper()).idleFor(tempo);
	}

	/** Espera a activity abrir outra e a abre como o sistema faria. */
	protected static <T extends Activity> T segue(Activity origem, Class<T> classe) {
		espera(() -> shadowOf(origem).peekNextStartedActivity() != null);
		Intent intent = shadowOf(origem).getNextStartedActivity();
		if (!intent.getComponent().getClassName().equals(classe.getName())) {
			fail("Abriu " + intent.getComponent().getClassName() + " em vez de " + classe.getName());
		}
		ActivityController<T> controller = Robolectric.buildActivity(classe, intent);
		return controller.setup().get();
	}

	/** Espera o alerta de falha de conexão, toca seu botão e espera a tela fechar. */
	protected static void confirmaAlertaQueFecha(Activity tela) {
		espera(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		AlertDialog alerta = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Falha de conexão", shadowOf(alerta).getTitle().toString());
		alerta.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		espera(tela::isFinishing);
	}

	/** Abre o app como o usuário: splash, patrocínio e tela principal. */
	protected static MainActivity abreMain() {
		SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		avanca(Duration.ofSeconds(1));
		PatrocinioActivity patrocinio = segue(splash, PatrocinioActivity.class);
		avanca(Duration.ofSeconds(2));
		return segue(patrocinio, MainActivity.class);
	}

	/** Toca o dia da programação e segue para a tela do dia já montada. */
	protected static DiaActivity abreDia(MainActivity main, int indice) {
		ViewPager pager = (ViewPager) main.findViewById(R.id.viewPager);
		espera(() -> pager.getAdapter() != null && pager.getChildCount() == pager.getAdapter().getCount());
		pager.getChildAt(indice).findViewById(R.id.destaque).performClick();
		DiaActivity dia = segue(main, DiaActivity.class);
		espera(() -> ((ViewGroup) dia.findViewById(R.id.palcos)).getChildCount() > 0);
		return dia;
	}

	protected static Fragment conteudo(FragmentActivity activity) {
		return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	/** Toca a entrada do menu lateral, como o usuário. */
	protected static void tocaMenu(MainActivity main, int posicao) {
		main.drawerMenu.performItemClick(main.drawerMenu.getAdapter().getView(posicao, null, main.drawerMenu), posicao, posicao);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Os textos visíveis da árvore de views, em ordem. */
	protected static List<String> textos(View view) {
		List<String> lista = new ArrayList<String>();
		coleta(view, lista);
		return lista;
	}

	private static void coleta(View view, List<String> lista) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			lista.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				coleta(((ViewGroup) view).getChildAt(i), lista);
			}
		}
	}
}
