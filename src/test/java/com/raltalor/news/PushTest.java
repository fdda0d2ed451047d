/*
 * Tests for push registration and push messages. Each message is delivered straight to
 * GCMIntentService as the push receiver would deliver it. The checks cover registration and the
 * anonymous nick, update and alert messages shown by the next MainActivity, re-sending the token,
 * and topic filtering. Notifications are read from the shadow NotificationManager.
 */
package com.raltalor.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gcm.GCMRegistrar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Registro push y mensajes push. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

	private Application app;
	private SharedPreferences prefs;
	/**
	 * Used to count notifications and read notification 100.
	 */
	private NotificationManager avisos;

	@Before
	public void preparar() throws Exception {
		Esperar.preparar();
		Servidor.iniciar(Servidor.NOTICIAS);
		app = RuntimeEnvironment.getApplication();
		prefs = app.getSharedPreferences("com.raltalor.news", Context.MODE_PRIVATE);
		prefs.edit().putBoolean("firstrun", false).commit();
		avisos = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** Entrega al servicio lo que mandaría el servicio push, como hace su receptor. */
	private static void entregar(Intent intent) {
		// Creates the service and runs one start command with flags 0 and start id 1.
		Robolectric.buildService(GCMIntentService.class, intent).create().startCommand(0, 1);
	}

	private void mensaje(String news) throws Exception {
		// The "msg" extra holds a JSON object whose "news" value is itself a JSON string.
		entregar(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("msg",
				new org.json.JSONObject().put("news", news).toString()));
	}

	@Test
	public void elRegistroLlegaAlServidorYPideNickAnonimo() throws Exception {
		// register starts the service with a registration intent, which the test then delivers
		// itself.
		GCMRegistrar.checkDevice(app);
		GCMRegistrar.checkManifest(app);
		GCMRegistrar.register(app, "remitente");
		Intent registro = shadowOf(app).getNextStartedService();
		assertEquals(GCMIntentService.class.getName(), registro.getComponent().getClassName());
		entregar(registro);
		Esperar.hasta(() -> prefs.getString("nick", null) != null);

		String token = prefs.getString("user_token", "");
		// The stored token equals the registration_id extra. The server receives oldID=none and
		// lists the token as registered.
		assertEquals(registro.getStringExtra("registration_id"), token);
		assertTrue(Servidor.anoto("oldID=none"));
		assertTrue(Servidor.anoto("registrados: [" + token + "]"));
		// With no nick set, registration stores one beginning with "anonimo".
		assertTrue(prefs.getString("nick", "").startsWith("anonimo"));
	}

	@Test
	public void actualizacionSeGuardaYSeOfreceAlArrancar() throws Exception {
		mensaje("{\"tipo\":\"actualizacion\",\"version\":\"19\",\"version_titulo\":\"Versión 19\","
				+ "\"version_mensaje\":\"Actualiza ya\"}");
		Esperar.hasta(() -> prefs.getString("newVersionMsg", "").equals("Actualiza ya"));
		assertEquals("19", prefs.getString("version", ""));

		// The next MainActivity start shows the stored update title and message in a dialog.
		Robolectric.buildActivity(MainActivity.class).setup();
		AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Versión 19", shadowOf(dialogo).getTitle().toString());
		assertEquals("Actualiza ya", shadowOf(dialogo).getMessage().toString());
	}

	@Test
	public void alertaAvisaYSeMuestraUnaSolaVez() throws Exception {
		mensaje("{\"tipo\":\"alerta\",\"alerta_titulo\":\"Corte de agua\",\"alerta_mensaje\":\"Mañana\","
				+ "\"sound\":\"0\"}");
		// An alert posts one notification and sets the alerta flag. The first MainActivity start
		// shows the alert and clears the flag, so a second start does not show it again.
		Esperar.hasta(() -> shadowOf(avisos).size() == 1);
		assertTrue(prefs.getBoolean("alerta", false));

		Robolectric.buildActivity(MainActivity.class).setup();
		AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Corte de agua", shadowOf(dialogo).getTitle().toString());
		assertFalse(prefs.getBoolean("alerta", true));
		Robolectric.buildActivity(MainActivity.class).setup();
		dialogo = ShadowAlertDialog.getLatestAlertDialog();
		assertFalse("Corte de agua".equals(String.valueOf(shadowOf(dialogo).getTitle())));
	}

	@Test
	public void registrarReenviaElToken() throws Exception {
		prefs.edit().putString("user_token", "tok-reenvio").commit();
		mensaje("{\"tipo\":\"registrar\"}");
		// The token may be alone or last in the registered list, so either form is accepted.
		Esperar.hasta(() -> Servidor.anoto("registrados: [tok-reenvio]") || Servidor.anoto(", tok-reenvio]"));
		assertTrue(Servidor.anoto("oldID=tok-reenvio"));
	}

	@Test
	public void noticiaAvisaSoloDeLosTemasActivados() throws Exception {
		String noticia = "{\"tipo\":\"noticia\",\"categoria\":\"Deportes\",\"titular\":\"Gol\",\"id\":\"31\","
				+ "\"sound\":\"1\"}";
		// With the deportes topic off, the message still sets nueva_noticia but posts no
		// notification.
		prefs.edit().putBoolean("deportes", false).commit();
		mensaje(noticia);
		Esperar.hasta(() -> prefs.getBoolean("nueva_noticia", false));
		assertEquals(0, shadowOf(avisos).size());

		prefs.edit().putBoolean("deportes", true).commit();
		mensaje(noticia);
		Esperar.hasta(() -> shadowOf(avisos).size() == 1);
		// Notification id 100 opens MainActivity with the story id as the "id" extra.
		Notification aviso = shadowOf(avisos).getNotification(100);
		Intent abre = shadowOf(aviso.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), abre.getComponent().getClassName());
		assertEquals("31", abre.getStringExtra("id"));

		// Una alerta después no abre la noticia del aviso anterior
		mensaje("{\"tipo\":\"alerta\",\"alerta_titulo\":\"Aviso\",\"alerta_mensaje\":\"Texto\",\"sound\":\"0\"}");
		// A later alert replaces notification 100, and its intent carries no id.
		Esperar.hasta(() -> "Texto".equals(String.valueOf(shadowOf(avisos).getNotification(100).tickerText)));
		abre = shadowOf(shadowOf(avisos).getNotification(100).contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), abre.getComponent().getClassName());
		assertEquals(null, abre.getStringExtra("id"));
	}
}
