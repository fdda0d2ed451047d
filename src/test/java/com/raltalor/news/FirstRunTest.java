/*
 * Checks that exactly one activity, MainActivity, answers the launcher intent. It then checks that
 * a fresh start opens FirstRun, and that pressing its first focusable view stores firstrun as
 * false and finishes that screen.
 */
package com.raltalor.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.Button;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Arranque desde el lanzador y pantalla de primera ejecución. */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

	@Before
	public void preparar() {
		// Installs the paused executor, so background tasks from MainActivity cannot leak into
		// later tests.
		Esperar.preparar();
	}

	@Test
	public void primerArranqueMuestraFirstRunYSuBotonLaCierra() {
		Context app = RuntimeEnvironment.getApplication();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(app.getPackageName());
		// Asks the package manager which activities answer MAIN plus LAUNCHER for this package.
		// The next lines require exactly one, and it must be MainActivity.
		List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launcher, 0);
		assertEquals(1, found.size());
		assertEquals(MainActivity.class.getName(), found.get(0).activityInfo.name);

		MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
		Intent next = shadowOf(main).getNextStartedActivity();
		// MainActivity may start other activities first, so intents are drained until one targets
		// FirstRun or the queue runs out, which leaves next as null.
		while (next != null && !FirstRun.class.getName().equals(next.getComponent().getClassName()))
			next = shadowOf(main).getNextStartedActivity();
		assertTrue("FirstRun no se abrió", next != null);

		FirstRun firstRun = Robolectric.buildActivity(FirstRun.class, next).setup().get();
		// Takes the first focusable view under the content root as the button. The cast fails if
		// that view is not a Button.
		Button boton = (Button) ((android.view.ViewGroup) firstRun.findViewById(android.R.id.content))
				.getFocusables(android.view.View.FOCUS_DOWN).get(0);
		boton.performClick();

		// The default is true, so this only passes when the click actually wrote firstrun as
		// false.
		assertFalse(app.getSharedPreferences("com.raltalor.news", Context.MODE_PRIVATE)
				.getBoolean("firstrun", true));
		assertTrue(firstRun.isFinishing());
	}
}
