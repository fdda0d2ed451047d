/*
 * Starts the stub server with the contents of stubs/datos.txt and launches MainActivity through
 * the launcher intent, as a device would. It then prints the action bar title and every category
 * list as date and headline pairs. Nothing is asserted, so the run only fails when startup or the
 * wait times out.
 */
package com.raltalor.news;

import android.content.Intent;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Arranca el servidor de stubs/ con stubs/datos.txt y MainActivity bajo Robolectric como lo haría
 * el lanzador, y muestra lo que carga: mvn -B test -Dtest=ArranqueApp
 */
@RunWith(RobolectricTestRunner.class)
public class ArranqueApp {

	@Test
	public void arrancar() throws Exception {
		// The paused executor must be installed before the activity starts, so that its download
		// tasks run only when Esperar advances them.
		Esperar.preparar();
		Servidor.iniciar(new String(Files.readAllBytes(Paths.get("stubs/datos.txt")), StandardCharsets.UTF_8));
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
		// Waits up to 15 seconds, alternating main-thread and background work, until the pager has
		// an adapter. Otherwise it throws AssertionError.
		Esperar.hasta(() -> main.mViewPager.getAdapter() != null);

		System.out.println("== " + main.getSupportActionBar().getTitle());
		mostrar("Titulares", MainActivity.novedadesList);
		mostrar("Coria", MainActivity.coriaList);
		mostrar("Sociedad", MainActivity.sociedadList);
		mostrar("Deportes", MainActivity.deportesList);
		mostrar("San Juan", MainActivity.sanjuanList);
		mostrar("Cultura", MainActivity.culturaList);
	}

	/**
	 * Prints the page heading and then one indented line per entry. A missing fecha or titular key
	 * prints as "null".
	 */
	private static void mostrar(String pagina, List<HashMap<String, String>> lista) {
		System.out.println("-- " + pagina);
		for (HashMap<String, String> noticia : lista)
			System.out.println("   " + noticia.get("fecha") + "  " + noticia.get("titular"));
	}
}
