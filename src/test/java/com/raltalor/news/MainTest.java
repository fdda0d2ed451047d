package com.raltalor.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** La pantalla principal: pestañas, anuncio, menú lateral, recarga, sin conexión e imágenes. */
@RunWith(RobolectricTestRunner.class)
public class MainTest {

	/**
	 * Kept so that a test can drive lifecycle steps such as pause and resume on the same activity.
	 */
	private ActivityController<MainActivity> controlador;
	private MainActivity main;

	@Before
	public void preparar() throws Exception {
		Esperar.preparar();
		// Two ad rows are served, but the ad test expects one view. It accepts either URL, so the
		// choice between them is not fixed.
		Servidor.iniciar(Servidor.NOTICIAS + "anuncio\tmain\thttps://anunciante.example/uno\t"
				+ "https://www.diario-local.example/news/images/11\n"
				+ "anuncio\tmain\thttps://anunciante.example/dos\thttps://www.diario-local.example/news/images/21\n");
		// firstrun is stored as false beforehand, so the FirstRun launch exercised in FirstRunTest
		// is not expected here.
		RuntimeEnvironment.getApplication().getSharedPreferences("com.raltalor.news", Context.MODE_PRIVATE).edit()
				.putBoolean("firstrun", false).commit();
	}

	private void arrancar() throws Exception {
		controlador = Robolectric.buildActivity(MainActivity.class).setup();
		main = controlador.get();
		// Runs main-thread and background work until no background task is queued, with a 15
		// second limit. The result is not checked.
		Esperar.todo();
	}

	@Test
	public void pestanasYPaginasVanAcompasadas() throws Exception {
		arrancar();
		ActionBar barra = main.getSupportActionBar();
		// There are six tabs, and index 4 is "San Juan".
		assertEquals(6, barra.getTabCount());
		assertEquals("San Juan", barra.getTabAt(4).getText());

		// Selection must flow both ways: a tab moves the pager, and paging selects the tab and
		// sets the bar title to that page's name.
		barra.selectTab(barra.getTabAt(3));
		assertEquals(3, main.mViewPager.getCurrentItem());
		main.mViewPager.setCurrentItem(5);
		assertEquals(5, barra.getSelectedNavigationIndex());
		assertEquals("Cultura", barra.getTitle());
	}

