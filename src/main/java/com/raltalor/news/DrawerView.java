/*
 * Builds one row of the navigation drawer by inflating drawer_menu_list into itself and keeping
 * its text, divider and icon views. setDrawer fills them from an Opcion, making the text bold when
 * the option is flagged. Five fixed option titles get a visible divider, a matching icon, smaller
 * text and tighter padding, while any other title gets a white background.
 */
package com.raltalor.news;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class DrawerView extends LinearLayout {

	public DrawerView(Context context) {

		super(context);
		ctx = context;
		// The layout is attached to this LinearLayout, so the findViewById calls below search
		// inside it; they must run after this line.
		inflate(context, R.layout.drawer_menu_list, this);
		optionTxt = (TextView) findViewById(R.id.text);
		divider = (LinearLayout) findViewById(R.id.divider);
		icon = (ImageView) findViewById(R.id.icon);
	}

	/**
	 * Asigna el texto de la opción al elemento del menú y, para las opciones
	 * fijas, muestra el separador y su icono.
	 */
	public void setDrawer(Opcion opcion) {
		optionTxt.setText(opcion.getTexto());
		// getBold returns a Boolean, so unboxing throws NullPointerException if the Opcion was
		// built with null.
		if (opcion.getBold()) {
			// Habilita el negrita
			optionTxt.setTypeface(null, Typeface.BOLD);
		}

		// Titles are matched by exact string, so a title that differs in case or accent falls to
		// the white-background branch.
		if (opcion.getTexto().equals("Ajustes")
				|| opcion.getTexto().equals("Acerca de")
				|| opcion.getTexto().equals("Env\u00eda tu noticia")
				|| opcion.getTexto().equals("T\u00e9rminos de uso")
				|| opcion.getTexto().equals("Farmacia de guardia")) {

			divider.setVisibility(View.VISIBLE);
			icon.setVisibility(View.VISIBLE);
			// setPadding takes raw pixels: 2 px above and below.
			optionTxt.setPadding(0, 2, 0, 2);
			// With one argument, the size is in scaled pixels (sp).
			optionTxt.setTextSize(15);
			if (opcion.getTexto().equals("Farmacia de guardia"))
				icon.setImageResource(R.drawable.farmacia);
			else if (opcion.getTexto().equals("Ajustes"))
				icon.setImageResource(R.drawable.ic_action_settings);
			else if (opcion.getTexto().equals("Acerca de"))
				icon.setImageResource(R.drawable.ic_action_about);
			else if (opcion.getTexto().equals("Env\u00eda tu noticia"))
				icon.setImageResource(R.drawable.ic_action_email);
			else if (opcion.getTexto().equals("T\u00e9rminos de uso"))
				icon.setImageResource(R.drawable.ic_action_help);

		} else {
			optionTxt.setBackgroundColor(Color.WHITE);
		}
	}

	private Context ctx;
	private TextView optionTxt;
	private LinearLayout divider;
	private ImageView icon;
}
