/*
 * Robolectric tests for the Settings screen, run against the local news server that Servidor
 * starts with the default news data. Before each test, preferences are seeded with the sports
 * switch off, a user token and the nick "viejo", and a fresh Settings activity is built and
 * resumed. The nick tests go through escribirNick, which types into the Cambiar nick dialog and
 * accepts it, and cambiarNick, which then waits for the reply dialog. The server keeps nicks in
 * memory and is started once per JVM, so a nick claimed earlier stays taken for later requests.
 */
package com.raltalor.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Ajustes de avisos y cambio de nick. instrumentedPackages le da su propio sandbox, sin
 * el cual Robolectric sigue usando la ShadowActivity de las clases de prueba anteriores.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDialogos.class, instrumentedPackages = "com.raltalor.news")
public class SettingsTest {

	private SharedPreferences prefs;
	private ActivityController<Settings> controlador;
	private Settings ajustes;

	@Before
	public void preparar() throws Exception {
		Esperar.preparar();
		Servidor.iniciar(Servidor.NOTICIAS);
		prefs = RuntimeEnvironment.getApplication().getSharedPreferences("com.raltalor.news", Context.MODE_PRIVATE);
		// coria is left unset, so its checked state in the first test comes from whatever default
		// Settings applies when nothing is stored.
		prefs.edit().putBoolean("deportes", false).putString("user_token", "tok-ajustes").putString("nick", "viejo")
				.commit();
		controlador = Robolectric.buildActivity(Settings.class).setup();
		ajustes = controlador.get();
	}

	@Test
	public void losInterruptoresLeenYGuardanLosTemas() {
		CompoundButton coria = (CompoundButton) ajustes.findViewById(R.id.switch_coria);
		assertTrue(coria.isChecked());
		assertFalse(((CompoundButton) ajustes.findViewById(R.id.switch_deportes)).isChecked());
		assertEquals("viejo", ((TextView) ajustes.findViewById(R.id.nick)).getText().toString());

		coria.performClick();
		// The read defaults to true, so this passes only if the click actually stored false; the
		// sports check below uses the opposite default for the same reason.
		assertFalse(prefs.getBoolean("coria", true));
		((CompoundButton) ajustes.findViewById(R.id.switch_deportes)).performClick();
		assertTrue(prefs.getBoolean("deportes", false));
	}

	/** Escribe el nick en el diálogo de Cambiar nick, lo acepta y devuelve ese diálogo. */
	private AlertDialog escribirNick(String nick) {
		ArrayList<View> boton = new ArrayList<View>();
		ajustes.getWindow().getDecorView().findViewsWithText(boton, "Cambiar nick", View.FIND_VIEWS_WITH_TEXT);
		boton.get(0).performClick();
		AlertDialog dialogo = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialogo.findViewById(0)).setText(nick);
		dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the main looper's pending tasks, so the work the accept button posted has started
		// before the caller looks at dialogs.
		shadowOf(Looper.getMainLooper()).idle();
		return dialogo;
	}

	/** Cambia el nick y devuelve el diálogo que responde. */
	private AlertDialog cambiarNick(String nick) throws Exception {
		AlertDialog dialogo = escribirNick(nick);
		// The reply is a dialog newer than the input one that is not the ProgressDialog shown
		// while the request runs; checking both keeps the progress dialog from being returned as
		// the answer.
		Esperar.hasta(() -> ShadowAlertDialog.getLatestAlertDialog() != dialogo
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void cambiarNickCompruebaYEnviaAlServidor() throws Exception {
		assertEquals("Nick demasiado corto", shadowOf(cambiarNick("a b c")).getTitle().toString());
		assertEquals("Nick no válido", shadowOf(cambiarNick("pepe!")).getTitle().toString());

		AlertDialog respuesta = cambiarNick("Lector22");
		assertEquals("Tu nick es ahora Lector22", shadowOf(respuesta).getMessage().toString());
		assertEquals("Lector22", prefs.getString("nick", ""));
		assertEquals("Lector22", ((TextView) ajustes.findViewById(R.id.nick)).getText().toString());
		// The server logs each request as method, path and form map, for example POST
		// /news/nick.php {..., nick=Lector22, ...}, which this substring matches.
		assertTrue(Servidor.anoto("nick=Lector22"));

		List<NameValuePair> otro = new ArrayList<NameValuePair>();
		otro.add(new BasicNameValuePair("user", "tok-otro"));
		otro.add(new BasicNameValuePair("nick", "Ocupado"));
		otro.add(new BasicNameValuePair("flag", "custom"));
		// Claims Ocupado for another user directly on the server, whose nick handler then answers
		// success 0 to any other user asking for the same nick, ignoring case.
		new JSONParser().makeHttpRequest("https://www.newsapp.example/news/nick.php", "POST", otro);
		assertEquals("No se pudo cambiar el nick. Puede que ya esté en uso.",
				shadowOf(cambiarNick("Ocupado")).getMessage().toString());
		assertEquals("Lector22", prefs.getString("nick", ""));

		// La pantalla se recrea (al girar) durante el envío: la respuesta llega a la pantalla nueva
		escribirNick("Girado1");
		// escribirNick does not wait for the reply, so the latest dialog is still the progress
		// dialog for the Girado1 request.
		ProgressDialog progreso = (ProgressDialog) ShadowDialog.getLatestDialog();
		// Recreating the activity mid-request checks that the old progress dialog is dismissed and
		// that the reply still updates the new activity's nick view and shows its message there.
		ajustes = controlador.recreate().get();
		assertFalse(progreso.isShowing());
		Esperar.todo();
		assertEquals("Girado1", ((TextView) ajustes.findViewById(R.id.nick)).getText().toString());
		assertEquals("Tu nick es ahora Girado1",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void elBotonArribaCierra() {
		ajustes.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertTrue(ajustes.isFinishing());
	}
}
