package com.raltalor.news;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

/** Deja correr el hilo principal (AsyncTask, descargas) hasta que se cumple una condición. */
final class Esperar {

	private Esperar() {
	}

	static boolean hasta(Callable<Boolean> condicion, long milisegundos) throws Exception {
		long fin = System.currentTimeMillis() + milisegundos;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condicion.call())
				return true;
			if (System.currentTimeMillis() > fin)
				return false;
			Thread.sleep(20);
		}
	}

	static void hasta(Callable<Boolean> condicion) throws Exception {
		if (!hasta(condicion, 15000))
			throw new AssertionError("La condición no se cumplió a tiempo");
	}
}
