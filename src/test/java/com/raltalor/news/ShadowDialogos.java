package com.raltalor.news;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * showDialog como en Android: ShadowActivity llama a onPrepareDialog antes de crear la vista del
 * diálogo y no lo vuelve a llamar al reabrirlo; Activity crea la vista y lo llama cada vez.
 */
@Implements(Activity.class)
public class ShadowDialogos extends ShadowActivity {

	@Implementation
	@Override
	protected boolean showDialog(int id, Bundle args) {
		// @Direct runs Activity's own showDialog, bypassing ShadowActivity's version that this
		// class overrides.
		return reflector(ActivityDirecta.class, realActivity).showDialog(id, args);
	}

	@ForType(Activity.class)
	interface ActivityDirecta {
		@Direct
		boolean showDialog(int id, Bundle args);
	}
}
