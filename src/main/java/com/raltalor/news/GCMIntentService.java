package com.raltalor.news;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Receives push messages and routes them by the "tipo" field: update info, alert, re-registration,
 * or otherwise a new news item.
 */
public class GCMIntentService extends GCMBaseIntentService {

	JSONParser jParser = new JSONParser();
	private static SharedPreferences prefs = null;

	// ID de servicio de GCM
	private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

	public GCMIntentService() {
		super(SENDER_ID);
	}

	@Override
	protected void onError(Context cont, String errorId) {
		Log.d("raltalor", "Error recibido");
	}

	@Override
	protected void onMessage(Context cont, Intent intent) {
		// cargamos variables de configuración
		prefs = getSharedPreferences("com.raltalor.news", Context.MODE_PRIVATE);
		String strJson = intent.getExtras().getString("msg");
		Log.d("raltalor", "Mensaje: " + strJson);

		try {

			JSONObject jsonObj = new JSONObject(strJson);
			JSONObject newsItems = new JSONObject(jsonObj.getString("news"));

			// A missing field in a known type is caught here, so the message is dropped after
			// logging.
			try {

				String tipo = newsItems.getString("tipo");

				// Mensaje de tipo Actualización
				if (tipo.equals("actualizacion")) {
					String version = newsItems.getString("version");
					String version_titulo = newsItems.getString("version_titulo");
					String version_mensaje = newsItems.getString("version_mensaje");

					// Cargamos las variables de actualización en las
					// SharedPreferences
					prefs.edit().putString("version", version).commit();
					prefs.edit().putString("newVersionTitle", version_titulo).commit();
					prefs.edit().putString("newVersionMsg", version_mensaje).commit();

					// Mensaje de tipo alerta
				} else if (tipo.equals("alerta")) {
					// Avisamos al sistema de que hay una alerta
					prefs.edit().putBoolean("alerta", true).commit();

					String alerta_titulo = newsItems.getString("alerta_titulo");
					String alerta_mensaje = newsItems.getString("alerta_mensaje");
					String sound = newsItems.getString("sound");

					// Cargamos los datos de la alerta en las SharedPreferences
					prefs.edit().putString("alertTitle", alerta_titulo).commit();
					prefs.edit().putString("alertMsg", alerta_mensaje).commit();

					// An id of "0" makes lanzarNotificacion treat this as an alert rather than a
					// news item.
					lanzarNotificacion(alerta_mensaje, alerta_titulo, "0", sound);

					// mensaje de tipo registro
				} else if (tipo.equals("registrar")) {
					// The stored token is sent as both the new and the old id.
					JHHelper.register(cont, prefs.getString("user_token", ""),prefs.getString("user_token", ""));
				} 
				
				// Mensaje de tipo Nueva Noticia
				else {
					String categoria = newsItems.getString("categoria");
					String titular = newsItems.getString("titular");
					String id = newsItems.getString("id");
					String sound = newsItems.getString("sound");
					lanzarNotificacion(categoria, titular, id, sound);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onRegistered(Context cont, String registrationId) {
		this.ctx = cont;
		// cargamos variables de configuración
		prefs = getSharedPreferences("com.raltalor.news", Context.MODE_PRIVATE);

		// Si el registro ha cambiado (o no existe) lo registramos en el
		// servidor
		if (!registrationId.equals(prefs.getString("user_token", ""))) {

			JHHelper.register(cont, registrationId, prefs.getString("user_token", "none"));

			// Cargamos el nuevo id
			prefs.edit().putString("user_token", registrationId).commit();
		}

		// Si no tenemos nick para el usuario se lo pedimos al servidor
		if (prefs.getString("nick", null) == null && !prefs.getString("user_token", "").equals("")) {
			SendNick sendNick = new SendNick();
			sendNick.execute("https://www.news-portal.example/news/nick.php", prefs.getString("user_token", ""));
		}
	}

	@Override
	protected void onUnregistered(Context cont, String registrationId) {
		Log.d("raltalor", "Baja:" + registrationId);
	}

	/**
	 * An id of "0" marks an alert; any other id is a news item opened by MainActivity with that
	 * id.
	 */
	private void lanzarNotificacion(String cate, String titular, String id, String sound) {
		// Cargamos variables de configuración
		prefs = getSharedPreferences("com.raltalor.news", Context.MODE_PRIVATE);

		// Comprobación de mensaje de tipo alerta
		if (id.equals("0")) {
			// Texto del ping
			CharSequence texto_ping = cate;
			// Texto del título
			CharSequence texto_titulo = titular;
			// Intent: uno nuevo, sin el id de una notificación de noticia anterior aún pendiente
			Intent intent = new Intent(this, MainActivity.class);
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
			NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			// Icono personalizado
			int icono = R.drawable.ic_launcher_white;

			long when = System.currentTimeMillis();

			Notification notification = new Notification(icono, texto_ping, when);
			notification.setLatestEventInfo(getApplicationContext(), texto_titulo, texto_ping, pendingIntent);
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			notification.defaults |= Notification.DEFAULT_VIBRATE;
			notification.defaults |= Notification.DEFAULT_LIGHTS;

			// sonido de notificación
			if (sound.equals("1"))
				notification.defaults |= Notification.DEFAULT_SOUND;

			// Enviamos notificación
			notificationManager.notify(100, notification);

			// Si el mensaje es de tipo Nueva Noticia
		} else {

			// Marcamos que hay una noticia nueva
			prefs.edit().putBoolean("nueva_noticia", true).commit();
			
			// Texto del ping
			CharSequence texto_ping = getString(R.string.nuevaNoticiaText1) + " " + cate;
			// Texto del título
			CharSequence texto_titulo = getString(R.string.nuevaNoticia);

			// Intent
			Intent intent = new Intent(this, MainActivity.class);
			intent.putExtra("id", id);
			// Actualiza el id de una notificación anterior aún pendiente
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			int icono = R.drawable.ic_launcher_white;
			long when = System.currentTimeMillis();

			Notification notification = new Notification(icono, texto_ping, when);
			notification.setLatestEventInfo(getApplicationContext(), texto_titulo, titular, pendingIntent);
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			// sonido de notificación
			if (sound.equals("1"))
				notification.defaults |= Notification.DEFAULT_SOUND;
			notification.defaults |= Notification.DEFAULT_VIBRATE;
			notification.defaults |= Notification.DEFAULT_LIGHTS;

			// Comprobamos las preferencia de notificación del usuario
			if (cate.equals("Coria") && prefs.getBoolean("coria", true))
				notificationManager.notify(100, notification);

			else if (cate.equals("Sociedad") && prefs.getBoolean("sociedad", true))
				notificationManager.notify(100, notification);

			else if (cate.equals("Deportes") && prefs.getBoolean("deportes", true))
				notificationManager.notify(100, notification);

			else if (cate.equals("San Juan") && prefs.getBoolean("sanjuan", true))
				notificationManager.notify(100, notification);

			else if (cate.equals("Cultura") && prefs.getBoolean("cultura", true))
				notificationManager.notify(100, notification);
		}
	}

	/*********************************************************************
	 * Solicita al servidor un nick para el usuario
	 ********************************************************************/
	class SendNick extends AsyncTask<String, String, String> {

		private AlertDialog.Builder alert;
		private String nick = "";

		@Override
		protected String doInBackground(String... args) {
			try {
				ArrayList<NameValuePair> paramsUrl = new ArrayList<NameValuePair>();
				paramsUrl.add(new BasicNameValuePair("user", args[1]));
				paramsUrl.add(new BasicNameValuePair("flag", "anonimo"));

				// getting JSON Object
				JSONObject json = jParser.makeHttpRequest(args[0], "POST", paramsUrl);

				int success = json.getInt(TAG_SUCCESS);

				// Confirmación OK
				if (success == 1) {
					// The nick is stored only on success == 1; otherwise it stays null and is
					// requested again on the next registration.
					nick = json.getString(TAG_NICK);
					prefs.edit().putString("nick", nick).commit();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;

		}

		@Override
		protected void onPostExecute(String s) {
			Log.v("Nick recibido", nick);
		}
	}
	
	// Tokens utilizados
	private static final String TAG_SUCCESS = "success";
	private static final String TAG_NICK = "nick";
	private static final String TAG_USER = "user";
	private static final String TAG_FLAG = "flag";
	private Context ctx;
}
