/*
 * Runs a settings screen with five switches and a nickname. Each switch writes its state straight
 * to shared preferences under its own boolean key. The nickname is changed through a managed
 * dialog: its positive button checks the text, and if it passes, SendNick posts the user token and
 * the nick. SendNick stores the nick the server returns and reports the result on the screen held
 * in the static ctx and nickTextView fields. prefs is static as well, so SendNick's worker thread
 * reads the token and writes the nick through the same object.
 */
package com.raltalor.news;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class Settings extends ActionBarActivity {
	private static final String TAG = "DialogActivity";
	private static final int TEXT_ID = 0;
	/**
	 * This is the dialog id passed to showDialog. onCreateDialog builds the dialog only on its
	 * first show, and onPrepareDialog runs before every show.
	 */
	private static final int DLG_NICK = 0;
	
	private static SharedPreferences prefs = null;
	private AlertDialog.Builder alert;
	/**
	 * Estáticos, como prefs: un SendNick que sobrevive a la pantalla (al girarla) responde en la que
	 * onCreate asignó por última vez.
	 */
	private static Context ctx;
	private static TextView nickTextView;
	private ProgressDialog pDialog;
	private CompoundButton switch_coria, switch_sociedad, switch_deportes, switch_sanjuan, switch_cultura;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		prefs = getSharedPreferences("com.raltalor.news", Context.MODE_PRIVATE);
		ctx = this;
        nickTextView = (TextView) findViewById(R.id.nick);
        // When no nick has been stored, the label shows an empty string.
        nickTextView.setText(prefs.getString("nick", ""));
        
		switch_coria = (CompoundButton) findViewById(R.id.switch_coria);
		switch_sociedad = (CompoundButton) findViewById(R.id.switch_sociedad);
		switch_deportes = (CompoundButton) findViewById(R.id.switch_deportes);
		switch_sanjuan = (CompoundButton) findViewById(R.id.switch_sanjuan);
		switch_cultura = (CompoundButton) findViewById(R.id.switch_cultura);
		
		// Each missing key defaults to true, so on a first run all five switches are turned on. A
		// stored false only skips setChecked, so that switch keeps whatever state it already has.
		if (prefs.getBoolean("coria", true) == true)
			switch_coria.setChecked(true);
		if (prefs.getBoolean("sociedad", true) == true)
			switch_sociedad.setChecked(true);
		if (prefs.getBoolean("deportes", true) == true)
			switch_deportes.setChecked(true);
		if (prefs.getBoolean("sanjuan", true) == true)
			switch_sanjuan.setChecked(true);
		if (prefs.getBoolean("cultura", true) == true)
			switch_cultura.setChecked(true);
		
		// The listeners are attached after the initial setChecked calls, so loading the stored
		// values does not write them back. Each listener commits its switch's new state
		// synchronously under a fixed key, and the five differ only in that key.
		switch_coria.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked)
					prefs.edit().putBoolean("coria", true).commit();
				else
					prefs.edit().putBoolean("coria", false).commit();
			}
		});
		switch_sociedad.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked)
					prefs.edit().putBoolean("sociedad", true).commit();
				else
					prefs.edit().putBoolean("sociedad", false).commit();
			}
		});
		switch_deportes.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked)
					prefs.edit().putBoolean("deportes", true).commit();
				else
					prefs.edit().putBoolean("deportes", false).commit();
			}
		});
		switch_sanjuan.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked)
					prefs.edit().putBoolean("sanjuan", true).commit();
				else
					prefs.edit().putBoolean("sanjuan", false).commit();
			}
		});
		switch_cultura.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked)
					prefs.edit().putBoolean("cultura", true).commit();
				else
					prefs.edit().putBoolean("cultura", false).commit();
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// El diálogo de progreso se cierra con su pantalla; la respuesta sale en la pantalla actual
		if (pDialog != null)
			pDialog.dismiss();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
	        case android.R.id.home:
	        	// When back icon is pressed
	            finish();
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
		}
    }
	
	@SuppressWarnings("deprecation")
	public void changeNick (View v) {
		showDialog(DLG_NICK);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id) {
			// Only DLG_NICK builds a dialog. Any other id returns null.
			case DLG_NICK:
				dialog = createNickDialog();
				break;
		}
		return dialog;		
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch(id) {
			case DLG_NICK:
				// The EditText is found by the id set in createNickDialog. This works only
				// while TEXT_ID matches the id given to the input there.
				EditText text = (EditText) dialog.findViewById(TEXT_ID);
				// This clears the text left from the last attempt, including when a validation
				// alert reopens the dialog.
				text.setText("");				
				break;
		}
	}
	
	/**
	 * The positive button checks the entered text in two steps and sends it only when both pass.
	 * Each failure shows an alert whose accept button reopens this dialog, which onPrepareDialog
	 * then empties again. The negative button does nothing beyond closing the dialog.
	 */
	private Dialog createNickDialog() {
		final EditText input;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.nick_title));
		builder.setMessage(getResources().getString(R.string.nick_new));
		
		input = new EditText(this);
		input.setId(TEXT_ID);
		builder.setView(input);		
		
		builder.setPositiveButton("Modificar", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				// Only non-whitespace characters count toward the length. For example, "ab c"
				// becomes "abc" with 3 characters and is rejected, while "abcd" has 4 and passes.
				if (input.getText().toString().replaceAll("\\s", "").length() < 4) {
					alert = new AlertDialog.Builder(ctx);
					alert.setTitle(getString(R.string.nick_short_title));
					alert.setMessage(getString(R.string.nick_short));
					alert.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							showDialog(DLG_NICK);
						}
					});
					alert.create().show();
				} else if (!checkAlphanumeric(input.getText().toString())) {
					alert = new AlertDialog.Builder(ctx);
					alert.setTitle(getString(R.string.nick_alphanumeric_title));
					alert.setMessage(getString(R.string.nick_alphanumeric));
					alert.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							showDialog(DLG_NICK);
						}
					});
					alert.create().show();
				} else {					
					// The nick goes out exactly as typed. The three arguments are the URL, the
					// stored user token (empty if none) and the nick, in the order doInBackground
					// reads them.
					String nick = input.getText().toString();
					new SendNick().execute("https://www.newsapp.example/news/nick.php", prefs.getString("user_token", ""), nick);
				}
			}
		});
		
		builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton){
			
			}
		});
		return builder.create();
	}
	
	/**
	 * The loop returns false at the first character that Character.isLetterOrDigit rejects. That
	 * method accepts letters of any script, so "Añón1" passes. An empty string returns true, but
	 * the length rule stops it earlier.
	 */
	private boolean checkAlphanumeric(String nick) {       
       for (int i = 0; i < nick.length(); i++) {
           if (!Character.isLetterOrDigit(nick.charAt(i)))
               return false;
       }
       return true;
	}
	
	class SendNick extends AsyncTask<String, String, String> {
		/**
		 * doInBackground fills this from the server's reply, and onPostExecute reads it for the
		 * label and the message.
		 */
		String nick = "";
		
		private static final String TAG_SUCCESS = "success";
		private static final String TAG_NICK = "nick";
		private static final String TAG_USER = "user";
		private static final String TAG_FLAG = "flag";
		
		JSONParser jParser = new JSONParser();
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The Settings instance that starts the task owns this progress dialog, and its
			// onDestroy dismisses the dialog if that screen goes away first.
			pDialog = new ProgressDialog(Settings.this);
			pDialog.setMessage(getString(R.string.sending_nick));
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(true);
			pDialog.show();
		}
		
		@Override
		protected String doInBackground(String... args) {
			try {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair(TAG_USER, args[1]));
				params.add(new BasicNameValuePair(TAG_NICK, args[2]));
				// The flag always carries the fixed value "custom".
				params.add(new BasicNameValuePair(TAG_FLAG, "custom"));
				
				JSONObject json = jParser.makeHttpRequest(args[0], "POST", params);
				
				int success = json.getInt(TAG_SUCCESS);
				if (success == 1 ) {
					nick = json.getString(TAG_NICK);
					// The nick the server returns is stored, not the typed one. It is committed
					// here on the worker thread, so the next onCreate shows it even if no screen
					// is left to update.
					prefs.edit().putString("nick", nick).commit();
				} else
					return "fail";
				
			} catch (Exception e) {
				e.printStackTrace();
				return "fail";
			}
			return "success";
		}
		
		@Override
    	protected void onPostExecute(final String result) {
    		// onPostExecute already runs on the main thread, so runOnUiThread runs this Runnable
    		// at once.
    		runOnUiThread(new Runnable() {
    			@Override
    			public void run() {
    				if (pDialog != null)
    					pDialog.dismiss();
    				// Cerrada con atrás durante el envío: no queda pantalla donde responder
    				if (((Activity) ctx).isFinishing())
    					return;
    				
    				// Both outcomes show an alert whose accept button only closes it, and only a
    				// success updates the nick label.
    				if (result.equals("fail")) {
    					alert = new AlertDialog.Builder(ctx);
						alert.setTitle(getString(R.string.nick_title));
						alert.setMessage(getString(R.string.nick_fail));
						alert.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {}
						});
						alert.create().show();
    				} else {
    					nickTextView.setText(nick);
    					alert = new AlertDialog.Builder(ctx);
						alert.setTitle(getString(R.string.nick_title));
						// The message ends with the nick from the server. For example, a reply
						// nick "Pepe1" shows the nick_change text followed by " Pepe1".
						alert.setMessage(getString(R.string.nick_change) + " " + nick);
						alert.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {}
						});
						alert.create().show();
    				}
    			}
    		});
		}
	}
}
