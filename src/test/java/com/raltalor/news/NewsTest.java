/*
 * Tests for the News activity, the screen for one article, against the stub server with one ad for
 * the "news" screen. The reader is stored as nick lector1 with token tok-lector. abrir starts News
 * with the extras that MainActivity sends. comentar posts comments straight to the server under
 * another token, so those comments count as someone else's. The tests cover the displayed fields,
 * the share intent, the comment-count icon, writing, deleting and reporting comments, the nick
 * requirement, closing the panel and the ad.
 */
package com.raltalor.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.view.menu.MenuBuilder;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** La pantalla de una noticia: ficha, compartir, comentarios y anuncio. */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {

	/**
	 * Shared preferences are kept so that tests can change the nick before opening a story.
	 */
	private SharedPreferences prefs;

	@Before
	public void preparar() throws Exception {
		Esperar.preparar();
		Servidor.iniciar(Servidor.NOTICIAS + "anuncio\tnews\thttps://anunciante.example/oferta\t"
				+ "https://www.news-portal.example/news/images/31\n");
		prefs = RuntimeEnvironment.getApplication().getSharedPreferences("com.raltalor.news", Context.MODE_PRIVATE);
		// The stored token differs from the tok-otro token that comentar uses, so the app has to
		// treat those comments as not the reader's own.
		prefs.edit().putBoolean("firstrun", false).putString("nick", "lector1").putString("user_token", "tok-lector")
				.commit();
	}

	/** La noticia con los extras que pone MainActivity. */
	private static News abrir(String id, String categoria) throws Exception {
		// The category extra is chosen per test, so callers can pick which story and category News
		// shows.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), News.class).putExtra("_id", id)
				.putExtra("titular", "Titular " + id).putExtra("texto", "Texto").putExtra("categoria", categoria)
				.putExtra("fuente", "Fuente").putExtra("fecha", "01/12/26 10:00").putExtra("pie", "Pie");
		News news = Robolectric.buildActivity(News.class, i).setup().get();
		// Drains startup downloads such as the ad and the comment count before the caller inspects
		// the screen.
		Esperar.todo();
		return news;
	}

	/**
	 * Posts through the app's own JSONParser, synchronously on the test thread. The JSON reply is
	 * ignored.
	 */
	private static void comentar(String noticia, String usuario, String mensaje) {
		List<NameValuePair> p = new ArrayList<NameValuePair>();
		p.add(new BasicNameValuePair("news", noticia));
		p.add(new BasicNameValuePair("message", mensaje));
		p.add(new BasicNameValuePair("user", usuario));
		p.add(new BasicNameValuePair("nick", "otro"));
		new JSONParser().makeHttpRequest("https://www.news-portal.example/news/add_comments.php", "POST", p);
	}

	@Test
	public void muestraLaNoticiaAbiertaDesdeLaLista() throws Exception {
		// Opens MainActivity, switches to page 1 and taps the first Coria cell. Started intents
		// are skipped until one targets News.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Esperar.hasta(() -> main.mViewPager.getAdapter() != null);
		main.mViewPager.setCurrentItem(1);
		Esperar.hasta(() -> main.findViewById(R.id.coria_view) != null);
		GridView grid = (GridView) main.findViewById(R.id.coria_view);
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		Intent intent = shadowOf(main).getNextStartedActivity();
		while (!intent.getComponent().getClassName().equals(News.class.getName()))
			intent = shadowOf(main).getNextStartedActivity();

		News news = Robolectric.buildActivity(News.class, intent).setup().get();
		Esperar.todo();
		assertEquals("Coria uno", texto(news, R.id.titular));
		// getUrls returns one span, so the web address in the text becomes a link.
		assertEquals("Texto uno en https://www.diario-local.example", texto(news, R.id.texto));
		assertEquals(1, ((TextView) news.findViewById(R.id.texto)).getUrls().length);
		assertEquals("Coria", texto(news, R.id.categoria));
		assertEquals(news.getResources().getColor(R.color.soft_blue),
				((TextView) news.findViewById(R.id.categoria)).getCurrentTextColor());
		assertEquals("Fuente: Fuente uno", texto(news, R.id.fuente));
		// Only the length of the shown date is asserted: 8 characters, against the 14-character
		// date in the extras.
		assertEquals(8, texto(news, R.id.fecha).length());
		assertEquals("Pie uno", texto(news, R.id.pie));
		// The story image is fetched from the server.
		assertTrue(Servidor.anoto("GET /news/images/11 "));
	}

	private static String texto(News news, int id) {
		return ((TextView) news.findViewById(id)).getText().toString();
	}

	@Test
	public void compartirLlevaTitularYEnlace() throws Exception {
		News news = abrir("41", "San Juan");
		// A bare MenuBuilder lets onCreateOptionsMenu run without an action bar.
		MenuBuilder menu = new MenuBuilder(news);
		news.onCreateOptionsMenu(menu);
		Object proveedor = MenuItemCompat.getActionProvider(menu.findItem(R.id.menu_item_share));
		// ActivityChooserModel is not public, so reflection reads the intent that the share
		// provider registered under "share_history.xml".
		Class<?> modelo = Class.forName("android.support.v7.widget.ActivityChooserModel");
		Method get = modelo.getDeclaredMethod("get", Context.class, String.class);
		Method getIntent = modelo.getDeclaredMethod("getIntent");
		get.setAccessible(true);
		getIntent.setAccessible(true);
		Intent compartir = (Intent) getIntent.invoke(get.invoke(null, news, "share_history.xml"));

		assertNotNull(proveedor);
		assertEquals(Intent.ACTION_SEND, compartir.getAction());
		assertEquals("text/plain", compartir.getType());
		// The share text is the headline, a full stop, a newline and the story link carrying the
		// id.
		assertEquals("Titular 41.\nhttp://news-portal.example/news?news=41", compartir.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void elIconoDeComentariosSigueLaCuenta() throws Exception {
		// Three comments on story 13 must select ic_comments_3. Story 16 has none and keeps the
		// plain icon.
		for (int i = 0; i < 3; i++)
			comentar("13", "tok-otro", "Comentario " + i);
		News news = abrir("13", "Coria");
		MenuBuilder menu = new MenuBuilder(news);
		news.onCreateOptionsMenu(menu);
		assertEquals(R.drawable.ic_comments_3, shadowOf(menu.findItem(R.id.comments).getIcon()).getCreatedFromResId());

		news = abrir("16", "Coria");
		menu = new MenuBuilder(news);
		news.onCreateOptionsMenu(menu);
		assertEquals(R.drawable.ic_comments, shadowOf(menu.findItem(R.id.comments).getIcon()).getCreatedFromResId());
	}

	/**
	 * Selecting the comments item opens the panel. Its root view is returned so that the panel's
	 * children can be found from it.
	 */
	private static View abrirComentarios(News news) throws Exception {
		news.onOptionsItemSelected(new RoboMenuItem(R.id.comments));
		Esperar.todo();
		return news.findViewById(R.id.commentsListView).getRootView();
	}

	@Test
	public void escribirBorrarYDenunciarComentarios() throws Exception {
		comentar("14", "tok-otro", "Comentario ajeno");
		News news = abrir("14", "Coria");
		View panel = abrirComentarios(news);
		EditText campo = (EditText) panel.findViewById(R.id.writeComment);
		View enviar = panel.findViewById(R.id.sendComment);
		ListView lista = (ListView) panel.findViewById(R.id.commentsListView);
		// Only the comment posted by comentar is listed at first.
		assertEquals(1, lista.getAdapter().getCount());

		// Un comentario en blanco no se envía
		campo.requestFocus();
		// Focusing the field makes the send button visible.
		assertEquals(View.VISIBLE, enviar.getVisibility());
		int peticiones = Servidor.log().size();
		campo.setText("   ");
		enviar.performClick();
		Esperar.todo();
		assertFalse(Servidor.anoto("message=   ,"));
		// A comment made only of spaces sends no request at all, so the log length is unchanged.
		assertEquals(peticiones, Servidor.log().size());

		campo.setText("Muy buena noticia");
		enviar.performClick();
		// La lista en pantalla solo cambia en el hilo principal
		Esperar.fondo();
		// With only background work run, the adapter still has one row. The new comment reaches
		// the list only when the main thread runs.
		assertEquals(1, lista.getAdapter().getCount());
		Esperar.hasta(() -> lista.getAdapter().getCount() == 2);
		View fila = lista.getAdapter().getView(1, null, lista);
		assertEquals("Muy buena noticia", ((TextView) fila.findViewById(R.id.message)).getText().toString());
		// The new row shows the reader's nick before " - ".
		assertTrue(((TextView) fila.findViewById(R.id.date)).getText().toString().startsWith("lector1 - "));

		// Pulsación larga: el propio se borra, el ajeno se denuncia
		pulsarLargo(lista, 1, "Borrar");
		Esperar.hasta(() -> lista.getAdapter().getCount() == 1);
		assertTrue(Servidor.anoto("POST /news/delete_comment.php"));
		pulsarLargo(lista, 0, "Denunciar abuso");
		Esperar.todo();
		assertTrue(Servidor.anoto("denuncia: comentario"));
		assertEquals("Comentario denunciado", ShadowToast.getTextOfLatestToast());
	}

	private static void pulsarLargo(ListView lista, int posicion, String opcion) throws Exception {
		// Measuring and laying out at 480 by 800 creates the row views. Without it, getChildAt
		// would have no child to long-press.
		lista.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		lista.layout(0, 0, 480, 800);
		assertTrue(lista.showContextMenuForChild(lista.getChildAt(posicion)));
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		// Only the first menu option is checked and clicked.
		assertEquals(opcion, menu.getListView().getAdapter().getItem(0).toString());
		shadowOf(menu).clickOnItem(0);
	}

	@Test
	public void sinNickElCampoLlevaAAjustes() throws Exception {
		// An empty nick makes focusing the field show a dialog and keep the send button hidden.
		prefs.edit().putString("nick", "").commit();
		News news = abrir("15", "Coria");
		View panel = abrirComentarios(news);
		panel.findViewById(R.id.writeComment).requestFocus();

		AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Necesitas un nick para comentar. Puedes elegirlo en Ajustes.",
				shadowOf(dialogo).getMessage().toString());
		assertEquals(View.GONE, panel.findViewById(R.id.sendComment).getVisibility());
		// The negative button opens Settings.
		dialogo.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Esperar.todo();
		Intent ajustes = shadowOf(news).getNextStartedActivity();
		assertEquals(Settings.class.getName(), ajustes.getComponent().getClassName());
	}

	@Test
	public void elBotonCerrarYAtrasCierranElPanel() throws Exception {
		News news = abrir("15", "Coria");
		View panel = abrirComentarios(news);
		ArrayList<View> cerrar = new ArrayList<View>();
		panel.findViewsWithText(cerrar, "Cerrar", View.FIND_VIEWS_WITH_TEXT);
		// Presses the first view whose text is "Cerrar".
		cerrar.get(0).performClick();
		Esperar.todo();
		assertEquals(null, news.findViewById(R.id.commentsListView));

		abrirComentarios(news);
		// The first back press closes the panel without finishing. The second finishes the
		// activity.
		news.onBackPressed();
		Esperar.todo();
		assertEquals(null, news.findViewById(R.id.commentsListView));
		assertFalse(news.isFinishing());
		news.onBackPressed();
		assertTrue(news.isFinishing());
	}

	@Test
	public void muestraUnAnuncioYTocarloAbreSuUrl() throws Exception {
		News news = abrir("41", "San Juan");
		LinearLayout anuncio = (LinearLayout) news.findViewById(R.id.ad);
		assertEquals(1, anuncio.getChildCount());
		assertTrue(Servidor.anoto("GET /news/images/31 "));
		anuncio.getChildAt(0).performClick();
		Intent abierto = shadowOf(news).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, abierto.getAction());
		assertEquals("https://anunciante.example/oferta", abierto.getDataString());

		// Restarting the server without an ad row leaves the ad container empty.
		Servidor.iniciar(Servidor.NOTICIAS);
		news = abrir("41", "San Juan");
		assertEquals(0, ((LinearLayout) news.findViewById(R.id.ad)).getChildCount());
	}
}
