/*
 * Tests for loading news lists in MainActivity against the stub server. They cover the initial
 * load into the five category lists and the front page, paging through Coria by tapping its last
 * cell until nothing is left, and opening a story from a link or from an "id" extra. The lists are
 * static fields of MainActivity, which the tests read after the waits.
 */
package com.raltalor.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Lista de noticias, cargar más y abrir una noticia por id. */
@RunWith(RobolectricTestRunner.class)
public class NoticiasTest {

	@Before
	public void preparar() throws Exception {
		Esperar.preparar();
		// Every test starts from the same server data and skips the first-run screen.
		Servidor.iniciar(Servidor.NOTICIAS);
		RuntimeEnvironment.getApplication().getSharedPreferences("com.raltalor.news", Context.MODE_PRIVATE)
				.edit().putBoolean("firstrun", false).commit();
	}

	/**
	 * Returns once the pager has an adapter, within 15 seconds.
	 */
	private static MainActivity arrancar(Intent intent) throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		Esperar.hasta(() -> main.mViewPager.getAdapter() != null);
		return main;
	}

	/**
	 * Copies each entry's _id in order, including the "moreNewsButton" placeholder.
	 */
	private static List<String> ids(List<HashMap<String, String>> lista) {
		List<String> ids = new ArrayList<String>();
		for (HashMap<String, String> noticia : lista)
			ids.add(noticia.get("_id"));
		return ids;
	}

	@Test
	public void cargaCompletaLlenaLasCategoriasYLaPortada() throws Exception {
		MainActivity main = arrancar(new Intent(Intent.ACTION_MAIN));

		// Every category list ends with the "moreNewsButton" placeholder entry.
		assertEquals(List.of("11", "12", "13", "14", "15", "moreNewsButton"), ids(MainActivity.coriaList));
		assertEquals(List.of("21", "moreNewsButton"), ids(MainActivity.sociedadList));
		assertEquals(List.of("31", "moreNewsButton"), ids(MainActivity.deportesList));
		assertEquals(List.of("41", "moreNewsButton"), ids(MainActivity.sanjuanList));
		assertEquals(List.of("51", "52", "moreNewsButton"), ids(MainActivity.culturaList));
		// Portada: últimos diez días, la más reciente primero; la de Cultura antigua no entra
		assertEquals(List.of("51", "11", "21", "12", "13", "14", "15", "31", "41"), ids(MainActivity.novedadesList));
		assertEquals("si", MainActivity.novedadesList.get(0).get("portada"));
		assertEquals("Farmacia Prueba, Calle Real 1", main.getSharedPreferences("com.raltalor.news",
				Context.MODE_PRIVATE).getString("farmacia", null));
		GridView portada = (GridView) main.findViewById(R.id.novedades_view);
		// The front page grid shows all 9 stories and adds no placeholder cell.
		assertEquals(9, portada.getAdapter().getCount());
	}

	@Test
	public void tocarLaUltimaCeldaCargaLaPaginaSiguienteHastaQueNoHayMas() throws Exception {
		MainActivity main = arrancar(new Intent(Intent.ACTION_MAIN));
		// Page 1 is Coria.
		main.mViewPager.setCurrentItem(1);
		Esperar.hasta(() -> main.findViewById(R.id.coria_view) != null);

		GridView coria = (GridView) main.findViewById(R.id.coria_view);
		tocarUltima(coria);
		// La descarga no toca la lista que lee la rejilla: la página nueva llega en el hilo principal
		Esperar.fondo();
		// After only background work, the grid still counts 6: five stories plus the button.
		assertEquals(6, coria.getAdapter().getCount());
		Esperar.hasta(() -> MainActivity.clickable);
		// The second page adds story 16 before the button, and the other categories are not
		// touched.
		assertEquals(List.of("11", "12", "13", "14", "15", "16", "moreNewsButton"), ids(MainActivity.coriaList));
		assertEquals(List.of("21", "moreNewsButton"), ids(MainActivity.sociedadList));
		assertEquals(1, main.mViewPager.getCurrentItem());

		Esperar.hasta(() -> main.findViewById(R.id.coria_view) != null);
		tocarUltima((GridView) main.findViewById(R.id.coria_view));
		Esperar.hasta(() -> MainActivity.clickable);
		// The next page brings nothing, so the button entry is removed, finCoria is set and the
		// request asked for coria=2.
		assertEquals(List.of("11", "12", "13", "14", "15", "16"), ids(MainActivity.coriaList));
		assertTrue(MainActivity.finCoria);
		assertTrue(Servidor.anoto("POST /news/news.php {coria=2}"));
	}

	/**
	 * Taps the last cell, the load-more one. Its spinner must go from GONE to VISIBLE, and
	 * clickable must turn false while loading.
	 */
	private static void tocarUltima(GridView grid) {
		int ultima = grid.getAdapter().getCount() - 1;
		View celda = grid.getAdapter().getView(ultima, null, grid);
		assertEquals(View.GONE, celda.findViewById(R.id.load_animation).getVisibility());
		grid.performItemClick(celda, ultima, 0);
		assertEquals(View.VISIBLE, celda.findViewById(R.id.load_animation).getVisibility());
		assertFalse(MainActivity.clickable);
	}

	@Test
	public void unEnlaceOUnAvisoConIdAbrenLaNoticia() throws Exception {
		// Both a web link with news=41 and an "id" extra of 41 must start News with that story's
		// extras.
		Intent enlace = new Intent(Intent.ACTION_VIEW, Uri.parse("http://news-portal.example/news?news=41"));
		comprobarAbreNoticia(Robolectric.buildActivity(MainActivity.class, enlace).setup().get());

		Intent aviso = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("id", "41");
		comprobarAbreNoticia(Robolectric.buildActivity(MainActivity.class, aviso).setup().get());
	}

	private static void comprobarAbreNoticia(Activity main) throws Exception {
		// A one-slot array lets the lambda store the match. Each pass drains all started intents
		// and keeps the last one that targets News.
		final Intent[] abierta = new Intent[1];
		Esperar.hasta(() -> {
			Intent i;
			while ((i = shadowOf(main).getNextStartedActivity()) != null)
				if (i.getComponent() != null && i.getComponent().getClassName().equals(News.class.getName()))
					abierta[0] = i;
			return abierta[0] != null;
		});
		assertNotNull(abierta[0]);
		assertEquals("41", abierta[0].getStringExtra("_id"));
		assertEquals("San Juan uno", abierta[0].getStringExtra("titular"));
		assertEquals("San Juan", abierta[0].getStringExtra("categoria"));
		assertEquals("Fuente San Juan", abierta[0].getStringExtra("fuente"));
	}
}
