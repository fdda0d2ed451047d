/*
 * Sends a device registration id, together with the previous id, to a server script as a form
 * POST. register starts an AsyncTask that makes the request off the calling thread. The response
 * body is read and discarded, and errors are only logged, so callers never learn the outcome.
 */
package com.raltalor.news;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.util.Arrays;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class JHHelper {

	static final String URL_SERVLET = "https://www.news-portal.example/news/registro.php";

	/**
	 * Returns at once, because the POST runs later on a background thread.
	 */
	public static void register(final Context context, final String regId, final String oldRegId) {
		Log.d("raltalor", "Registrando en base de datos");

		new AsyncTask<String, Void, String>() {

			@Override
			protected String doInBackground(String... params) {
				// params arrive in the order passed to execute: regId first, then oldRegId.
				return register(context, params[0], params[1]);
			}

			@Override
			protected void onPostExecute(String s) {

			}

			// This private overload uses its own parameters, which shadow the outer method's final
			// arguments of the same names.
			private String register(Context context, String regId, String oldRegId) {
				HttpClient client = new DefaultHttpClient();
				try {
					HttpPost post = new HttpPost(URL_SERVLET);

					// Enviamos el id nuevo y el anterior en el mismo formulario
					post.setEntity(new UrlEncodedFormEntity(Arrays.asList(new BasicNameValuePair("ID", regId),
							new BasicNameValuePair("oldID", oldRegId))));
					HttpResponse response = client.execute(post);

					// Reading the entity consumes the response before the connection manager is
					// shut down.
					EntityUtils.toString(response.getEntity());

				} catch (ClientProtocolException e) {
					Log.e("raltalor", " Error al conectar con el servidor");
					e.printStackTrace();
				} catch (IOException e) {
					Log.e("raltalor", "Error 2 al conectar con el servidor");
					e.printStackTrace();
				} finally {
					// Runs on every path, including exceptions not caught above.
					client.getConnectionManager().shutdown();
				}

				return null;
			}
		}.execute(regId, oldRegId);
	}

}
