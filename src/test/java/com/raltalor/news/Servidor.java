package com.raltalor.news;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Arranca una vez por JVM el servidor de stubs/ en el puerto 443 con los datos que escriben las
 * pruebas y recoge lo que anota por cada petición.
 */
final class Servidor {

	static final File DATOS = new File("target/datos-prueba.txt");

	/** Noticias de prueba: seis de Coria (dos páginas), una de Cultura con más de diez días. */
	static final String NOTICIAS = "farmacia\tFarmacia Prueba, Calle Real 1\n"
			+ "terminos\t<p>Condiciones de prueba</p>\n"
			+ "noticia\t11\tCoria\t1\tCoria uno\tFuente uno\tPie uno\tTexto uno en https://www.diario-local.example\n"
			+ "noticia\t12\tCoria\t3\tCoria dos\tFuente\tPie\tTexto\n"
			+ "noticia\t13\tCoria\t4\tCoria tres\tFuente\tPie\tTexto\n"
			+ "noticia\t14\tCoria\t5\tCoria cuatro\tFuente\tPie\tTexto\n"
			+ "noticia\t15\tCoria\t6\tCoria cinco\tFuente\tPie\tTexto\n"
			+ "noticia\t16\tCoria\t7\tCoria seis\tFuente\tPie\tTexto\n"
			+ "noticia\t21\tSociedad\t2\tSociedad uno\tFuente\tPie\tTexto\n"
			+ "noticia\t31\tDeportes\t8\tDeportes uno\tFuente\tPie\tTexto\n"
			+ "noticia\t41\tSan Juan\t9\tSan Juan uno\tFuente San Juan\tPie San Juan\tTexto San Juan\n"
			+ "noticia\t51\tCultura\t0.5\tCultura nueva\tFuente\tPie\tTexto\n"
			+ "noticia\t52\tCultura\t300\tCultura antigua\tFuente\tPie\tTexto\n";

	private Servidor() {
	}

	/** Escribe los datos (el servidor los vuelve a leer) y arranca el servidor si hace falta. */
	static synchronized void iniciar(String datos) throws Exception {
		DATOS.getParentFile().mkdirs();
		long antes = DATOS.lastModified();
		Files.write(DATOS.toPath(), datos.getBytes(StandardCharsets.UTF_8));
		// El servidor relee el fichero cuando cambia su fecha: siempre otra que la anterior
		DATOS.setLastModified(Math.max(System.currentTimeMillis(), antes + 1000));
		// The log is kept in the JVM-wide system properties, not in a static field. A copy of this
		// class loaded again in another sandbox therefore finds the running server and only
		// rewrites the data.
		if (System.getProperties().get("servidor.log") != null)
			return;
		List<String> log = Collections.synchronizedList(new ArrayList<String>());
		System.getProperties().put("servidor.log", log);
		// Launches the single-file source with the java launcher. The server opens
		// stubs/servidor.p12 relative to the working directory, so tests must run from the project
		// root.
		final Process proceso = new ProcessBuilder("java", "stubs/servidor/ServidorNoticias.java", DATOS.getPath())
				.redirectErrorStream(true).start();
		Runtime.getRuntime().addShutdownHook(new Thread(proceso::destroy));
		// Drains the merged output into the log. An unread pipe could fill up and block the
		// server.
		Thread lector = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(proceso.getInputStream(),
					StandardCharsets.UTF_8))) {
				String linea;
				while ((linea = in.readLine()) != null)
					log.add(linea);
			} catch (Exception e) {
			}
		});
		lector.setDaemon(true);
		lector.start();
		// Polls up to 300 times, 100 ms apart, so the server has about 30 s to accept a connection
		// on 443.
		for (int i = 0; i < 300; i++) {
			try (Socket s = new Socket("127.0.0.1", 443)) {
				return;
			} catch (Exception e) {
				// If the process has died, the start failed; its output so far goes into the
				// message.
				if (!proceso.isAlive())
					throw new IllegalStateException("El servidor no arrancó: " + log);
				Thread.sleep(100);
			}
		}
		throw new IllegalStateException("El servidor no responde en el puerto 443");
	}

	/** Las líneas anotadas por el servidor. */
	@SuppressWarnings("unchecked")
	static List<String> log() {
		List<String> log = (List<String>) System.getProperties().get("servidor.log");
		// The copy is taken under the list's lock, so callers iterate a snapshot while the reader
		// thread keeps adding.
		synchronized (log) {
			return new ArrayList<String>(log);
		}
	}

	/**
	 * Matches any part of a logged line; the server logs each request as method, path and form
	 * fields.
	 */
	static boolean anoto(String texto) {
		for (String linea : log())
			if (linea.contains(texto))
				return true;
		return false;
	}
}
