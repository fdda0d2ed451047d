/*
 * Runs the app's main screen: six swipeable pages, a front page and five news categories. Each
 * page is a grid fed from static lists of string maps that the nested fragments read. DownloadNews
 * posts paging counters to the news script, copies the lists in onPreExecute, fills the copies in
 * the background, then swaps them in on the UI thread and reinstalls the pager adapter. A category
 * grid's last tile, a "moreNewsButton" map, sets origen and calls loadMoreNews to fetch the next
 * page of that one category. A link or an "id" extra instead opens one item through
 * DownloadNewsFromUrl, while LoadAd and LoadTerms fill the banner and the terms dialog; onCreate
 * must set ctx, prefs and the empty lists before any task starts.
 */
package com.raltalor.news;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Random;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the tab listener for its own action bar, so a tab tap moves the pager and a page swipe
 * selects the tab again.
 */
public class MainActivity extends ActionBarActivity implements
		ActionBar.TabListener {

	// Google Cloud Messaging
	private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

	// JSON Node names
	private static final String TAG_NEWS = "news";
	/**
	 * The same key strings name the JSON fields in the server's reply and the extras handed to the
	 * News activity, so renaming one changes both.
	 */
	private static final String TAG_ID = "_id";
	private static final String TAG_TITULAR = "titular";
	private static final String TAG_TEXTO = "texto";
	private static final String TAG_CATEGORIA = "categoria";
	private static final String TAG_FUENTE = "fuente";
	private static final String TAG_FECHA = "fecha";
	private static final String TAG_PIE = "pie";
	/**
	 * Stored in each item map as "si" for the front-page copy and "no" for the category copy; the
	 * key is not passed on to News.
	 */
	private static final String TAG_PORTADA = "portada";
	/**
	 * Read from a successful news reply and kept in prefs under the same name, where the drawer's
	 * map entry uses it as a search query.
	 */
	private static final String TAG_FARMACIA = "farmacia";
	private static final String TAG_SUCCESS = "success";
	private static final String TAG_DIRECCION = "direccion";

	/**
	 * Shared by DownloadNews and DownloadNewsFromUrl; both call it from their background step.
	 */
	JSONParser jParser = new JSONParser();
	/**
	 * Replaced by each successful DownloadNews reply and read only by the loop that follows it.
	 */
	JSONArray noticias = null;
	JSONArray noticiasUrl = null;
	private ProgressDialog pDialog;
	private ProgressDialog pDialogUrl;
	// url to get all news list
	private static String url_news = "https://www.diario-local.example/news/news.php";
	// url to get a single news item by id
	private static String url_news_from_url = "https://www.diario-local.example/news/news_from_url.php";

	/**
	 * Set in onCreate from the link's "news" parameter or from the "id" extra before
	 * DownloadNewsFromUrl starts; its background step posts it as "id".
	 */
	private String idFromUrl;
	private boolean resumen = false;

	/**
	 * Assigned in onCreate before anything reads it; holds flags such as "version", "alerta",
	 * "firstrun" and "nueva_noticia", plus the stored "farmacia" text.
	 */
	private static SharedPreferences prefs = null;

	/**
	 * Replaced with an empty list in LoadAd.onPreExecute and filled in the background; onResume
	 * and inflateAd pick a random entry once it has items.
	 */
	private static ArrayList<HashMap<String, String>> adsList;
	/**
	 * The page fragments read these static lists, and DownloadNews replaces each reference with
	 * its filled copy. While a category's fin flag is false, its list ends with the
	 * "moreNewsButton" map; the front-page list never gets one.
	 */
	static ArrayList<HashMap<String, String>> novedadesList;
	static ArrayList<HashMap<String, String>> coriaList;
	static ArrayList<HashMap<String, String>> sociedadList;
	static ArrayList<HashMap<String, String>> deportesList;
	static ArrayList<HashMap<String, String>> sanjuanList;
	static ArrayList<HashMap<String, String>> culturaList;

	/**
	 * 0 means a full load of all categories; 1 to 5 name the category (Coria, Sociedad, Deportes,
	 * San Juan, Cultura) whose last tile asked for more. A fragment sets it just before
	 * loadMoreNews, and DownloadNews reads it on both threads.
	 */
	static int origen = 0;
	/**
	 * Each fin flag turns true when a load-more for that category gets success 0, and from then on
	 * its list has no button tile. The int beside each flag is the last page number already
	 * fetched for that category, starting at 0.
	 */
	static boolean finCoria = false;
	private int coria;
	static boolean finSociedad = false;
	private int sociedad;
	static boolean finDeportes = false;
	private int deportes;
	static boolean finSanjuan = false;
	private int sanjuan;
	static boolean finCultura = false;
	private int cultura;
	/**
	 * Pager page saved in DownloadNews.onPreExecute so a load-more can return to it after the
	 * adapter is reinstalled.
	 */
	private int posicion; // posición del viewpager

	/**
	 * Set at the start of onCreate; fragments use it to build intents and cast it back to
	 * MainActivity to call loadMoreNews.
	 */
	static Context ctx;

	/**
	 * Shared by newVersion and showAlert; each call replaces it with a fresh builder.
	 */
	private AlertDialog.Builder alert;

	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private ActionBarDrawerToggle mDrawerToggle;
	ViewPager mViewPager;
	/**
	 * Title and colour of the current page, set by onPageSelected and put back on the action bar
	 * when the drawer closes; mTitle also picks the bold drawer entry.
	 */
	private Drawable mBackgroundColor;
	private String mTitle;

	private static DownloadNews downloadnews;

	private static final int[] TABS_BACKGROUND = {
			R.drawable.actionbar_tab_indicator,
			R.drawable.actionbar_tab_indicator_blue,
			R.drawable.actionbar_tab_indicator_green,
			R.drawable.actionbar_tab_indicator_orange,
			R.drawable.actionbar_tab_indicator_purple,
			R.drawable.actionbar_tab_indicator_red };

	SectionsPagerAdapter mSectionsPagerAdapter;

	/**
	 * Overwritten by every getItem call, which returns whatever it holds after its position
	 * checks.
	 */
	private Fragment fragment;

	// Activar/Desactivar el botón de cargar más noticias
	static boolean clickable = true;

	/**
	 * Front-page grid; unlike the category pages it has no button tile, so every tap opens the
	 * tapped item in News.
	 */
	public static class Novedades extends Fragment {

		public Novedades() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {

			View rootView = inflater.inflate(R.layout.novedades, container,
					false);

			// gridview is one static shared by all six fragments, so it points at whichever grid
			// was built last.
			gridview = (GridView) rootView.findViewById(R.id.novedades_view);
			// The adapter gets the list reference that is current when this view is built, so
			// views built after DownloadNews publishes show its new lists.
			gridview.setAdapter(new ImageAdapter(getActivity(), novedadesList));

			gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View v,
						int position, long id) {

					// The seven extras carry every field the grid holds for the item except the
					// portada flag.
					Intent intent = new Intent(ctx, News.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra(TAG_ID, novedadesList.get(position).get(
							TAG_ID));
					intent.putExtra(TAG_TITULAR, novedadesList.get(position)
							.get(TAG_TITULAR));
					intent.putExtra(TAG_TEXTO, novedadesList.get(position).get(
							TAG_TEXTO));
					intent.putExtra(TAG_CATEGORIA,
							novedadesList.get(position).get(TAG_CATEGORIA));
					intent.putExtra(TAG_FUENTE, novedadesList.get(position)
							.get(TAG_FUENTE));
					intent.putExtra(TAG_FECHA, novedadesList.get(position).get(
							TAG_FECHA));
					intent.putExtra(TAG_PIE, novedadesList.get(position).get(
							TAG_PIE));

					startActivity(intent);
				}
			});

			return rootView;
		}

	}

	/**
	 * Coria page: its grid ends with the button tile while finCoria is false, and tapping that
	 * tile fetches the next Coria page instead of opening an item.
	 */
	public static class Coria extends Fragment {

		public Coria() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {

			View rootView = inflater.inflate(R.layout.coria, container, false);

			gridview = (GridView) rootView.findViewById(R.id.coria_view);
			gridview.setAdapter(new ImageAdapter(getActivity(), coriaList));

			gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View v,
						int position, long id) {

					// mostrar siguientes noticias al final de listview
					if (position == (coriaList.size() - 1)
							&& finCoria != true) {
						// clickable stays false until DownloadNews.onPostExecute sets it back, so
						// repeated taps during a load start no second request.
						if (clickable == true) {

							clickable = false;
							// Tells DownloadNews to send only the coria page number and to advance
							// coria when the reply arrives.
							origen = 1;
							// These views belong to the tapped tile's layout: the spinner and
							// loading text replace the tile's label until the grid is rebuilt.
							v.findViewById(R.id.load_animation).setVisibility(
									View.VISIBLE);
							v.findViewById(R.id.texto_cargando).setVisibility(
									View.VISIBLE);
							v.findViewById(R.id.texto).setVisibility(View.GONE);
							((MainActivity) ctx).loadMoreNews();
						}
					} else {

						Intent intent = new Intent(ctx, News.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra(TAG_ID, coriaList.get(position).get(
								TAG_ID));
						intent.putExtra(TAG_TITULAR, coriaList.get(position)
								.get(TAG_TITULAR));
						intent.putExtra(TAG_TEXTO, coriaList.get(position).get(
								TAG_TEXTO));
						intent.putExtra(TAG_CATEGORIA,
								coriaList.get(position).get(TAG_CATEGORIA));
						intent.putExtra(TAG_FUENTE, coriaList.get(position)
								.get(TAG_FUENTE));
						intent.putExtra(TAG_FECHA, coriaList.get(position).get(
								TAG_FECHA));
						intent.putExtra(TAG_PIE, coriaList.get(position).get(
								TAG_PIE));

						startActivity(intent);
					}
				}
			});

			return rootView;
		}

	}

	/**
	 * Same pattern as Coria, with origen 2, finSociedad and the sociedad counter.
	 */
	public static class Sociedad extends Fragment {

		public Sociedad() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {

			View rootView = inflater.inflate(R.layout.sociedad, container,
					false);

			gridview = (GridView) rootView.findViewById(R.id.sociedad_view);
			gridview.setAdapter(new ImageAdapter(getActivity(), sociedadList));

			gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View v,
						int position, long id) {

					// mostrar siguientes noticias al final de listview
					if (position == (sociedadList.size() - 1)
							&& finSociedad != true) {
						if (clickable == true) {

							clickable = false;
							origen = 2;
							v.findViewById(R.id.load_animation).setVisibility(
									View.VISIBLE);
							v.findViewById(R.id.texto_cargando).setVisibility(
									View.VISIBLE);
							v.findViewById(R.id.texto).setVisibility(View.GONE);
							((MainActivity) ctx).loadMoreNews();
						}
					} else {

						Intent intent = new Intent(ctx, News.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra(TAG_ID, sociedadList.get(position).get(
								TAG_ID));
						intent.putExtra(TAG_TITULAR, sociedadList.get(position)
								.get(TAG_TITULAR));
						intent.putExtra(TAG_TEXTO, sociedadList.get(position)
								.get(TAG_TEXTO));
						intent.putExtra(TAG_CATEGORIA,
								sociedadList.get(position).get(TAG_CATEGORIA));
						intent.putExtra(TAG_FUENTE, sociedadList.get(position)
								.get(TAG_FUENTE));
						intent.putExtra(TAG_FECHA, sociedadList.get(position)
								.get(TAG_FECHA));
						intent.putExtra(TAG_PIE, sociedadList.get(position)
								.get(TAG_PIE));

						startActivity(intent);
					}
				}
			});

			return rootView;
		}

	}

	/**
	 * Same pattern as Coria, with origen 3, finDeportes and the deportes counter.
	 */
	public static class Deportes extends Fragment {

		public Deportes() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {

			View rootView = inflater.inflate(R.layout.deportes, container,
					false);

			gridview = (GridView) rootView.findViewById(R.id.deportes_view);
			gridview.setAdapter(new ImageAdapter(getActivity(), deportesList));

			gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View v,
						int position, long id) {

					// mostrar siguientes noticias al final de listview
					if (position == (deportesList.size() - 1) && finDeportes != true) {
						if (clickable == true) {

							clickable = false;
							origen = 3;
							v.findViewById(R.id.load_animation).setVisibility(
									View.VISIBLE);
							v.findViewById(R.id.texto_cargando).setVisibility(
									View.VISIBLE);
							v.findViewById(R.id.texto).setVisibility(View.GONE);
							((MainActivity) ctx).loadMoreNews();
						}
					} else {

						Intent intent = new Intent(ctx, News.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra(TAG_ID, deportesList.get(position).get(
								TAG_ID));
						intent.putExtra(TAG_TITULAR, deportesList.get(position)
								.get(TAG_TITULAR));
						intent.putExtra(TAG_TEXTO, deportesList.get(position)
								.get(TAG_TEXTO));
						intent.putExtra(TAG_CATEGORIA,
								deportesList.get(position).get(TAG_CATEGORIA));
						intent.putExtra(TAG_FUENTE, deportesList.get(position)
								.get(TAG_FUENTE));
						intent.putExtra(TAG_FECHA, deportesList.get(position)
								.get(TAG_FECHA));
						intent.putExtra(TAG_PIE, deportesList.get(position)
								.get(TAG_PIE));

						startActivity(intent);
					}
				}
			});

			return rootView;
		}

	}

	/**
	 * Same pattern as Coria, with origen 4, finSanjuan and the sanjuan counter.
	 */
	public static class SanJuan extends Fragment {

		public SanJuan() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {

			View rootView = inflater.inflate(R.layout.sanjuan, container, false);

			gridview = (GridView) rootView.findViewById(R.id.sanjuan_view);
			gridview.setAdapter(new ImageAdapter(getActivity(), sanjuanList));

			gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View v,
						int position, long id) {

					// mostrar siguientes noticias al final de listview
					if (position == (sanjuanList.size() - 1) && finSanjuan != true) {
						if (clickable == true) {

							clickable = false;
							origen = 4;
							v.findViewById(R.id.load_animation).setVisibility(
									View.VISIBLE);
							v.findViewById(R.id.texto_cargando).setVisibility(
									View.VISIBLE);
							v.findViewById(R.id.texto).setVisibility(View.GONE);
							((MainActivity) ctx).loadMoreNews();
						}
					} else {

						Intent intent = new Intent(ctx, News.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra(TAG_ID, sanjuanList.get(position).get(
								TAG_ID));
						intent.putExtra(TAG_TITULAR, sanjuanList.get(position)
								.get(TAG_TITULAR));
						intent.putExtra(TAG_TEXTO, sanjuanList.get(position)
								.get(TAG_TEXTO));
						intent.putExtra(TAG_CATEGORIA,
								sanjuanList.get(position).get(TAG_CATEGORIA));
						intent.putExtra(TAG_FUENTE, sanjuanList.get(position)
								.get(TAG_FUENTE));
						intent.putExtra(TAG_FECHA, sanjuanList.get(position)
								.get(TAG_FECHA));
						intent.putExtra(TAG_PIE, sanjuanList.get(position)
								.get(TAG_PIE));

						startActivity(intent);
					}
				}
			});

			return rootView;
		}

	}

	/**
	 * Same pattern as Coria, with origen 5, finCultura and the cultura counter.
	 */
	public static class Cultura extends Fragment {

		public Cultura() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {

			View rootView = inflater
					.inflate(R.layout.cultura, container, false);

			gridview = (GridView) rootView.findViewById(R.id.cultura_view);
			gridview.setAdapter(new ImageAdapter(getActivity(), culturaList));

			gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View v,
						int position, long id) {

					// mostrar siguientes noticias al final de listview
					if (position == (culturaList.size() - 1) && finCultura != true) {
						if (clickable == true) {

							clickable = false;
							origen = 5;
							v.findViewById(R.id.load_animation).setVisibility(
									View.VISIBLE);
							v.findViewById(R.id.texto_cargando).setVisibility(
									View.VISIBLE);
							v.findViewById(R.id.texto).setVisibility(View.GONE);
							((MainActivity) ctx).loadMoreNews();
						}
					} else {

						Intent intent = new Intent(ctx, News.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra(TAG_ID, culturaList.get(position).get(
								TAG_ID));
						intent.putExtra(TAG_TITULAR, culturaList.get(position)
								.get(TAG_TITULAR));
						intent.putExtra(TAG_TEXTO, culturaList.get(position)
								.get(TAG_TEXTO));
						intent.putExtra(TAG_CATEGORIA,
								culturaList.get(position).get(TAG_CATEGORIA));
						intent.putExtra(TAG_FUENTE, culturaList.get(position)
								.get(TAG_FUENTE));
						intent.putExtra(TAG_FECHA, culturaList.get(position)
								.get(TAG_FECHA));
						intent.putExtra(TAG_PIE, culturaList.get(position)
								.get(TAG_PIE));

						startActivity(intent);
					}
				}
			});

			return rootView;
		}

	}

	private static GridView gridview;

	/**
	 * This order sets the tab positions, which match the pager pages, the first six drawer entries
	 * and, for the five categories, origen minus one.
	 */
	private String[] tabs = { "Titulares", "Coria", "Sociedad",
			"Deportes", "San Juan", "Cultura" };

	/**
	 * True while the new-version or alert dialog is open; a full DownloadNews then skips its
	 * progress dialog so the two do not stack.
	 */
	private boolean dialogVisible = false;

	/**
	 * Filled by LoadTerms off the UI thread and read by showTermsOfUse; stays empty until that
	 * download ends, or if it fails.
	 */
	private String terms = "";

	/**
	 * Sets up in the order later steps rely on: ctx and prefs first, then the dialogs driven by
	 * prefs, the reset of the shared paging state, tabs and pager, the news, ad and terms tasks,
	 * and last the drawer.
	 */
	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		ctx = this;

		final ActionBar actionBar = getSupportActionBar();

		actionBar.setLogo(android.R.color.transparent);

		prefs = getSharedPreferences("com.raltalor.news", MODE_PRIVATE);

		mTitle = getString(R.string.title_section1);
		mBackgroundColor = getResources().getDrawable(R.drawable.main_color);

		setTitle(mTitle);

		// Nueva versión disponible
		PackageInfo pinfo = null;
		try {
			pinfo = this.getPackageManager().getPackageInfo(
					this.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
		// Shows the update dialog when the installed versionCode is below the stored "version"
		// number; with no stored value the default 18 applies, so versionCode 17 shows it and 18
		// does not.
		if (pinfo.versionCode < Integer.parseInt(prefs.getString("version",
				"18"))) {
			newVersion();
		}

		// Alerta en la App
		if (prefs.getBoolean("alerta", false)) {
			showAlert();
		}

		// Static fields outlive the activity while the process lives, so a new instance resets
		// counters, flags and lists before any task reads them.
		origen = 0;
		coria = 0;
		sociedad = 0;
		deportes = 0;
		sanjuan = 0;
		cultura = 0;
		finCoria = false;
		finSociedad = false;
		finDeportes = false;
		finSanjuan = false;
		finCultura = false;
		// DownloadNews.onPreExecute copies these lists, so they must exist before the first task
		// starts.
		novedadesList = new ArrayList<HashMap<String, String>>();
		coriaList = new ArrayList<HashMap<String, String>>();
		sociedadList = new ArrayList<HashMap<String, String>>();
		deportesList = new ArrayList<HashMap<String, String>>();
		sanjuanList = new ArrayList<HashMap<String, String>>();
		culturaList = new ArrayList<HashMap<String, String>>();

		// Se prepara el ViewPager creando las pestañas para cada categoría
		mSectionsPagerAdapter = new SectionsPagerAdapter(
				getSupportFragmentManager());
		// The adapter is not set here; DownloadNews.onPostExecute installs it, so the pager has no
		// pages until a download finishes.
		mViewPager = (ViewPager) findViewById(R.id.pager);
		// Tab taps reach onTabSelected, which moves the pager; swipes reach onPageSelected below,
		// which selects the tab.
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		for (String tab : tabs) {
			actionBar.addTab(actionBar.newTab().setText(tab).setTabListener(this));
		}

		mViewPager
				.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

					@Override
					public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

					}

					@Override
					public void onPageSelected(int position) {

						// Each position maps to its section's title string and colour; any
						// position past 5 keeps the previous values.
						switch (position) {
						case 0:
							mTitle = getString(R.string.title_section1);
							mBackgroundColor = getResources().getDrawable(
									R.drawable.main_color);
							break;
						case 1:
							mTitle = getString(R.string.title_section2);
							mBackgroundColor = getResources().getDrawable(
									R.drawable.blue);
							break;
						case 2:
							mTitle = getString(R.string.title_section3);
							mBackgroundColor = getResources().getDrawable(
									R.drawable.purple);
							break;
						case 3:
							mTitle = getString(R.string.title_section4);
							mBackgroundColor = getResources().getDrawable(
									R.drawable.green);
							break;
						case 4:
							mTitle = getString(R.string.title_section5);
							mBackgroundColor = getResources().getDrawable(
									R.drawable.red);
							break;
						case 5:
							mTitle = getString(R.string.title_section6);
							mBackgroundColor = getResources().getDrawable(
									R.drawable.orange);
							break;
						}

						actionBar.setTitle(mTitle);
						actionBar.setBackgroundDrawable(mBackgroundColor);
						// Selecting the tab calls onTabSelected, which sets the pager to the page
						// it is already on.
						actionBar.setSelectedNavigationItem(position);
					}

					@Override
					public void onPageScrollStateChanged(int state) {

					}
				});

		// Cargamos las noticias
		DownloadNews downloadnews = new DownloadNews();
		// When offline, isOnline shows a toast and no news task starts; the ad and terms tasks
		// below still run.
		if (isOnline() == true) {
			// There are three ways in: a link whose URI carries a "news" query parameter, an "id"
			// extra, or a plain launch. A link ending in ?news=123 sets idFromUrl to "123".
			Uri url = getIntent().getData();
			String id_intent = getIntent().getStringExtra("id");
			if (url != null) {
				idFromUrl = url.getQueryParameter("news");
				Log.d("idFromUrl", "" + idFromUrl);
				// A link without a usable news id falls back to the full load.
				if (idFromUrl == null || idFromUrl.equals("")) {
					prefs.edit().putBoolean("nueva_noticia", false).commit();
					downloadnews.execute();
				} else {
					try {
						DownloadNewsFromUrl downloadnewsfromurl = new DownloadNewsFromUrl();
						downloadnewsfromurl.execute();
					} catch (Exception e) {
					}
					// onResume runs right after onCreate, sees this flag, clears it and starts a
					// full DownloadNews, so the grids fill while the single item opens. The false
					// value on the other paths keeps onResume from starting a second full load.
					prefs.edit().putBoolean("nueva_noticia", true).commit();
				}
			} else if (id_intent != null && !id_intent.equals("")) {
				idFromUrl = id_intent;
				try {
					DownloadNewsFromUrl downloadnewsfromurl = new DownloadNewsFromUrl();
					downloadnewsfromurl.execute();
				} catch (Exception e) {
				}
				prefs.edit().putBoolean("nueva_noticia", true).commit();
			} else {
				prefs.edit().putBoolean("nueva_noticia", false).commit();
				downloadnews.execute();
			}
		}

		// Cargamos los ads
		LoadAd loadAd = new LoadAd();
		// Ads and terms load whether or not the device is online.
		loadAd.execute();

		// Cargamos los terms of use
		LoadTerms loadTerms = new LoadTerms();
		loadTerms.execute();

		// Menú lateral izquierdo
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		// Must be found before inflarMenuDrawer, which sets its adapter and listener.
		mDrawerList = (ListView) findViewById(R.id.drawer_list);

		// Inflo menú del menú lateral
		inflarMenuDrawer();

		// enable ActionBar app icon to behave as action to toggle nav drawer
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);

		// On close the page's title and colour come back; on open the bar shows the app name, icon
		// and main colour. Both rebuild the drawer menu so the bold entry matches mTitle.
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
				R.drawable.ic_drawer, R.string.drawer_open,
				R.string.drawer_close) {

			/** Called when a drawer has settled in a completely closed state. */
			public void onDrawerClosed(View view) {
				actionBar.setBackgroundDrawable(mBackgroundColor);
				actionBar.setTitle(mTitle);
				actionBar.setLogo(android.R.color.transparent);
				supportInvalidateOptionsMenu();
				inflarMenuDrawer();
			}

			/** Called when a drawer has settled in a completely open state. */
			@TargetApi(Build.VERSION_CODES.HONEYCOMB)
			@SuppressWarnings("deprecation")
			public void onDrawerOpened(View drawerView) {
				actionBar.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.main_color));
				actionBar.setTitle(getString(R.string.app_name));
				actionBar.setLogo(R.drawable.icon_white);
				supportInvalidateOptionsMenu();
				inflarMenuDrawer();
			}
		};

		// Set the drawer toggle as the DrawerListener
		mDrawerLayout.setDrawerListener(mDrawerToggle);

	}

	/**
	 * Rebuilds the drawer from the R.array.menus strings; the OpcionAdapter set last is the one
	 * the list keeps. Entries 0 to 5 switch pages, and 6 to 10 open the map, settings, about,
	 * email and terms.
	 */
	public void inflarMenuDrawer() {

		// Inflo menú del menú lateral
		ArrayAdapter<String> adapter_categorias = new ArrayAdapter<String>(
				this.getBaseContext(), R.layout.drawer_menu_list, this
						.getResources().getStringArray(R.array.menus));

		mDrawerList.setAdapter(adapter_categorias);

		ArrayList<Opcion> opcion = new ArrayList<Opcion>();
		for (int i = 0; i < this.getResources().getStringArray(R.array.menus).length; i++) {
			// An entry is bold when its text equals mTitle, so this matches only while the menu
			// strings are identical to the title_section strings.
			boolean bold = false;
			if (getResources().getStringArray(R.array.menus)[i]
					.equals(mTitle)) {
				bold = true;
			}
			opcion.add(new Opcion(getResources().getStringArray(
					R.array.menus)[i], bold));
		}
		mDrawerList.setAdapter(new OpcionAdapter(opcion));

		mDrawerList.setOnItemClickListener(new ListView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// The first six entries are the pages in tab order; the switch below handles the
				// rest.
				if (position < 6) {
					mViewPager.setCurrentItem(position);
				}

				switch (position) {

				case 6: // Mapa
					// Opens a map search for the stored farmacia text, URI-encoded; before the
					// first successful download the query is empty, and a missing map app only
					// logs in the catch.
					try {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri
								.parse("geo:0,0?q="
										+ Uri.encode(prefs.getString("farmacia", "")))));
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;

				case 7: // Ajustes
					Intent intent = new Intent(ctx, Settings.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					break;

				case 8: // Acerca de
					Dialog dialog = new Dialog(ctx);
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialog.setContentView(R.layout.about);
					dialog.show();
					break;

				case 9:
					email();
					break;
					
				case 10: // Términos de uso
					showTermsOfUse();
					break;
				}
				// Runs for every entry, whether it switched a page or started an action.
				mDrawerLayout.closeDrawer(mDrawerList);
			}

		});
	}

	/**
	 * Registers with GCM on each start, logging instead of failing when the device or manifest
	 * lacks support, then opens FirstRun while the firstrun flag is absent or true.
	 */
	public void onStart() {
		super.onStart();
		 try {
		 GCMRegistrar.checkDevice(this);
		 GCMRegistrar.checkManifest(this);
		 GCMRegistrar.register(this, SENDER_ID);
		 } catch (Exception e) {
		 Log.d("gcm", e.toString());
		 }

		if (prefs.getBoolean("firstrun", true))
			firstRun();

	}

	private void firstRun() {
		Intent intent = new Intent(ctx, FirstRun.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	/**
	 * After an item was opened from a link or extra, the lists are cleared in place and reloaded
	 * from page 0; DownloadNews then copies the cleared lists.
	 */
	@Override
	public void onResume() {

		super.onResume();

		if (prefs.getBoolean("nueva_noticia", false)) {

			prefs.edit().putBoolean("nueva_noticia", false).commit();

			novedadesList.clear();
			coriaList.clear();
			finCoria = false;
			sociedadList.clear();
			finSociedad = false;
			deportesList.clear();
			finDeportes = false;
			sanjuanList.clear();
			finSanjuan = false;
			culturaList.clear();
			finCultura = false;
			// Back to 0 so the full load asks for the first page of each category.
			cultura = sanjuan = deportes = sociedad = coria = 0;
			origen = 0;
			new DownloadNews().execute();
		}

		// A random ad is shown on each resume once LoadAd has items; with three ads, nextInt(3)
		// picks 0, 1 or 2.
		if (adsList != null && adsList.size() != 0) {
			int i = new Random().nextInt(adsList.size());
			inflateAd(i);
		}

		if (prefs.getBoolean("alerta", false)) {
			showAlert();
		}

	}

	/**
	 * Nulling pDialog lets DownloadNews.onPostExecute skip the dismiss once the activity has
	 * paused.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (pDialog != null) {
			pDialog.dismiss();
		}
		pDialog = null;
	}

	/**
	 * Downloads the ads JSON, an "ads" array of objects with "url" and "image", into adsList, then
	 * shows one at random.
	 */
	class LoadAd extends AsyncTask<String, String, String> {

		private static final String TAG_ADS = "ads";
		private static final String TAG_URL = "url";
		private static final String TAG_IMAGE = "image";

		// An array of all of our ads
		private JSONArray ad_entries;

		// ads URL
		private String url_ads = "https://www.diario-local.example/news/ads/main/advertisement_ios.json";

		/**
		 * Before starting background thread create the ads list
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Created on the UI thread before the background fill, so readers see an empty list
			// instead of the old ads until the task ends.
			adsList = new ArrayList<HashMap<String, String>>();
		}

		/**
		 * getting all ads from url
		 * */
		protected String doInBackground(String... args) {

			StringBuilder builder = new StringBuilder();
			HttpClient client = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(url_ads);
			// Asks caches along the way not to serve a stored copy, so changed ads appear on the
			// next load.
			httpGet.setHeader("Cache-Control", "no-cache");
			try {
				HttpResponse response = client.execute(httpGet);
				StatusLine statusLine = response.getStatusLine();
				int statusCode = statusLine.getStatusCode();
				// Any status other than 200 leaves builder empty; parsing below then fails and
				// adsList stays empty.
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
				// Releases the response body whether or not it was read.
				response.getEntity().consumeContent();
			} catch (Exception e) {
			} finally {
				// Cierra la conexión también si la lectura falla a medias
				client.getConnectionManager().shutdown();
			}

			// Parsing runs after the connection is shut down; an empty body throws here and is
			// only logged.
			try {
				JSONObject json = new JSONObject(builder.toString());

				// JSONArray is now the key/value pairs inside of our object
				ad_entries = json.getJSONArray(TAG_ADS);

				for (int i = 0; i < ad_entries.length(); i++) {
					JSONObject c = ad_entries.getJSONObject(i);

					// An entry missing url or image is skipped, and the others are kept.
					try {

						HashMap<String, String> map = new HashMap<String, String>();

						map.put(TAG_URL,
								new String(c.getString(TAG_URL).getBytes(
										"UTF-8"), "UTF-8"));
						map.put(TAG_IMAGE,
								new String(c.getString(TAG_IMAGE).getBytes(
										"UTF-8"), "UTF-8"));

						// adding HashList to ArrayList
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

		/**
		 * After completing background task
		 * **/
		@Override
		protected void onPostExecute(String file_url) {

			if (adsList != null && adsList.size() != 0) {
				int i = new Random().nextInt(adsList.size());
				inflateAd(i);
			}
		}
	}

	/**
	 * Fetches the terms page as HTML text into terms; it has no onPostExecute, so showTermsOfUse
	 * shows whatever terms holds when tapped.
	 */
	class LoadTerms extends AsyncTask<String, String, String> {

		// terms of use URL
		private String url_terms = "https://www.diario-local.example/news/termsOfUse.html";

		/**
		 * getting the terms of use from url
		 * */
		protected String doInBackground(String... args) {

			StringBuilder builder = new StringBuilder();
			HttpClient client = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(url_terms);
			httpGet.setHeader("Cache-Control", "no-cache");
			try {
				HttpResponse response = client.execute(httpGet);
				StatusLine statusLine = response.getStatusLine();
				int statusCode = statusLine.getStatusCode();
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
				response.getEntity().consumeContent();
			} catch (Exception e) {
			} finally {
				client.getConnectionManager().shutdown();
			}

			// Empty when the request failed or the status was not 200.
			terms = builder.toString();
			return null;
		}

	}

	/**
	 * Fetches one page of news and files each item under its category and, on full loads, on the
	 * front page. It runs a full load when origen is 0 and a one-category load-more when origen is
	 * 1 to 5, keeping each unfinished list's button tile last.
	 */
	class DownloadNews extends AsyncTask<String, String, String> {

		// Copias de las listas con los mismos nombres: doInBackground edita estas, no las que leen
		// las rejillas en el hilo principal, y onPostExecute las publica allí
		private ArrayList<HashMap<String, String>> novedadesList, coriaList, sociedadList,
				deportesList, sanjuanList, culturaList;

		/**
		 * Before starting background thread Show Progress Dialog
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The copies keep the current items and button tiles; a load-more appends to them, and
			// a full load after the resets starts from empty lists.
			novedadesList = new ArrayList<HashMap<String, String>>(MainActivity.novedadesList);
			coriaList = new ArrayList<HashMap<String, String>>(MainActivity.coriaList);
			sociedadList = new ArrayList<HashMap<String, String>>(MainActivity.sociedadList);
			deportesList = new ArrayList<HashMap<String, String>>(MainActivity.deportesList);
			sanjuanList = new ArrayList<HashMap<String, String>>(MainActivity.sanjuanList);
			culturaList = new ArrayList<HashMap<String, String>>(MainActivity.culturaList);

			// Only full loads show the progress dialog; a load-more shows the spinner in the
			// tapped tile instead.
			if (origen == 0 && !dialogVisible) {
				pDialog = new ProgressDialog(MainActivity.this);
				pDialog.setMessage(getString(R.string.downloading));
				pDialog.setIndeterminate(false);
				pDialog.setCancelable(true);
				pDialog.show();
			}

			// Read here on the UI thread, before the background step, so the page is known when
			// onPostExecute reinstalls the adapter.
			posicion = mViewPager.getCurrentItem();
		}

		/**
		 * getting All news from url
		 * */
		protected String doInBackground(String... args) {
			// actualizando parámetros para pedir más noticias al PHP
			try {
				// Building Parameters
				ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
				// A full load sends all five counters; after onCreate or the onResume reset, each
				// is 0.
				if (origen == 0) {
					params.add(new BasicNameValuePair("coria", Integer
							.toString(coria)));
					params.add(new BasicNameValuePair("sociedad", Integer
							.toString(sociedad)));
					params.add(new BasicNameValuePair("deportes", Integer
							.toString(deportes)));
					params.add(new BasicNameValuePair("sanjuan", Integer
							.toString(sanjuan)));
					params.add(new BasicNameValuePair("cultura", Integer
							.toString(cultura)));
				} else if (origen == 1) {
					// The next page is requested: the first "load more" on Coria sends coria=1,
					// after the full load sent coria=0. The counter advances once the server answers.
					params.add(new BasicNameValuePair("coria", Integer
							.toString(coria + 1)));
				} else if (origen == 2) {
					params.add(new BasicNameValuePair("sociedad", Integer
							.toString(sociedad + 1)));
				} else if (origen == 3) {
					params.add(new BasicNameValuePair("deportes", Integer
							.toString(deportes + 1)));
				} else if (origen == 4) {
					params.add(new BasicNameValuePair("sanjuan", Integer
							.toString(sanjuan + 1)));
				} else if (origen == 5) {
					params.add(new BasicNameValuePair("cultura", Integer
							.toString(cultura + 1)));
				}

				// getting JSON string from URL
				JSONObject json = jParser.makeHttpRequest(url_news, "POST",
						params);

				// Check your log cat for JSON reponse
				Log.d("All news: ", json.toString());

				// borro el botón de cargar más noticias de la lista,
				// cuando hayamos recibido las nuevas noticias,
				// añadiremos el botón en el último lugar 
				if (origen != 0) {
					if (finCoria != true)
						coriaList.remove(coriaList.size() - 1);
					if (finSociedad != true)
						sociedadList.remove(sociedadList.size() - 1);
					if (finDeportes != true)
						deportesList.remove(deportesList.size() - 1);
					if (finSanjuan != true)
						sanjuanList.remove(sanjuanList.size() - 1);
					if (finCultura != true)
						culturaList.remove(culturaList.size() - 1);
				}

				// Checking for SUCCESS TAG
				int success = json.getInt(TAG_SUCCESS);

				// Con respuesta, la página pedida cuenta como leída
				if (origen == 1)
					coria++;
				else if (origen == 2)
					sociedad++;
				else if (origen == 3)
					deportes++;
				else if (origen == 4)
					sanjuan++;
				else if (origen == 5)
					cultura++;

				// Only success 1 stores farmacia and reads the news array; any other value adds no
				// items.
				if (success == 1) {
					// news found
					// Getting Array of news
					prefs.edit()
							.putString("farmacia",
									new String(json.getString(TAG_FARMACIA)
											.getBytes("UTF-8"), "UTF-8"))
							.commit();
					noticias = json.getJSONArray(TAG_NEWS);

					// looping through All news
					for (int i = 0; i < noticias.length(); i++) {
						JSONObject c = noticias.getJSONObject(i);

						// Storing each json item in variable
						String id = "";
						String titular = "";
						String texto = "";
						String categoria = "";
						String fuente = "";
						String fecha = "";
						String pie = "";

						// A missing fuente, fecha or pie stops the reads after it, leaving those
						// fields empty while the item is still filed; a missing categoria stays
						// empty, so the item matches no list.
						try {

							// Un campo que falta antes de la categoría queda vacío y no deja la
							// noticia sin categoría
							id = new String(c.optString(TAG_ID).getBytes(
									"UTF-8"), "UTF-8");

							titular = new String(c.optString(TAG_TITULAR)
									.getBytes("UTF-8"), "UTF-8");
							texto = new String(c.optString(TAG_TEXTO).getBytes(
									"UTF-8"), "UTF-8");
							categoria = new String(c.getString(TAG_CATEGORIA)
									.getBytes("UTF-8"), "UTF-8");
							fuente = new String(c.getString(TAG_FUENTE)
									.getBytes("UTF-8"), "UTF-8");
							fecha = new String(c.getString(TAG_FECHA).getBytes(
									"UTF-8"), "UTF-8");
							pie = new String(c.getString(TAG_PIE).getBytes(
									"UTF-8"), "UTF-8");

						} catch (Exception e) {

						}

						// creating new HashMap
						HashMap<String, String> map = new HashMap<String, String>();

						// creating new HashMap
						HashMap<String, String> mapPortada = new HashMap<String, String>();

						// Newlines become <br> so paragraph breaks survive Html.fromHtml, which
						// treats raw newlines as spaces.
						texto = texto.replace("\n", "<br>");

						// adding each child node to HashMap key => value
						map.put(TAG_ID, id);
						// fromHtml turns tags and entities into plain text before the value is
						// stored.
						map.put(TAG_TITULAR, Html.fromHtml(titular).toString());
						map.put(TAG_TEXTO, Html.fromHtml(texto).toString());
						map.put(TAG_CATEGORIA, categoria);
						map.put(TAG_FUENTE, fuente);
						map.put(TAG_FECHA, fecha);
						map.put(TAG_PIE, Html.fromHtml(pie).toString());
						map.put(TAG_PORTADA, "no");

						// La añado como noticia
						mapPortada.put(TAG_ID, id);
						mapPortada.put(TAG_TITULAR, Html.fromHtml(titular)
								.toString());
						mapPortada.put(TAG_TEXTO, Html.fromHtml(texto)
								.toString());
						mapPortada.put(TAG_CATEGORIA, categoria);
						mapPortada.put(TAG_FUENTE, fuente);
						mapPortada.put(TAG_FECHA, fecha);
						mapPortada.put(TAG_PIE, Html.fromHtml(pie).toString());
						mapPortada.put(TAG_PORTADA, "si");

						// adding HashList to ArrayList
						if (categoria.equals("Coria")) {
							coriaList.add(map);

							// Only full loads fill the front page, and only with items whose date
							// passes checkPortada, so load-more pages never reach it.
							if (origen == 0) {
								if (checkPortada(fecha))
									novedadesList.add(mapPortada);
							}

						} else if (categoria.equals("Sociedad")) {
							sociedadList.add(map);

							if (origen == 0) {
								if (checkPortada(fecha))
									novedadesList.add(mapPortada);
							}

						} else if (categoria.equals("Deportes")) {
							deportesList.add(map);

							if (origen == 0) {
								if (checkPortada(fecha))
									novedadesList.add(mapPortada);
							}

						} else if (categoria.equals("San Juan")) {
							sanjuanList.add(map);

							if (origen == 0) {
								if (checkPortada(fecha))
									novedadesList.add(mapPortada);
							}

						} else if (categoria.equals("Cultura")) {
							culturaList.add(map);

							if (origen == 0) {
								if (checkPortada(fecha))
									novedadesList.add(mapPortada);
							}
						}

					}
				}

				// Añado a todas las listas la opción de cargar más noticias
				HashMap<String, String> map = new HashMap<String, String>();

				// adding each child node to HashMap key => value
				map.put(TAG_ID, "moreNewsButton");
				map.put(TAG_TITULAR, "moreNewsButton");
				map.put(TAG_TEXTO, "moreNewsButton");
				map.put(TAG_CATEGORIA, "moreNewsButton");
				map.put(TAG_FUENTE, "moreNewsButton");
				map.put(TAG_FECHA, "moreNewsButton");
				map.put(TAG_PIE, "moreNewsButton");

				// que saldrá al final de todos los fragment
				// menos del primero, de noticias de portada
				// Coria
				if (finCoria != true) {
					coriaList.add(map);
				}
				// Sociedad
				if (finSociedad != true) {
					sociedadList.add(map);
				}
				// Deportes
				if (finDeportes != true) {
					deportesList.add(map);
				}
				// San Juan
				if (finSanjuan != true) {
					sanjuanList.add(map);
				}
				// Cultura
				if (finCultura != true) {
					culturaList.add(map);
				}

				// Si no llegaron más noticias, se quita el botón de la categoría
				if (success == 0) {
					if (origen == 1) {
						coriaList.remove(coriaList.size() - 1);
						finCoria = true;
					}
					if (origen == 2) {
						sociedadList.remove(sociedadList.size() - 1);
						finSociedad = true;
					}
					if (origen == 3) {
						deportesList.remove(deportesList.size() - 1);
						finDeportes = true;
					}
					if (origen == 4) {
						sanjuanList.remove(sanjuanList.size() - 1);
						finSanjuan = true;
					}
					if (origen == 5) {
						culturaList.remove(culturaList.size() - 1);
						finCultura = true;
					}
				}

				// ordenar la lista de noticias de portada
				// por orden de fecha (comparando Date)
				Collections.sort(novedadesList,
						new Comparator<HashMap<String, String>>() {

							@SuppressLint("SimpleDateFormat")
							public int compare(HashMap<String, String> lhs,
									HashMap<String, String> rhs) {
								SimpleDateFormat sdf = new SimpleDateFormat(
										"dd/MM/yyyy HH:mm");
								Date fecha1 = sdf.parse(lhs.get("fecha"),
										new ParsePosition(0));
								Date fecha2 = sdf.parse(rhs.get("fecha"),
										new ParsePosition(0));

								// The comparison is reversed, so 12/03/2014 10:00 sorts before
								// 11/03/2014 18:00.
								return fecha2.compareTo(fecha1);
							}
						});

			} catch (Exception e) {
				Log.d("error", "error");
				e.printStackTrace();
			}

			return null;
		}

		/**
		 * After completing background task Dismiss the progress dialog
		 * **/
		protected void onPostExecute(String file_url) {
			// dismiss the dialog once done
			runOnUiThread(new Runnable() {
				public void run() {

					// Full loads only; pDialog may be null if the activity paused meanwhile or the
					// dialog was skipped.
					if (origen == 0 && pDialog != null) {
						pDialog.dismiss();
					}

					MainActivity.novedadesList = novedadesList;
					MainActivity.coriaList = coriaList;
					MainActivity.sociedadList = sociedadList;
					MainActivity.deportesList = deportesList;
					MainActivity.sanjuanList = sanjuanList;
					MainActivity.culturaList = culturaList;

					// set view to ViewPager and set listener
					mViewPager.setAdapter(mSectionsPagerAdapter);

					// setAdapter returns the pager to its first page, so a load-more goes back to
					// the page saved in onPreExecute, while a full load stays on the first page.
					if (origen != 0)
						mViewPager.setCurrentItem(posicion);

					// volver a dejar activado el onclick del botón
					clickable = true;
				}
			});

		}

	}

	/**
	 * Loads one item by id and opens it in News. The reply carries the category as a number from 1
	 * to 5, which is mapped here to the names the grids use.
	 */
	class DownloadNewsFromUrl extends AsyncTask<String, String, String> {

		/**
		 * Before starting background thread Show Progress Dialog
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Shown for every single-item load, whatever dialogVisible holds.
			pDialogUrl = new ProgressDialog(MainActivity.this);
			pDialogUrl.setMessage(getString(R.string.downloading));
			pDialogUrl.setIndeterminate(false);
			pDialogUrl.setCancelable(true);
			pDialogUrl.show();

		}

		/**
		 * getting a news item from url
		 * */
		protected String doInBackground(String... args) {

			try {
				// Building Parameters
				ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

				// idFromUrl is read here on the background thread; onCreate sets it before
				// execute.
				params.add(new BasicNameValuePair("id", idFromUrl));

				// getting JSON string from URL
				JSONObject json = jParser.makeHttpRequest(url_news_from_url,
						"POST", params);

				// Check your log cat for JSON reponse
				Log.d("News from url: ", json.toString());

				// Checking for SUCCESS TAG
				int success = json.getInt(TAG_SUCCESS);

				if (success == 1) {

					// news found
					// Getting Array of news
					noticiasUrl = json.getJSONArray(TAG_NEWS);

					// Storing each json item in variable
					String id = "";
					String titular = "";
					String texto = "";
					String categoria = "";
					String fuente = "";
					String fecha = "";
					String pie = "";

					// looping through All news
					for (int i = 0; i < noticiasUrl.length(); i++) {
						JSONObject c = noticiasUrl.getJSONObject(i);

						// optString yields an empty string for a missing field; a missing
						// categoria throws and leaves the values read so far in place.
						try {

							// Como en DownloadNews, un campo que falta queda vacío
							id = new String(c.optString(TAG_ID).getBytes(
									"UTF-8"), "UTF-8");

							titular = new String(c.optString(TAG_TITULAR)
									.getBytes("UTF-8"), "UTF-8");
							texto = new String(c.optString(TAG_TEXTO).getBytes(
									"UTF-8"), "UTF-8");
							fuente = new String(c.optString(TAG_FUENTE)
									.getBytes("UTF-8"), "UTF-8");
							fecha = new String(c.optString(TAG_FECHA).getBytes(
									"UTF-8"), "UTF-8");
							pie = new String(c.optString(TAG_PIE).getBytes(
									"UTF-8"), "UTF-8");
							categoria = new String(c.getString(TAG_CATEGORIA)
									.getBytes("UTF-8"), "UTF-8");

							// Codes 1 to 5 become names, so "3" becomes "Deportes"; any other
							// number stays as its digit string, and a non-numeric value ends in
							// the catch unchanged.
							switch (Integer.parseInt(categoria)) {
							case 1:
								categoria = "Coria";
								break;
							case 2:
								categoria = "Sociedad";
								break;
							case 3:
								categoria = "Deportes";
								break;
							case 4:
								categoria = "San Juan";
								break;
							case 5:
								categoria = "Cultura";
								break;
							}

						} catch (Exception e) {

						}
					}

					// Lanzo el activity de la noticia
					try {
						// News opens as soon as the reply is parsed, before onPostExecute
						// dismisses the dialog.
						Intent intent = new Intent(ctx, News.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra(TAG_ID, id);
						intent.putExtra(TAG_TITULAR, titular);
						intent.putExtra(TAG_TEXTO, texto);
						intent.putExtra(TAG_CATEGORIA, categoria);
						intent.putExtra(TAG_FUENTE, fuente);
						intent.putExtra(TAG_FECHA, fecha);
						intent.putExtra(TAG_PIE, pie);

						startActivity(intent);
					} catch (Exception e) {

					}

				}

			} catch (Exception e) {
				Log.d("error", "error");
				e.printStackTrace();
			}

			return null;
		}

		/**
		 * After completing background task Dismiss the progress dialog
		 * **/
		protected void onPostExecute(String file_url) {
			// dismiss the dialog once done
			runOnUiThread(new Runnable() {
				public void run() {

					if (pDialogUrl != null) {
						pDialogUrl.dismiss();
					}

				}
			});

		}

	}

	/**
	 * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
	 * one of the sections/tabs/pages.
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter {

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		/**
		 * Creates a fresh fragment for the requested position; getCount limits positions to 0
		 * through 5.
		 */
		@Override
		public android.support.v4.app.Fragment getItem(int position) {

			if (position == 0) {
				fragment = new Novedades();
			}

			if (position == 1) {
				fragment = new Coria();
			}

			if (position == 2) {
				fragment = new Sociedad();
			}

			if (position == 3) {
				fragment = new Deportes();
			}

			if (position == 4) {
				fragment = new SanJuan();
			}

			if (position == 5) {
				fragment = new Cultura();
			}
			return fragment;
		}

		@Override
		public int getCount() {
			// Show 6 total pages.
			return 6;
		}

		/**
		 * Titles follow the same order as the tabs and onPageSelected; any other position gets
		 * null.
		 */
		@Override
		public CharSequence getPageTitle(int position) {
			switch (position) {
			case 0:
				return getString(R.string.title_section1);
			case 1:
				return getString(R.string.title_section2);
			case 2:
				return getString(R.string.title_section3);
			case 3:
				return getString(R.string.title_section4);
			case 4:
				return getString(R.string.title_section5);
			case 5:
				return getString(R.string.title_section6);
			}
			return null;
		}
	}

	@SuppressLint("InlinedApi")
	public boolean onCreateOptionsMenu(Menu menu) {

		// Inflate the menu; this adds items to the action bar if it is
		// present.
		getMenuInflater().inflate(R.menu.main, menu);

		return true;
	}

	/**
	 * The drawer toggle gets the home button first; only if it declines does home close the
	 * activity.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Handle drawer action
		if (mDrawerToggle.onOptionsItemSelected(item))
			return true;

		// Handle item selection
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;

		default:

		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		mDrawerToggle.syncState();
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Back closes the activity on key release, and the hardware menu key opens or closes the
	 * drawer instead of a menu.
	 */
	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (keyCode) {

		case KeyEvent.KEYCODE_BACK:
			finish();
			return true;
		case KeyEvent.KEYCODE_MENU:
			if (mDrawerLayout.isDrawerOpen(mDrawerList)) {
				mDrawerLayout.closeDrawers();
			} else {
				mDrawerLayout.openDrawer(mDrawerList);
			}
			return true;
		}

		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Update prompt whose title and message come from prefs, falling back to string resources.
	 * Refresh opens the Play Store app, or the store web page when no app handles market links.
	 * onCreate calls this before starting DownloadNews, so the true dialogVisible set here makes
	 * that first load skip its progress dialog.
	 */
	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	private void newVersion() {

		alert = new AlertDialog.Builder(this);
		alert.setTitle(prefs.getString("newVersionTitle",
				getString(R.string.new_version_title)));
		alert.setMessage(prefs.getString("newVersionMsg",
				getString(R.string.new_version_msg)));
		alert.setNegativeButton(R.string.later,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialogVisible = false;
					}
				});
		alert.setPositiveButton(R.string.refresh,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String appPackageName = getPackageName();

						try {
							startActivity(new Intent(
									Intent.ACTION_VIEW,
									Uri.parse("market://details?id="
											+ appPackageName)));
						} catch (ActivityNotFoundException anfe) {
							startActivity(new Intent(
									Intent.ACTION_VIEW,
									Uri.parse("http://play.google.com/store/apps/details?id="
											+ appPackageName)));
						}

						dialogVisible = false;
					}
				});

		alert.create();
		// show() returns the dialog; its message view exists only once the dialog is shown, and is
		// then centred.
		AlertDialog dialog = alert.show();
		((TextView) dialog.findViewById(android.R.id.message))
				.setGravity(Gravity.CENTER);
		dialog.show();
		dialogVisible = true;

	}

	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	private void showAlert() {

		// The flag is cleared before showing, so a stored alert seen in onCreate is not shown
		// again by the onResume that follows.
		prefs.edit().putBoolean("alerta", false).commit();

		alert = new AlertDialog.Builder(this);
		// Title and message are empty when their keys are missing.
		alert.setTitle(prefs.getString("alertTitle", ""));
		alert.setMessage(prefs.getString("alertMsg", ""));
		alert.setPositiveButton(R.string.accept,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialogVisible = false;
					}
				});

		alert.create();
		AlertDialog dialog = alert.show();
		((TextView) dialog.findViewById(android.R.id.message))
				.setGravity(Gravity.CENTER);
		dialog.show();
		dialogVisible = true;

	}

	/**
	 * Opens a chooser for a send intent to a fixed address with a fixed footer text; no subject is
	 * set, and errors are only logged.
	 */
	private void email() {

		try {
			Intent gmail = new Intent(Intent.ACTION_SEND);
			gmail.setType("plain/text");
			gmail.putExtra(Intent.EXTRA_EMAIL,
					new String[] { "noticias@diario-local.example" });
			gmail.putExtra(Intent.EXTRA_TEXT,
					"\n\n\n\nNoticia enviada desde la aplicación Diario Local.");

			startActivity(Intent.createChooser(gmail, ""));

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Called by a category fragment after it sets origen; starts a DownloadNews only when online,
	 * otherwise isOnline shows its toast.
	 */
	public void loadMoreNews() {
		Log.d("noticias", "loadMoreNews");
		if (isOnline() == true) {

			new DownloadNews().execute();

		}
	}

	// Comprueba si hay conexión; si no, avisa al usuario
	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	private boolean isOnline() {
		// Returns true for a connected or connecting network; otherwise shows the no-connection
		// toast as a side effect and returns false.
		ConnectivityManager cm = (ConnectivityManager) this
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		Toast toast = Toast
				.makeText(getApplicationContext(), this
						.getResources().getString(R.string.no_connection),
						Toast.LENGTH_LONG);
		toast.show();
		return false;
	}

	// Comprobar si la noticia se puede mostrar en la portada
	@SuppressLint({ "NewApi", "SimpleDateFormat" })
	public static boolean checkPortada(String date) {

		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy");
		Calendar cal = Calendar.getInstance();

		// Se restan 10 días a la fecha actual
		cal.add(Calendar.DAY_OF_MONTH, -10);

		Date fecha1 = sdf.parse(date, new ParsePosition(0));
		Date fecha2 = cal.getTime();

		if (fecha1.before(fecha2))
			return false;
		else
			return true;
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {

	}

	/**
	 * Keeps the pager on the tapped tab's page.
	 */
	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
		mViewPager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {

	}

	/**
	 * Shows ad index as a single image in the ad container, replacing any previous one; tapping it
	 * opens that ad's url in a browser.
	 */
	private void inflateAd(final int index) {

		LinearLayout layout = (LinearLayout) findViewById(R.id.ad);
		layout.removeAllViews();

		// Create the ImageView
		ImageView imageView = new ImageView(this);

		// Create the ImageLoader object
		ImageLoader imageLoader = new ImageLoader(this);

		// Add the ImageView to the Layout
		layout.addView(imageView);

		// Download the image
		imageLoader.DisplayImage(adsList.get(index).get("image"), imageView,
				"lista");

		// Set the OnClickListener
		imageView.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Open the URL by creating an intent and firing it
				Intent browserIntent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(adsList.get(index).get("url")));
				startActivity(browserIntent);
			}
		});

	}

	// Muestra los Terminos de uso
	private void showTermsOfUse() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.terms_of_use);
		builder.setMessage(Html.fromHtml(terms)).setNeutralButton(
				R.string.accept, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});

		AlertDialog dialog = builder.create();
		dialog.show();
	}
}
