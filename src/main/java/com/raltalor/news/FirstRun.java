/*
 * Shows a welcome screen without the action bar; its button stores firstrun=false in the app's
 * private preferences and closes the screen.
 */
package com.raltalor.news;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.View;

public class FirstRun extends ActionBarActivity {

	/**
	 * Static so that button() can reach the instance that onCreate sets; onCreate must run first.
	 */
	private static SharedPreferences prefs = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.firstrun);

		// Ocultamos ActionBar
		ActionBar actionBar = getSupportActionBar();
		actionBar.hide();

		// Cargamos variables de configuración
		prefs = getSharedPreferences("com.raltalor.news", Context.MODE_PRIVATE);
	}

	public void button(View view) {
		// commit writes synchronously before finish closes the activity.
		prefs.edit().putBoolean("firstrun", false).commit();
		finish();
	}
}
