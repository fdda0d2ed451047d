/*
 * Servidor de prueba: sustituye al servidor del diario (www.diario-local.example,
 * www.news-portal.example y www.newsapp.example) en este equipo. Escrito a partir de lo que la app
 * envía y lee. Noticias, anuncios, farmacia y términos salen del fichero de datos (que se vuelve a
 * leer si cambia); comentarios, nicks, registros y denuncias se guardan en memoria. Cada petición
 * se anota en la salida estándar.
 *
 * Uso, desde la raíz del proyecto (la clave TLS es stubs/servidor.p12):
 *   java stubs/servidor/ServidorNoticias.java <datos> [puerto]   (puerto 443 por defecto)
 *
 * Fichero de datos (UTF-8, campos separados por tabuladores, \n en el texto es un salto de línea):
 *   farmacia  <texto>
 *   terminos  <html>
 *   anuncio   main|news  <url>  <imagen>
 *   noticia   <id>  <categoría>  <horas de antigüedad>  <titular>  <fuente>  <pie>  <texto>
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ServidorNoticias {

	static final int POR_PAGINA = 5;
	static final List<String> CATEGORIAS = Arrays.asList("Coria", "Sociedad", "Deportes", "San Juan", "Cultura");
	static final String[] PARAMETROS = { "coria", "sociedad", "deportes", "sanjuan", "cultura" };
	static final Color[] COLORES = { new Color(0x3f5ca9), new Color(0x7e3794), new Color(0x0f9d58),
			new Color(0xee332e), new Color(0xe09721) };

	static class Noticia {
		String id, categoria, titular, fuente, pie, texto;
		long fecha;
	}

	static class Comentario {
		int id;
		String noticia, mensaje, usuario, nick, fecha;
	}

	// Datos del fichero
	static File datos;
	static long leidoEn = -1;
	static String farmacia = "", terminos = "";
	static List<Noticia> noticias = new ArrayList<>();
	static Map<String, List<String[]>> anuncios = new HashMap<>();

	// Estado en memoria
	static List<Comentario> comentarios = new ArrayList<>();
	static int ultimoComentario = 0;
	static Map<String, String> nicks = new HashMap<>(); // usuario -> nick
	static Set<String> registrados = new LinkedHashSet<>();
	static List<String> denuncias = new ArrayList<>();

	public static void main(String[] args) throws Exception {
		datos = new File(args[0]);
		int puerto = args.length > 1 ? Integer.parseInt(args[1]) : 443;
		leerDatos();

		KeyStore almacen = KeyStore.getInstance("PKCS12");
		char[] clave = "noticias".toCharArray();
		try (FileInputStream in = new FileInputStream("stubs/servidor.p12")) {
			almacen.load(in, clave);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(almacen, clave);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		HttpsServer servidor = HttpsServer.create(new InetSocketAddress("127.0.0.1", puerto), 0);
		servidor.setHttpsConfigurator(new HttpsConfigurator(ssl));
		servidor.createContext("/", ServidorNoticias::atender);
		servidor.start();
		System.out.println("Servidor de noticias en https://127.0.0.1:" + puerto);
	}

	static synchronized void atender(HttpExchange ex) throws IOException {
		try {
			leerDatos();
			String ruta = ex.getRequestURI().getPath();
			Map<String, String> p = formulario(new String(ex.getRequestBody().readAllBytes(),
					StandardCharsets.ISO_8859_1));
			System.out.println(ex.getRequestMethod() + " " + ruta + " " + p);
			switch (ruta) {
			case "/news/news.php":
				responder(ex, 200, lista(p));
				return;
			case "/news/news_from_url.php":
				responder(ex, 200, porId(p.get("id")));
				return;
			case "/news/comments.php":
				responder(ex, 200, listaComentarios(p.get("id"), p.get("user")));
				return;
			case "/news/add_comments.php": {
				Comentario c = new Comentario();
				c.id = ++ultimoComentario;
				c.noticia = p.get("news");
				c.mensaje = p.get("message");
				c.usuario = p.get("user");
				c.nick = p.get("nick");
				c.fecha = new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new Date());
				comentarios.add(c);
				responder(ex, 200, "{\"success\":1}");
				return;
			}
			case "/news/delete_comment.php": {
				boolean borrado = comentarios.removeIf(c -> String.valueOf(c.id).equals(p.get("comment_id"))
						&& c.usuario != null && c.usuario.equals(p.get("user")));
				responder(ex, 200, "{\"success\":" + (borrado ? 1 : 0) + "}");
				return;
			}
			case "/news/report_abuse.php":
				denuncias.add(p.get("comment_id"));
				System.out.println("denuncia: comentario " + p.get("comment_id") + " por " + p.get("user"));
				responder(ex, 200, "{\"success\":1}");
				return;
			case "/news/nick.php":
				responder(ex, 200, nick(p));
				return;
			case "/news/registro.php":
				registrados.remove(p.get("oldID"));
				if (p.get("ID") != null)
					registrados.add(p.get("ID"));
				System.out.println("registrados: " + registrados);
				responder(ex, 200, "{\"success\":1}");
				return;
			case "/news/ads/main/advertisement_ios.json":
				responder(ex, 200, listaAnuncios("main"));
				return;
			case "/news/ads/news/advertisement_ios.json":
				responder(ex, 200, listaAnuncios("news"));
				return;
			case "/news/termsOfUse.html":
				enviar(ex, 200, "text/html; charset=ISO-8859-1", terminos.getBytes(StandardCharsets.ISO_8859_1));
				return;
			}
			if (ruta.startsWith("/news/images/")) {
				String id = ruta.substring(ruta.lastIndexOf('/') + 1);
				for (Noticia n : noticias) {
					if (n.id.equals(id)) {
						enviar(ex, 200, "image/png", imagen(n, ruta.contains("/thumbs/")));
						return;
					}
				}
			}
			responder(ex, 404, "{\"success\":0}");
		} catch (Exception e) {
			e.printStackTrace();
			responder(ex, 500, "{\"success\":0}");
		}
	}

	/** Una página de cada categoría pedida; success 0 si ninguna tiene noticias en esa página. */
	static String lista(Map<String, String> p) {
		StringBuilder news = new StringBuilder();
		for (int c = 0; c < PARAMETROS.length; c++) {
			if (p.get(PARAMETROS[c]) == null)
				continue;
			int pagina = Integer.parseInt(p.get(PARAMETROS[c]));
			List<Noticia> deCategoria = new ArrayList<>();
			for (Noticia n : noticias)
				if (n.categoria.equals(CATEGORIAS.get(c)))
					deCategoria.add(n);
			deCategoria.sort((a, b) -> Long.compare(b.fecha, a.fecha));
			for (int i = pagina * POR_PAGINA; i < Math.min(deCategoria.size(), (pagina + 1) * POR_PAGINA); i++)
				news.append(news.length() == 0 ? "" : ",").append(json(deCategoria.get(i), deCategoria.get(i).categoria));
		}
		if (news.length() == 0)
			return "{\"success\":0}";
		return "{\"success\":1,\"farmacia\":" + texto(farmacia) + ",\"news\":[" + news + "]}";
	}

	/** La noticia con su categoría como número (1-5, orden de las pestañas). */
	static String porId(String id) {
		for (Noticia n : noticias)
			if (n.id.equals(id))
				return "{\"success\":1,\"news\":[" + json(n, String.valueOf(CATEGORIAS.indexOf(n.categoria) + 1)) + "]}";
		return "{\"success\":0}";
	}

	static String listaComentarios(String noticia, String usuario) {
		StringBuilder s = new StringBuilder();
		for (Comentario c : comentarios) {
			if (!c.noticia.equals(noticia))
				continue;
			boolean propio = usuario != null && !usuario.equals("") && usuario.equals(c.usuario);
			s.append(s.length() == 0 ? "" : ",").append("{\"id\":").append(texto(String.valueOf(c.id)))
					.append(",\"message\":").append(texto(c.mensaje)).append(",\"date\":").append(texto(c.fecha))
					.append(",\"delete\":").append(texto(propio ? "1" : "0")).append(",\"nick\":")
					.append(texto(c.nick)).append("}");
		}
		return "{\"success\":1,\"comments\":[" + s + "]}";
	}

	static String nick(Map<String, String> p) {
		String usuario = p.get("user");
		String nick;
		if ("custom".equals(p.get("flag"))) {
			nick = p.get("nick");
			for (Map.Entry<String, String> e : nicks.entrySet())
				if (e.getValue().equalsIgnoreCase(nick) && !e.getKey().equals(usuario))
					return "{\"success\":0}";
		} else if ("anonimo".equals(p.get("flag"))) {
			int n = nicks.size() + 1;
			while (nicks.containsValue("anonimo" + n))
				n++;
			nick = "anonimo" + n;
		} else {
			return "{\"success\":0}";
		}
		if (usuario == null || nick == null || nick.equals(""))
			return "{\"success\":0}";
		nicks.put(usuario, nick);
		return "{\"success\":1,\"nick\":" + texto(nick) + "}";
	}

	static String listaAnuncios(String pantalla) {
		StringBuilder s = new StringBuilder();
		for (String[] a : anuncios.getOrDefault(pantalla, new ArrayList<>()))
			s.append(s.length() == 0 ? "" : ",").append("{\"url\":").append(texto(a[0])).append(",\"image\":")
					.append(texto(a[1])).append("}");
		return "{\"ads\":[" + s + "]}";
	}

	static String json(Noticia n, String categoria) {
		return "{\"_id\":" + texto(n.id) + ",\"titular\":" + texto(n.titular) + ",\"texto\":" + texto(n.texto)
				+ ",\"categoria\":" + texto(categoria) + ",\"fuente\":" + texto(n.fuente) + ",\"fecha\":"
				+ texto(new SimpleDateFormat("dd/MM/yy HH:mm").format(new Date(n.fecha))) + ",\"pie\":"
				+ texto(n.pie) + "}";
	}

	/** Imagen PNG de un solo color (el de la categoría); la miniatura es más pequeña. */
	static byte[] imagen(Noticia n, boolean miniatura) throws IOException {
		BufferedImage img = miniatura ? new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB)
				: new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
		int color = COLORES[Math.max(0, CATEGORIAS.indexOf(n.categoria))].getRGB();
		for (int x = 0; x < img.getWidth(); x++)
			for (int y = 0; y < img.getHeight(); y++)
				img.setRGB(x, y, color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	static void leerDatos() throws IOException {
		if (datos.lastModified() == leidoEn)
			return;
		leidoEn = datos.lastModified();
		farmacia = "";
		terminos = "";
		noticias = new ArrayList<>();
		anuncios = new HashMap<>();
		long ahora = System.currentTimeMillis();
		for (String linea : Files.readAllLines(datos.toPath(), StandardCharsets.UTF_8)) {
			if (linea.trim().isEmpty() || linea.startsWith("#"))
				continue;
			String[] c = linea.split("\t");
			for (int i = 0; i < c.length; i++)
				c[i] = c[i].replace("\\n", "\n");
			switch (c[0]) {
			case "farmacia":
				farmacia = c[1];
				break;
			case "terminos":
				terminos = c[1];
				break;
			case "anuncio":
				anuncios.computeIfAbsent(c[1], k -> new ArrayList<>()).add(new String[] { c[2], c[3] });
				break;
			case "noticia":
				Noticia n = new Noticia();
				n.id = c[1];
				n.categoria = c[2];
				n.fecha = ahora - (long) (Double.parseDouble(c[3]) * 3600000);
				n.titular = c[4];
				n.fuente = c[5];
				n.pie = c[6];
				n.texto = c[7];
				noticias.add(n);
				break;
			}
		}
	}

	static Map<String, String> formulario(String cuerpo) throws IOException {
		Map<String, String> p = new HashMap<>();
		for (String par : cuerpo.split("&")) {
			if (par.isEmpty())
				continue;
			int igual = par.indexOf('=');
			String clave = URLDecoder.decode(igual < 0 ? par : par.substring(0, igual), "ISO-8859-1");
			p.put(clave, igual < 0 ? "" : URLDecoder.decode(par.substring(igual + 1), "ISO-8859-1"));
		}
		return p;
	}

	static String texto(String s) {
		if (s == null)
			return "null";
		StringBuilder b = new StringBuilder("\"");
		for (char ch : s.toCharArray()) {
			switch (ch) {
			case '"':
				b.append("\\\"");
				break;
			case '\\':
				b.append("\\\\");
				break;
			case '\n':
				b.append("\\n");
				break;
			case '\r':
				b.append("\\r");
				break;
			case '\t':
				b.append("\\t");
				break;
			default:
				if (ch < 0x20)
					b.append(String.format("\\u%04x", (int) ch));
				else
					b.append(ch);
			}
		}
		return b.append('"').toString();
	}

	static void responder(HttpExchange ex, int estado, String json) throws IOException {
		enviar(ex, estado, "application/json; charset=UTF-8", json.getBytes(StandardCharsets.UTF_8));
	}

	static void enviar(HttpExchange ex, int estado, String tipo, byte[] cuerpo) throws IOException {
		ex.getResponseHeaders().set("Content-Type", tipo);
		ex.sendResponseHeaders(estado, cuerpo.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(cuerpo);
		}
	}
}
