/*
 * Shows one news item from the opening intent's extras, tints the action bar by category, loads
 * the item's picture and one randomly chosen ad, and downloads its comments. The comment count
 * sets the comments menu icon. Opening that item adds CommentsFragment, which lists the comments
 * and can send, delete or report them. Each network call runs in an AsyncTask that builds a fresh
 * list off the UI thread and swaps it in on the UI thread. The activity and the static fragment
 * share static fields (comentarios, id, user_token, prefs, ctx), so onCreate must set them before
 * the fragment is opened.
 */
package com.raltalor.news;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.ShareActionProvider;
import android.text.util.Linkify;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class News extends ActionBarActivity {
	private ImageLoader imageLoader;
	private TextView titularTextView, textoTextView, categoriaTextView, fuenteTextView, fechaTextView, pieTextView;
	private ImageView fotoImageView;
	private Drawable mBackgroundColor;
	private String titular, texto, categoria, fuente, fecha, pie;
	private ActionBar actionBar;
	private CommentsFragment fragment;
	/**
	 * True while CommentsFragment is attached, so a back press removes the fragment instead of
	 * leaving the activity.
	 */
	private boolean commentsOpen = false;
	private static final String TAG_MESSAGE = "message", TAG_DATE = "date",
			TAG_ID = "id", TAG_DELETE = "delete", TAG_COMMENTS = "comments",
			TAG_SUCCESS = "success", TAG_USER = "user", TAG_NICK = "nick";
	/**
	 * Shared by both comment download tasks; makeHttpRequest returns the parsed JSON reply.
	 */
	private static JSONParser jParser = new JSONParser();
	/**
	 * Each of these four endpoints receives a form-encoded POST that includes the user token and
	 * os=android.
	 */
	private static String url_comments = "https://www.news-portal.example/news/comments.php";
	private static String url_add_comments = "https://www.news-portal.example/news/add_comments.php";
	private static String url_abuse_comments = "https://www.news-portal.example/news/report_abuse.php";
	private static String url_delete_comments = "https://www.news-portal.example/news/delete_comment.php";
	/**
	 * Reset in LoadAd.onPreExecute, filled in the background, then read by inflateAd and by the
	 * ad's click listener.
	 */
	private static ArrayList<HashMap<String, String>> adsList;
	// Comments JSONArray
	private static JSONArray comentariosJson = null;
	private static boolean login = true;
	/**
	 * Set in onCreate so the static fragment can build dialogs, toasts and intents; it refers to
	 * the most recently created News.
	 */
	static Context ctx;
	static SharedPreferences prefs = null;
	/**
	 * News id from the intent, sent by every comment task of the static fragment.
	 */
	private static String id;
	/**
	 * Each map holds the keys id, message, date, delete and nick. The download tasks replace the
	 * whole list on the UI thread instead of changing it in place, and the menu icon reads its
	 * size.
	 */
	static ArrayList<HashMap<String, String>> comentarios;
	private AlertDialog.Builder alert;
	static String user_token;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.news_layout);
		ctx = this;
		// Holds "nick" and "user_token", which the comment code reads.
		prefs = getSharedPreferences("com.raltalor.news", MODE_PRIVATE);

		actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle("");

		// get News details from intent
		Intent i = getIntent();
		// The extras must be present: categoria and fecha are dereferenced below, and a null there
		// throws.
		id = i.getStringExtra("_id");
		titular = i.getStringExtra("titular");
		texto = i.getStringExtra("texto");
		categoria = i.getStringExtra("categoria");
		fuente = i.getStringExtra("fuente");
		fecha = i.getStringExtra("fecha");
		pie = i.getStringExtra("pie");

		// get TextView´s
		titularTextView = (TextView) findViewById(R.id.titular);
		textoTextView = (TextView) findViewById(R.id.texto);
		categoriaTextView = (TextView) findViewById(R.id.categoria);
		fuenteTextView = (TextView) findViewById(R.id.fuente);
		fechaTextView = (TextView) findViewById(R.id.fecha);
		fotoImageView = (ImageView) findViewById(R.id.foto);
		pieTextView = (TextView) findViewById(R.id.pie);

		titularTextView.setText(titular);
		textoTextView.setText(texto);
		// ALL combines the web, email, phone and map link masks, so all four kinds become links.
		Linkify.addLinks(textoTextView, Linkify.ALL);
		categoriaTextView.setText(categoria);
		fuenteTextView.setText(getString(R.string.fuente) + " " + fuente);
		// Keeps the first 8 characters, for example "20140512093000" becomes "20140512"; a shorter
		// string throws StringIndexOutOfBoundsException.
		fechaTextView.setText(fecha.substring(0, 8));
		pieTextView.setText(pie);

		if (categoria.equals("Coria")) {
			categoriaTextView.setTextColor(this.getResources().getColor(
					R.color.soft_blue));
			mBackgroundColor = this.getResources()
					.getDrawable(R.drawable.blue);
		} else if (categoria.equals("Sociedad")) {
			categoriaTextView.setTextColor(this.getResources().getColor(
					R.color.soft_purple));
			mBackgroundColor = this.getResources().getDrawable(
					R.drawable.purple);
		} else if (categoria.equals("Deportes")) {
			categoriaTextView.setTextColor(this.getResources().getColor(
					R.color.soft_green));
			mBackgroundColor = this.getResources()
					.getDrawable(R.drawable.green);
		} else if (categoria.equals("San Juan")) {
			categoriaTextView.setTextColor(this.getResources().getColor(
					R.color.soft_red));
			mBackgroundColor = this.getResources().getDrawable(R.drawable.red);
		} else if (categoria.equals("Cultura")) {
			categoriaTextView.setTextColor(this.getResources().getColor(
					R.color.soft_orange));
			mBackgroundColor = this.getResources().getDrawable(
					R.drawable.orange);
		}

		actionBar.setBackgroundDrawable(mBackgroundColor);

		// Download News Image
		imageLoader = new ImageLoader(getApplicationContext());
		// The image URL is the base path followed by the news id; titular is passed as the third
		// argument.
		imageLoader.DisplayImage("https://www.news-portal.example/news/images/" + id,
				fotoImageView, titular);

		// Load Ads
		new LoadAd().execute();

		// Download comments
		comentarios = new ArrayList<HashMap<String, String>>();
		new DownloadComments().execute();

		// The token read here is sent with every comment request.
		user_token = prefs.getString("user_token", "");

	}

	/**
	 * Builds the share intent (title plus a link carrying the id) and picks the comments icon from
	 * the current count. DownloadComments calls invalidateOptionsMenu to run this again once the
	 * real count is known.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.news_menu, menu);
		MenuItem share = menu.findItem(R.id.menu_item_share);
		ShareActionProvider myShareActionProvider = (ShareActionProvider) MenuItemCompat
				.getActionProvider(share);
		Intent myIntent = new Intent();
		myIntent.setAction(Intent.ACTION_SEND);
		myIntent.putExtra(Intent.EXTRA_TEXT, titular
				+ ".\nhttp://news-portal.example/news?news=" + id);
		myIntent.setType("text/plain");
		myShareActionProvider.setShareIntent(myIntent);
		final MenuItem item = menu.findItem(R.id.comments);
		// Counts 0 to 9 each have their own icon, and every count of 10 or more uses
		// ic_comments_10; for example, 4 gives ic_comments_4 and 15 gives ic_comments_10.
		switch (comentarios.size()) {
		case 0:
			item.setIcon(R.drawable.ic_comments);
			break;
		case 1:
			item.setIcon(R.drawable.ic_comments_1);
			break;
		case 2:
			item.setIcon(R.drawable.ic_comments_2);
			break;
		case 3:
			item.setIcon(R.drawable.ic_comments_3);
			break;
		case 4:
			item.setIcon(R.drawable.ic_comments_4);
			break;
		case 5:
			item.setIcon(R.drawable.ic_comments_5);
			break;
		case 6:
			item.setIcon(R.drawable.ic_comments_6);
			break;
		case 7:
			item.setIcon(R.drawable.ic_comments_7);
			break;
		case 8:
			item.setIcon(R.drawable.ic_comments_8);
			break;
		case 9:
			item.setIcon(R.drawable.ic_comments_9);
			break;
		default:
			item.setIcon(R.drawable.ic_comments_10);
			break;
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case R.id.comments:
			// Kept in the field so that closeComments and onBackPressed can remove this instance
			// later.
			fragment = new CommentsFragment();
			getSupportFragmentManager().beginTransaction()
					.add(R.id.mainView, fragment).commit();
			commentsOpen = true;
			break;
		case android.R.id.home:
			// The up arrow finishes the activity, just as leaving it would.
			finish();
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * Takes a View so it can act as a click handler. It needs fragment to have been set by the
	 * comments menu item.
	 */
	public void closeComments(View view) {
		getSupportFragmentManager().beginTransaction().remove(fragment)
				.commit();
		commentsOpen = false;
	}

	/**
	 * Used to show the ad image and open the ad if it´s clicked
	 * 
	 * @param index
	 */
	private void inflateAd(final int index) {
		// Adds a new ImageView to the ad container, loads the chosen entry's image into it and
		// opens the entry's "url" with ACTION_VIEW on tap. index must be within adsList.
		LinearLayout mAdView = (LinearLayout) findViewById(R.id.ad);
		ImageView adImageView = new ImageView(this);
		ImageLoader imageLoader = new ImageLoader(this);
		mAdView.addView(adImageView);
		imageLoader.DisplayImage(adsList.get(index).get("image"), adImageView,
				"lista");
		adImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri
						.parse(adsList.get(index).get("url")));
				startActivity(browserIntent);
			}
		});
	}

	// Load ads
	class LoadAd extends AsyncTask<String, String, String> {
		private static final String TAG_ADS = "ads", TAG_URL = "url",
				TAG_IMAGE = "image";
		private JSONArray ad_entries;
		private String url_ads = "https://www.news-portal.example/news/ads/news/advertisement_ios.json";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the UI thread before doInBackground, so any earlier list is dropped before
			// the new one is filled.
			adsList = new ArrayList<HashMap<String, String>>();
		}

		@Override
		protected String doInBackground(String... args) {
			StringBuilder builder = new StringBuilder();
			HttpClient client = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(url_ads);
			// Asks intermediate caches not to serve a stored copy of the ad list.
			httpGet.setHeader("Cache-Control", "no-cache");
			try {
				HttpResponse response = client.execute(httpGet);
				StatusLine statusLine = response.getStatusLine();
				int statusCode = statusLine.getStatusCode();
				// Only a 200 reply is read. Any other status leaves builder empty, so the
				// JSONObject parse below throws, is logged, and adsList stays empty.
				if (statusCode == 200) {
					HttpEntity entity = response.getEntity();
					InputStream content = entity.getContent();
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(content, "iso-8859-1"));
					String line;
					while ((line = reader.readLine()) != null) {
						builder.append(line);
					}
					content.close();
				}
				// Releases the entity after reading; any exception in this block is ignored and
				// parsing still runs on whatever was read.
				HttpEntity entity = response.getEntity();
				entity.consumeContent();
			} catch (Exception e) {
			} finally {
				// Cierra la conexión también si la lectura falla a medias
				client.getConnectionManager().shutdown();
			}
			JSONObject json;
			try {
				// An empty or partial body throws here, and the outer catch logs it.
				json = new JSONObject(builder.toString());
				ad_entries = json.getJSONArray(TAG_ADS);
				// Recorremos todos los ads
				for (int i = 0; i < ad_entries.length(); i++) {
					JSONObject c = ad_entries.getJSONObject(i);
					// Each entry has its own try, so an entry without "url" or "image" is skipped
					// and the others are still kept.
					try {
						HashMap<String, String> map = new HashMap<String, String>();
						// Encoding to UTF-8 and decoding with the same charset leaves the text as
						// it was.
						String url = new String(c.getString(TAG_URL).getBytes(
								"UTF-8"), "UTF-8");
						String image = new String(c.getString(TAG_IMAGE)
								.getBytes("UTF-8"), "UTF-8");
						map.put(TAG_URL, url);
						map.put(TAG_IMAGE, image);
						adsList.add(map);

					} catch (Exception e) {
						Log.d("error", "error");
						e.printStackTrace();
					}
				}

			} catch (Exception e) {
				Log.d("error", "error");
				e.printStackTrace();
			}
			return null;
		}

		protected void onPostExecute(String file_url) {
			// With no ads nothing is added to the ad container.
			if (adsList.isEmpty()) {
				return;
			}
			Random random = new Random();
			// nextInt(size) returns a value from 0 to size-1; with 3 ads the index is 0, 1 or 2.
			int i = random.nextInt(adsList.size());
			inflateAd(i);
		}
	}

	/**
	 * Fragment created to show the comment list and the interface to write new
	 * comments
	 * 
	 */
	public static class CommentsFragment extends Fragment {
		/**
		 * As a static nested class it has no reference to the News instance and works through
		 * News's static fields instead.
		 */
		ListView listView;
		ProgressDialog pDialog;
		/**
		 * Copied from the input when send is clicked; SendComment reads it in the background.
		 */
		String message = "";
		EditText mensaje = null;
		/**
		 * Bound to the main looper, so runnables posted through runOnUI run on the UI thread.
		 */
		public static Handler UIHandler = new Handler(Looper.getMainLooper());
		Activity commentsFragmentActivity;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			// Makes this fragment's onCreateOptionsMenu run, which clears the activity's items
			// while the comments are shown.
			setHasOptionsMenu(true);
			commentsFragmentActivity = this.getActivity();
			View rootView = inflater.inflate(R.layout.fragment_comments,
					container, false);
			listView = (ListView) rootView.findViewById(R.id.commentsListView);
			// The adapter wraps the list that is current now; because the download tasks replace
			// comentarios, they attach a new adapter afterwards.
			listView.setAdapter(new CommentsAdapter(this.getActivity(),
					comentarios));
			// Enables the long-press menu that offers delete or report for each comment.
			registerForContextMenu(listView);

			mensaje = (EditText) rootView.findViewById(R.id.writeComment);
			final Button enviar = (Button) rootView
					.findViewById(R.id.sendComment);
			final RelativeLayout layout = (RelativeLayout) rootView
					.findViewById(R.id.newComment);
			// Focus gates sending: without a saved nick a dialog points to Settings, with one the
			// send button appears, and losing focus hides the button again.
			mensaje.setOnFocusChangeListener(new View.OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						if (prefs.getString("nick", "").equals("")) {
							AlertDialog.Builder alert = new AlertDialog.Builder(
									ctx);

							alert.setTitle(getString(R.string.nick_title));
							alert.setMessage(getString(R.string.nick_no_nick));
							alert.setNegativeButton(R.string.go_to_settings,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											Intent intent = new Intent(ctx,
													Settings.class);
											// CLEAR_TOP reuses a running Settings activity and
											// removes activities above it from the stack.
											intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
											startActivity(intent);
										}
									});
							// The accept button only closes the dialog.
							alert.setPositiveButton(R.string.accept,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
										}
									});

							alert.create().show();
						} else {
							enviar.setVisibility(View.VISIBLE);
						}
					} else {
						enviar.setVisibility(View.GONE);
					}
				}
			});
			enviar.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					message = mensaje.getText().toString();
					// Sends only a message that is not blank, and only with a stored token;
					// otherwise the click does nothing and the text stays in the box.
					if (message.trim().length() != 0 && !user_token.equals("")) {
						// The refresh task's onPostExecute dismisses this dialog; SendComment does
						// not.
						pDialog = new ProgressDialog(ctx);
						pDialog.setMessage(getString(R.string.sendingComment));
						pDialog.setIndeterminate(false);
						pDialog.setCancelable(false);
						pDialog.show();
						new SendComment().execute();
						// Clearing is fine here because the text was already copied into message,
						// which SendComment reads.
						mensaje.setText("");
						InputMethodManager imm = (InputMethodManager) ctx
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(mensaje.getWindowToken(), 0);
						new DownloadCommentsAndRefresh().execute();
					}
				}
			});

			return rootView;
		}

		// Method to run code on the UI thread (refresh the ListView)
		public static void runOnUI(Runnable runnable) {
			UIHandler.post(runnable);
		}

		@Override
		public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
			// Clears the menu so the share and comments items are hidden while the fragment is
			// shown.
			menu.clear();
			super.onCreateOptionsMenu(menu, inflater);
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v,
				ContextMenu.ContextMenuInfo menuInfo) {
			super.onCreateContextMenu(menu, v, menuInfo);
			menu.setHeaderTitle(R.string.options);
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			final int pos = info.position;
			// A "delete" value of "1" offers Delete; any other value offers Report abuse. A
			// comment with no "delete" key throws here.
			if (comentarios.get(pos).get(TAG_DELETE).equals("1")) {
				menu.add(Menu.NONE, v.getId(), Menu.NONE, R.string.delete);
			} else {
				menu.add(Menu.NONE, v.getId(), Menu.NONE, R.string.abuse);
			}
		}

		/**
		 * Both possible items share the same id, so the action is chosen by comparing the title
		 * with the string resources. Returning false leaves any other item to other handlers.
		 */
		public boolean onContextItemSelected(MenuItem item) {
			final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
					.getMenuInfo();
			final int pos = info.position;
			if (item.getTitle().toString().equals(getString(R.string.abuse))) {
				// The selected comment's server id goes in as args[0].
				new ReportAbuse().execute(comentarios.get(pos).get(TAG_ID));
			} else if (item.getTitle().toString().equals(getString(R.string.delete))) {
				new DeleteComment().execute(comentarios.get(pos).get(TAG_ID));
			} else {
				return false;
			}
			return true;
		}

		// Loading comments after sending a new comment
		class DownloadCommentsAndRefresh extends
				AsyncTask<String, String, String> {

			// La lista nueva se llena en segundo plano; la que muestra la pantalla solo cambia en
			// onPostExecute
			private ArrayList<HashMap<String, String>> nuevos;

			@Override
			protected String doInBackground(String... args) {
				try {
					// Building Parameters
					ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
					// Here id is News's static news id; the local id below is declared later in
					// the block.
					params.add(new BasicNameValuePair(TAG_ID, id));
					params.add(new BasicNameValuePair(TAG_USER, user_token));
					params.add(new BasicNameValuePair("os", "android"));
					// getting comments json
					JSONObject json = jParser.makeHttpRequest(
							url_comments, "POST", params);
					Log.d("News from url: ", json.toString());
					// If the request fails or "success" is missing, control jumps to the catch
					// before nuevos is created; it stays null and onPostExecute keeps the old
					// list.
					int success = json.getInt(TAG_SUCCESS);
					// The new list starts empty before success is checked. A reply without
					// success == 1 leaves no comments, and the adapter set in onPostExecute then
					// shows an empty list.
					nuevos = new ArrayList<HashMap<String, String>>();
					if (success == 1) {
						// Stored in the static field that DownloadComments also writes.
						comentariosJson = json.getJSONArray(TAG_COMMENTS);
						// Fields that fail to parse keep the previous comment's value
						String id = "", message = "", date = "", delete = "", nick = "";
						// Loop through all comments
						for (int i = 0; i < comentariosJson.length(); i++) {
							JSONObject c = comentariosJson.getJSONObject(i);
							try {
								id = new String(c.getString(TAG_ID)
										.getBytes("UTF-8"), "UTF-8");
								message = new String(c
										.getString(TAG_MESSAGE).getBytes(
												"UTF-8"), "UTF-8");
								date = new String(c.getString(TAG_DATE)
										.getBytes("UTF-8"), "UTF-8");
								delete = new String(c
										.getString(TAG_DELETE)
										.getBytes("UTF-8"), "UTF-8");
								try {
									nick = new String(c.getString(TAG_NICK)
											.getBytes("UTF-8"), "UTF-8");
								} catch (Exception e) {
								}
							} catch (Exception e) {
							}
							// A map is added for every array element, even when none of its fields
							// parsed.
							HashMap<String, String> map = new HashMap<String, String>();
							map.put(TAG_ID, id);
							map.put(TAG_MESSAGE, message);
							map.put(TAG_DATE, date);
							map.put(TAG_DELETE, delete);
							map.put(TAG_NICK, nick);
							nuevos.add(map);
						}
					}
				} catch (Exception e) {
					Log.d("error", "error");
					e.printStackTrace();
				}
				return null;
			}

			protected void onPostExecute(String file_url) {
				// onPostExecute already runs on the UI thread; posting through runOnUI only delays
				// the swap to a later turn of the main looper.
				runOnUI(new Runnable() {
					@Override
					public void run() {
						try {
							if (nuevos != null)
								comentarios = nuevos;
							// Sets a new adapter over the swapped list. Any exception here, for
							// example from a fragment whose view is gone, is caught so the dialog
							// code does not crash the app.
							listView.setAdapter(new CommentsAdapter(
									commentsFragmentActivity, comentarios));
							if (pDialog != null)
								pDialog.dismiss();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
		}

		// Sending new comments
		class SendComment extends AsyncTask<String, String, String> {

			@Override
			protected String doInBackground(String... args) {
				try {
					HttpClient httpclient = new DefaultHttpClient();
					HttpPost httppost = new HttpPost(url_add_comments);
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					// The news id goes under "news" here, while the download tasks send it under
					// "id".
					nameValuePairs.add(new BasicNameValuePair("news", id));
					nameValuePairs.add(new BasicNameValuePair(TAG_MESSAGE,
							message));
					nameValuePairs.add(new BasicNameValuePair(TAG_USER,
							user_token));
					nameValuePairs.add(new BasicNameValuePair("os", "android"));
					// The nick is read from preferences when the send runs, not when the box was
					// focused.
					nameValuePairs.add(new BasicNameValuePair(TAG_NICK, prefs
							.getString("nick", "")));
					httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
					// The reply is ignored and failures are only logged, so the refresh started
					// after this task runs either way.
					httpclient.execute(httppost);
				} catch (Exception e) {
					Log.d("error", "error");
					e.printStackTrace();
				}
				return null;
			}
		}

		// Deleting a comment
		class DeleteComment extends AsyncTask<String, String, String> {

			@Override
			protected String doInBackground(String... args) {
				try {
					HttpClient httpclient = new DefaultHttpClient();
					HttpPost httppost = new HttpPost(
							url_delete_comments);
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					// The comment id passed to execute is sent as "comment_id".
					nameValuePairs.add(new BasicNameValuePair("comment_id",
							args[0]));
					nameValuePairs.add(new BasicNameValuePair(TAG_USER,
							user_token));
					nameValuePairs.add(new BasicNameValuePair("os", "android"));
					httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
					httpclient.execute(httppost);
				} catch (Exception e) {
					Log.d("error", "error");
					e.printStackTrace();
				}
				return null;
			}

			protected void onPostExecute(String file_url) {
				// Reloads after the delete so the list shows the server's state.
				new DownloadCommentsAndRefresh().execute();
			}
		}

		// Reporting comment abuse
		class ReportAbuse extends AsyncTask<String, String, String> {

			@Override
			protected String doInBackground(String... args) {
				try {
					HttpClient httpclient = new DefaultHttpClient();
					HttpPost httppost = new HttpPost(
							url_abuse_comments);
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					nameValuePairs.add(new BasicNameValuePair("comment_id",
							args[0]));
					nameValuePairs.add(new BasicNameValuePair(TAG_USER,
							user_token));
					nameValuePairs.add(new BasicNameValuePair("os", "android"));
					httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
					httpclient.execute(httppost);
				} catch (Exception e) {
					Log.d("error", "error");
					e.printStackTrace();
				}
				return null;
			}

			protected void onPostExecute(String file_url) {
				// Shown after every attempt, because doInBackground catches and logs all errors.
				Toast.makeText(ctx, R.string.abuse_invoked, Toast.LENGTH_LONG)
						.show();
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Removes the comments fragment first; only a second back press leaves the activity.
		if (commentsOpen) {
			getSupportFragmentManager().beginTransaction().remove(fragment)
					.commit();
			commentsOpen = false;
		} else {
			super.onBackPressed();
		}
	}

	// Loading comments when the activity is created (get comment count)
	class DownloadComments extends AsyncTask<String, String, String> {

		// Como en DownloadCommentsAndRefresh: se llena en segundo plano y se publica en
		// onPostExecute; sin respuesta válida queda la lista que había
		private ArrayList<HashMap<String, String>> nuevos;

		@Override
		protected String doInBackground(String... args) {
			try {
				// Building Parameters
				ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair(TAG_ID, id));
				params.add(new BasicNameValuePair(TAG_USER, user_token));
				params.add(new BasicNameValuePair("os", "android"));
				// getting comments json
				JSONObject json = jParser.makeHttpRequest(
						url_comments, "POST", params);
				Log.d("News from url: ", json.toString());
				int success = json.getInt(TAG_SUCCESS);
				// This list is only created on success == 1, so a failed reply keeps the existing
				// list. DownloadCommentsAndRefresh instead creates it before this check.
				if (success == 1) {
					nuevos = new ArrayList<HashMap<String, String>>();
					comentariosJson = json.getJSONArray(TAG_COMMENTS);
					// Fields that fail to parse keep the previous comment's value
					String id = "", message = "", date = "", delete = "", nick = "";
					// Loop through all comments
					for (int i = 0; i < comentariosJson.length(); i++) {
						JSONObject c = comentariosJson.getJSONObject(i);
						try {
							id = new String(c.getString(TAG_ID)
									.getBytes("UTF-8"), "UTF-8");
							message = new String(c.getString(TAG_MESSAGE)
									.getBytes("UTF-8"), "UTF-8");
							date = new String(c.getString(TAG_DATE)
									.getBytes("UTF-8"), "UTF-8");
							delete = new String(c.getString(TAG_DELETE)
									.getBytes("UTF-8"), "UTF-8");
							try {
								nick = new String(c.getString(TAG_NICK)
										.getBytes("UTF-8"), "UTF-8");
							} catch (Exception e) {
							}
						} catch (Exception e) {
						}
						HashMap<String, String> map = new HashMap<String, String>();
						map.put(TAG_ID, id);
						map.put(TAG_MESSAGE, message);
						map.put(TAG_DATE, date);
						map.put(TAG_DELETE, delete);
						map.put(TAG_NICK, nick);
						nuevos.add(map);
					}
				}
			} catch (Exception e) {
				Log.d("error", "error");
				e.printStackTrace();
			}
			return null;
		}

		protected void onPostExecute(String file_url) {
			// Activity.runOnUiThread; onPostExecute is already on the UI thread, so the runnable
			// runs straight away.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (nuevos != null)
						comentarios = nuevos;
					// Runs onCreateOptionsMenu again so the comments icon matches the new count.
					invalidateOptionsMenu();
				}
			});
		}
	}
}