	@Test
	public void muestraUnAnuncioYTocarloAbreSuUrl() throws Exception {
		arrancar();
		LinearLayout anuncio = (LinearLayout) main.findViewById(R.id.ad);
		// Only one of the two served ads is shown.
		assertEquals(1, anuncio.getChildCount());
		anuncio.getChildAt(0).performClick();
		Intent abierto = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, abierto.getAction());
		assertTrue(abierto.getDataString().matches("https://anunciante.example/(uno|dos)"));
	}

	@Test
	public void elMenuLateralCambiaDePaginaYAbreCadaOpcion() throws Exception {
		arrancar();
		ListView menu = (ListView) main.findViewById(R.id.drawer_list);
		// The drawer has 11 rows. Row 0 is bold and row 1 is normal, as read by negrita.
		assertEquals(11, menu.getAdapter().getCount());
		assertEquals(Typeface.BOLD, negrita(menu, 0));
		assertEquals(Typeface.NORMAL, negrita(menu, 1));

		// Row 2 switches the pager to page 2.
		menu.performItemClick(null, 2, 0);
		assertEquals(2, main.mViewPager.getCurrentItem());

		// Row 6 opens a geo: query built from the stored pharmacy text, with the space encoded as
		// %20 and the comma as %2C.
		menu.performItemClick(null, 6, 0);
		assertEquals("geo:0,0?q=Farmacia%20Prueba%2C%20Calle%20Real%201", shadowOf(main).getNextStartedActivity().getDataString());
		menu.performItemClick(null, 7, 0);
		assertEquals(Settings.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		menu.performItemClick(null, 8, 0);
		Dialog acerca = ShadowDialog.getLatestDialog();
		ArrayList<View> texto = new ArrayList<View>();
		acerca.getWindow().getDecorView().findViewsWithText(texto, main.getString(R.string.about),
				View.FIND_VIEWS_WITH_TEXT);
		assertEquals(1, texto.size());
		menu.performItemClick(null, 9, 0);
		Intent elegir = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, elegir.getAction());
		// Row 9 starts a chooser that wraps an ACTION_SEND mail intent, whose first recipient is
		// checked.
		Intent correo = elegir.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, correo.getAction());
		assertEquals("noticias@diario-local.example", correo.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		menu.performItemClick(null, 10, 0);
		AlertDialog terminos = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Condiciones de prueba", shadowOf(terminos).getMessage().toString().trim());

		DrawerLayout cajon = (DrawerLayout) main.findViewById(R.id.drawer_layout);
		// The menu key toggles the drawer, first open and then closed.
		teclaMenu(cajon);
		assertTrue(cajon.isDrawerOpen(menu));
		teclaMenu(cajon);
		assertFalse(cajon.isDrawerOpen(menu));
	}

	/** Pulsa la tecla de menú y deja correr la animación del cajón (Robolectric no dibuja). */
	private void teclaMenu(DrawerLayout cajon) {
		main.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		// 40 steps of 50 ms give 2 seconds of simulated time. computeScroll advances the drawer's
		// scroller on each step, because nothing draws.
		for (int i = 0; i < 40; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			cajon.computeScroll();
		}
	}

	private static int negrita(ListView menu, int fila) {
		TextView texto = (TextView) menu.getAdapter().getView(fila, null, menu).findViewById(R.id.text);
		// A TextView with no typeface set counts as NORMAL, so only an explicit bold style returns
		// BOLD.
		return texto.getTypeface() == null ? Typeface.NORMAL : texto.getTypeface().getStyle();
	}

	@Test
	public void nuevaNoticiaRecargaTodasLasListasDesdeLaPrimeraPagina() throws Exception {
		arrancar();
		// With origen set to 1, loadMoreNews grows the Coria list from 6 to 7 entries.
		MainActivity.origen = 1;
		main.loadMoreNews();
		Esperar.todo();
		assertEquals(7, MainActivity.coriaList.size());

		main.getSharedPreferences("com.raltalor.news", Context.MODE_PRIVATE).edit()
				.putBoolean("nueva_noticia", true).commit();
		// Remembers the log length so that only requests made after this point are inspected.
		int peticiones = Servidor.log().size();
		controlador.pause().resume();
		Esperar.todo();
		assertFalse(main.getSharedPreferences("com.raltalor.news", Context.MODE_PRIVATE)
				.getBoolean("nueva_noticia", true));
		String recarga = "";
		// Keeps the last news.php request, which must ask for page 0 of all five categories.
		for (String linea : Servidor.log().subList(peticiones, Servidor.log().size()))
			if (linea.contains("news.php"))
				recarga = linea;
		for (String pagina : new String[] { "coria=0", "sociedad=0", "deportes=0", "sanjuan=0", "cultura=0" })
			assertTrue(recarga, recarga.contains(pagina));
		// After the reload the list is back to the first page: 6 entries, and the fifth has _id
		// "15".
		assertEquals(6, MainActivity.coriaList.size());
		assertEquals("15", MainActivity.coriaList.get(4).get("_id"));
	}

	@Test
	public void sinConexionAvisaYNoDescarga() throws Exception {
		ConnectivityManager red = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the app behave as offline. The test expects a toast and no
		// news.php request.
		shadowOf(red).setActiveNetworkInfo(null);
		int peticiones = Servidor.log().size();
		arrancar();
		assertEquals("No hay conexión a Internet", ShadowToast.getTextOfLatestToast());
		for (String linea : Servidor.log().subList(peticiones, Servidor.log().size()))
			assertFalse(linea, linea.contains("news.php"));
		assertTrue(MainActivity.coriaList.isEmpty());
	}

	@Test
	public void imagenDeUnaUrlOElIconoSiFalla() throws Exception {
		arrancar();
		ImageAdapter adaptador = new ImageAdapter(main, new ArrayList<HashMap<String, String>>());
		// Image 11 decodes to 160 by 120. Image 999 must fall back to the decoded ic_launcher
		// bitmap, compared pixel by pixel with sameAs.
		Bitmap imagen = adaptador.getBitmapFromURL("https://www.news-portal.example/news/images/11");
		assertEquals(160, imagen.getWidth());
		assertEquals(120, imagen.getHeight());
		Bitmap icono = adaptador.getBitmapFromURL("https://www.news-portal.example/news/images/999");
		assertTrue(icono.sameAs(BitmapFactory.decodeResource(main.getResources(), R.drawable.ic_launcher)));
	}
}
