/*
 * Downloads one image per call on a background AsyncTask and, back on the main thread, puts the
 * decoded bitmap into the given ImageView. Any failure leaves the view showing whatever it already
 * had.
 */
package com.raltalor.news;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Descarga imágenes en segundo plano y las muestra en su ImageView.
 */
public class ImageLoader {

	/**
	 * The context is accepted but not stored, so construction has no side effects.
	 */
	public ImageLoader(Context context) {
	}

	/**
	 * El nombre (título o "lista") no se usa para descargar.
	 */
	public void DisplayImage(final String url, final ImageView imageView, String name) {
		// Each call builds and runs a new task, passing the url as its only parameter.
		new AsyncTask<String, Void, Bitmap>() {

			@Override
			protected Bitmap doInBackground(String... params) {
				try {
					HttpClient client = new DefaultHttpClient();
					HttpResponse response = client.execute(new HttpGet(params[0]));
					// For any status other than 200, the entity is consumed so the connection is
					// released, and the method returns null without decoding.
					if (response.getStatusLine().getStatusCode() != 200) {
						response.getEntity().consumeContent();
						return null;
					}
					InputStream content = response.getEntity().getContent();
					// decodeStream gives null when the bytes are not a readable image, and
					// onPostExecute skips that case.
					Bitmap bitmap = BitmapFactory.decodeStream(content);
					content.close();
					return bitmap;
				} catch (Exception e) {
					Log.e("ImageLoader", "Error al descargar " + params[0] + ": " + e.toString());
					return null;
				}
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				// A null bitmap comes from a non-200 response, an exception or an undecodable
				// body. In each case the previous image stays in place.
				if (bitmap != null)
					imageView.setImageBitmap(bitmap);
			}
		}.execute(url);
	}
}
