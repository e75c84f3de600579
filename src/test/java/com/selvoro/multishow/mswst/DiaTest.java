/*
 * Checks the day screen opened from the main schedule: its header data, the stages with their
 * shows and states, opening an artist, sharing, the collapsing description, and the alert for a
 * missing or unknown day. Native graphics mode gives real text layout, which the line counts in
 * the description test rely on.
 */
package com.selvoro.multishow.mswst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selvoro.multishow.mswst.models.ArtistaModel;
import com.selvoro.multishow.mswst.ui.ArtistaActivity;
import com.selvoro.multishow.mswst.ui.DiaActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * A tela do dia, aberta da programação.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DiaTest extends TesteApp {

	@Test
	public void mostraODiaEAbreOArtistaTocado() throws Exception {
		iniciaBackend();
		com.selvoro.multishow.mswst.ui.MainActivity main = abreMain();
		// O show começa enquanto o usuário está na programação.
		iniciaBackend("agora", "18:30");
		DiaActivity dia = abreDia(main, 0);

		assertEquals("Abertura", dia.getActionBar().getTitle());
		assertEquals("Sexta-Feira - 19/09 | 16:00", ((TextView) dia.findViewById(R.id.data)).getText().toString());
		assertEquals("Noite do rock nacional", ((TextView) dia.findViewById(R.id.titulo)).getText().toString());
		espera(() -> ((android.widget.ImageView) dia.findViewById(R.id.header)).getDrawable() != null);

		ViewGroup palcos = (ViewGroup) dia.findViewById(R.id.palcos);
		assertEquals(2, palcos.getChildCount());
		ViewGroup sunset = (ViewGroup) palcos.getChildAt(0);
		// Each stage lists its name, then for each show the artist and either a time or a state.
		// Pitty has ended, and Charlie Brown Jr., at 18:00, is on air at 18:30.
		assertEquals(List.of("Palco Sunset", "Pitty", "show encerrado", "Charlie Brown Jr.", "18:00", "NO AR"), textos(sunset));
		assertEquals(List.of("Palco Mundo", "Skank", "19:00"), textos(palcos.getChildAt(1)));

		// Child 2 of the stage is the Charlie Brown Jr. row. The artist travels to ArtistaActivity
		// as a parcelable extra.
		sunset.getChildAt(2).performClick();
		Intent intent = shadowOf(dia).getNextStartedActivity();
		assertEquals(ArtistaActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("Charlie Brown Jr.", ((ArtistaModel) intent.getParcelableExtra("artista")).nome);

		shadowOf(dia).clickMenuItem(R.id.action_share);
		Intent compartilhar = shadowOf(dia).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, compartilhar.getAction());
		// The share text ends with a details?id= link carrying the app's package name.
		assertTrue(compartilhar.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=com.selvoro.multishow.mswst"));
	}

	@Test
	public void descricaoLongaFicaEmTresLinhasEMaisInfoAbreEFecha() throws Exception {
		iniciaBackend();
		DiaActivity dia = abreDia(abreMain(), 0);
		TextView descricao = (TextView) dia.findViewById(R.id.descricao);
		View maisInfo = dia.findViewById(R.id.maisInfo);
		espera(() -> maisInfo.getVisibility() == View.VISIBLE);
		// A long description is cut to three lines ending in an ellipsis. maisInfo expands it to
		// the full text, and a second tap cuts it again.
		espera(() -> descricao.getLineCount() == 3);
		assertTrue(descricao.getText().toString().endsWith("..."));

		maisInfo.performClick();
		espera(() -> descricao.getLineCount() > 3);
		assertTrue(descricao.getText().toString().endsWith("apresentação."));
		maisInfo.performClick();
		espera(() -> descricao.getLineCount() == 3);

		// Day 1 has a one-line description, so maisInfo stays gone, and its date carries no time.
		DiaActivity curto = abreDia(abreMain(), 1);
		espera(() -> ((TextView) curto.findViewById(R.id.descricao)).getLineCount() == 1);
		assertEquals(View.GONE, curto.findViewById(R.id.maisInfo).getVisibility());
		assertEquals("Sábado - 20/09", ((TextView) curto.findViewById(R.id.data)).getText().toString());
	}

	@Test
	public void diaDesconhecidoOuSemIdTerminaNoAlerta() throws Exception {
		iniciaBackend();
		// Both an unknown dia_id and a missing dia_id end in the alert that closes the screen.
		for (Intent intent : List.of(new Intent().putExtra("dia_id", 99), new Intent().putExtra("outro", 1))) {
			DiaActivity dia = Robolectric.buildActivity(DiaActivity.class, intent).setup().get();
			confirmaAlertaQueFecha(dia);
		}
	}
}
