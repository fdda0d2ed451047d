package com.raltalor.news;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Las AsyncTask de la app corren en un ejecutor que solo avanza aquí, así ninguna descarga de una
 * prueba sigue viva en la siguiente.
 */
final class Esperar {

	private static PausedExecutorService fondo;

	private Esperar() {
	}

	/** Para el @Before de cada prueba. */
	static void preparar() {
		fondo = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(fondo);
	}

	/** Alterna hilo principal y tareas de fondo hasta que se cumple la condición. */
	static boolean hasta(Callable<Boolean> condicion, long milisegundos) throws Exception {
		long fin = System.currentTimeMillis() + milisegundos;
		while (true) {
			// The main looper idles first, so results posted by finished tasks arrive before the
			// condition is checked.
			shadowOf(Looper.getMainLooper()).idle();
			if (condicion.call())
				return true;
			if (System.currentTimeMillis() > fin)
				return false;
			// Sleeps only when no background task ran, so the loop doesn't spin while waiting.
			if (fondo.runAll() == 0)
				Thread.sleep(20);
		}
	}

	static void hasta(Callable<Boolean> condicion) throws Exception {
		if (!hasta(condicion, 15000))
			throw new AssertionError("La condición no se cumplió a tiempo");
	}

	/** Corre solo las tareas de fondo; lo que estas dejan al hilo principal sigue pendiente. */
	static void fondo() {
		fondo.runAll();
	}

	/** Corre todo lo pendiente, en primer plano y de fondo. */
	static void todo() throws Exception {
		// Returns false after 15 seconds instead of throwing.
		hasta(() -> !fondo.hasQueuedTasks(), 15000);
	}
}
