package com.raltalor.news;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

/***************************************************************************************************************
 * ImageAdapter : muestra las noticias de la lista
 **************************************************************************************************************/
public class ImageAdapter extends BaseAdapter {

	// Declare Variables
	private ArrayList<HashMap<String, String>> mList;
	private Activity mActivity;
	private ImageLoader imageLoader;

	// Keys of each news entry
	private static final String TAG_ID = "_id";
	private static final String TAG_TITULAR = "titular";
	private static final String TAG_FECHA = "fecha";
	private static final String TAG_CATEGORIA = "categoria";
	private static final String TAG_PORTADA = "portada";

	public ImageAdapter(Activity activity, ArrayList<HashMap<String, String>> list) {
		super();
		mList = list;
		mActivity = activity;
		imageLoader = new ImageLoader(activity.getApplicationContext());
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// Declare Variables
		TextView titular;
		TextView categoria;
		TextView fecha;
		TextView texto;
		ImageView imagen;
		View view;

		// Every entry must have an "_id", or this throws.
		if (mList.get(position).get(TAG_ID).equals("moreNewsButton")) {

			// Mas resultados
			LayoutInflater inflater = mActivity.getLayoutInflater();
			view = inflater.inflate(R.layout.adapter_layout_morenewsbutton, null);
			// Locate the TextView in adapter_layout_morenewsbutton.xml
			texto = (TextView) view.findViewById(R.id.texto);

			// Capture position and set to the TextViews
			texto.setText(R.string.moreNewsButton);

			// Comprobamos el resto de noticias
		} else {

			// Si es la primera noticia
			if (position == 0) {

				String mCategoria = mList.get(position).get(TAG_CATEGORIA);

				LayoutInflater inflater = mActivity.getLayoutInflater();
				view = inflater.inflate(R.layout.adapter_layout_first, null);

				// Locate the TextViews in adapter_layout_first.xml
				titular = (TextView) view.findViewById(R.id.titular);
				titular.setText(mList.get(position).get(TAG_TITULAR));
				categoria = (TextView) view.findViewById(R.id.categoria);
				categoria.setText(mList.get(position).get(TAG_CATEGORIA));
				fecha = (TextView) view.findViewById(R.id.fecha);
				// The date must be at least 8 characters; for "12/05/14 10:30" this shows " -
				// 12/05/14".
				fecha.setText(" - " + mList.get(position).get(TAG_FECHA).substring(0, 8));

				// Colores de categorías

				if (mCategoria.equals("Coria"))
					categoria.setTextColor(Color.parseColor("#3f5ca9")); // azul
																			// más
																			// oscuro
				if (mCategoria.equals("Deportes"))
					categoria.setTextColor(Color.parseColor("#0f9d58")); // verde
				if (mCategoria.equals("San Juan"))
					categoria.setTextColor(Color.parseColor("#ee332e")); // rojo
				if (mCategoria.equals("Cultura"))
					categoria.setTextColor(Color.parseColor("#e09721")); // amarillo
				if (mCategoria.equals("Sociedad"))
					categoria.setTextColor(Color.parseColor("#7e3794")); // morado

				// Locate the ImageView in adapter_layout_first.xml
				imagen = (ImageView) view.findViewById(R.id.foto);

				// Si la noticia es de portada ocultamos la fecha
				if (mList.get(position).get(TAG_PORTADA).equals("si")) {
					fecha.setVisibility(View.GONE);
				}

				// Capture position and set to the ImageView
				imageLoader.DisplayImage("https://www.news-portal.example/news/images/thumbs/" + mList.get(position).get(TAG_ID), imagen, "lista");

			}

			// Si es la siguiente noticia
			else {

				// Declare Variables
				String mCategoria = mList.get(position).get(TAG_CATEGORIA);

				LayoutInflater inflater = mActivity.getLayoutInflater();
				view = inflater.inflate(R.layout.adapter_layout, null);

				// Locate the TextViews in adapter_layout.xml
				titular = (TextView) view.findViewById(R.id.titular);
				titular.setText(mList.get(position).get(TAG_TITULAR));
				categoria = (TextView) view.findViewById(R.id.categoria);
				categoria.setText(mList.get(position).get(TAG_CATEGORIA));
				fecha = (TextView) view.findViewById(R.id.fecha);
				fecha.setText(" - " + mList.get(position).get(TAG_FECHA).substring(0, 8));

				// Colores de categorías

				if (mCategoria.equals("Coria"))
					categoria.setTextColor(Color.parseColor("#3f5ca9")); // azul
																			// más
																			// oscuro
				if (mCategoria.equals("Deportes"))
					categoria.setTextColor(Color.parseColor("#0f9d58")); // verde
				if (mCategoria.equals("San Juan"))
					categoria.setTextColor(Color.parseColor("#ee332e")); // rojo
				if (mCategoria.equals("Cultura"))
					categoria.setTextColor(Color.parseColor("#e09721")); // amarillo
				if (mCategoria.equals("Sociedad"))
					categoria.setTextColor(Color.parseColor("#7e3794")); // morado

				// Locate the ImageView in adapter_layout.xml
				imagen = (ImageView) view.findViewById(R.id.foto);

				// Si la noticia es de portada ocultamos la fecha
				if (mList.get(position).get(TAG_PORTADA).equals("si")) {
					fecha.setVisibility(View.GONE);
				}

				// Capture position and set to the ImageView
				imageLoader.DisplayImage("https://www.news-portal.example/news/images/thumbs/" + mList.get(position).get(TAG_ID), imagen, "lista");
			}
		}

		return view;
	}

	/**
	 * Downloads a bitmap on the calling thread; on any exception it returns the app icon instead.
	 */
	public Bitmap getBitmapFromURL(String strURL) {
		Bitmap icon;
		try {
			URL url = new URL(strURL);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setDoInput(true);
			connection.connect();
			InputStream input = connection.getInputStream();
			icon = BitmapFactory.decodeStream(input);
			input.close();
			connection.disconnect();
		} // try end
		catch (Exception e) {
			e.printStackTrace();
			// si hubo error devolvemos el icono de la app
			icon = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.ic_launcher);

		}
		return icon;
	}

}
