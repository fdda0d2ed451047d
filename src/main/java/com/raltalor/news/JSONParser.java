package com.raltalor.news;

import android.util.Log;

import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Envía un formulario al servidor y devuelve su respuesta como JSONObject.
 */
public class JSONParser {

	/**
	 * Todas las llamadas usan "POST"; devuelve null si la petición o el JSON fallan.
	 */
	public JSONObject makeHttpRequest(String url, String method, List<NameValuePair> params) {
		try {
			HttpClient client = new DefaultHttpClient();
			HttpPost post = new HttpPost(url);
			// The method argument is ignored; a null params list throws here and ends in the
			// catch.
			post.setEntity(new UrlEncodedFormEntity(params));
			HttpResponse response = client.execute(post);

			// The body is decoded as UTF-8 whatever the status code; a body that is not JSON ends
			// in the catch and returns null.
			return new JSONObject(EntityUtils.toString(response.getEntity(), "UTF-8"));
		} catch (Exception e) {
			Log.e("JSONParser", "Error en " + url + ": " + e.toString());
			return null;
		}
	}
}
