/*
 * Serves the app's API from one JSON seed: load() clears all state and rebuilds the indexes of
 * localities, the category tree (nodos, with parent ids in padres and 0 for a top category),
 * businesses, promotions and the image names the seed refers to. Each /api/ request is counted and
 * recorded, then answered by responder() under the instance lock, and load() and the image lookup
 * take that same lock. An unknown endpoint gives 404 and any exception gives 500 with its text.
 * Filters walk the category tree upward through padres, and distances use the haversine formula
 * rounded to metres.
 */
package com.dradanor.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stub backend: a small working replacement for the app's server, which can't be had here. It
 * serves every endpoint the app calls (under /api/) and the images its data names (under
 * /imagenes/), on a free loopback port, from a seed file named by the system property
 * "stub.seed" (default stubs/datos.json). What the app posts (users, device tokens, comments,
 * ratings, favourites, notification settings, promotion uses) is kept for the run.
 * start() points the app at it by setting the properties ClicoAPI reads.
 */
public class StubBackend {

	private static StubBackend instance;

	private final HttpServer server;
	private JSONObject seed;
	private final Map<Integer, JSONObject> pueblos = new LinkedHashMap<>();
	private final Map<Integer, JSONObject> nodos = new LinkedHashMap<>();
	private final Map<Integer, Integer> padres = new HashMap<>();
	private final Map<Integer, JSONObject> negocios = new LinkedHashMap<>();
	private final Map<Integer, JSONObject> promociones = new LinkedHashMap<>();
	private final Set<String> imagenes = new HashSet<>();

	private final Map<String, JSONObject> usuarios = new HashMap<>();
	private final Map<String, Set<String>> tokens = new HashMap<>();
	private final Map<Integer, List<JSONObject>> comentarios = new HashMap<>();
	private final Map<Integer, Map<String, Double>> valoraciones = new HashMap<>();
	private final Map<String, Set<Integer>> favoritos = new HashMap<>();
	private final Map<String, Boolean> notificaciones = new HashMap<>();
	private final Map<String, LocalDate> usos = new HashMap<>();
	private final Map<String, Integer> peticiones = new HashMap<>();
	private final Map<String, Map<String, String>> ultimas = new HashMap<>();
	private final Map<String, Map<String, String>> posiciones = new HashMap<>();

	/** Starts the backend once per JVM, or reloads its seed if it is running, and points the app at it. */
	public static synchronized StubBackend start() throws Exception {
		if (instance == null) instance = new StubBackend();
		instance.load();
		System.setProperty("clico.api.url", instance.url() + "api/");
		System.setProperty("clico.img.url", instance.url() + "imagenes/");
		return instance;
	}

	private StubBackend() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/api/", this::api);
		server.createContext("/imagenes/", this::imagen);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	/** How many requests an endpoint has had since the seed was loaded. */
	public synchronized int peticiones(String endpoint) {
		return peticiones.getOrDefault(endpoint, 0);
	}

	/** The parameters of an endpoint's last request. */
	public synchronized Map<String, String> ultimaPeticion(String endpoint) {
		return ultimas.get(endpoint);
	}

	/** The device tokens registered for a user. */
	public synchronized Set<String> tokens(String email) {
		return new HashSet<>(tokens.getOrDefault(email, new HashSet<>()));
	}

	private synchronized void load() throws Exception {
		String fichero = System.getProperty("stub.seed", "stubs/datos.json");
		seed = new JSONObject(new String(Files.readAllBytes(Paths.get(fichero)), StandardCharsets.UTF_8));
		for (Map<?, ?> m : List.of(pueblos, nodos, padres, negocios, promociones, usuarios, tokens, comentarios,
				valoraciones, favoritos, notificaciones, usos, peticiones, ultimas, posiciones)) m.clear();
		imagenes.clear();
		for (JSONObject p : list(seed.getJSONArray("pueblos"))) pueblos.put(p.getInt("id"), p);
		for (JSONObject c : list(seed.getJSONArray("categorias"))) {
			addNodo(c, 0);
			imagenes.add(c.getString("imagen") + ".png");
		}
		for (JSONObject n : list(seed.getJSONArray("negocios"))) {
			negocios.put(n.getInt("id"), n);
			imagenes.add("suscriptores/" + n.getString("foto1"));
			imagenes.add("suscriptores/suscriptores2/" + n.getString("foto2"));
		}
		for (JSONObject p : list(seed.getJSONArray("promociones"))) {
			promociones.put(p.getInt("id"), p);
			imagenes.add("ofertas/" + p.getString("foto1"));
			imagenes.add("ofertas/ofertas2/" + p.getString("foto2"));
		}
		for (JSONObject u : list(seed.getJSONArray("usuarios"))) usuarios.put(u.getString("email"), u);
	}

	private void addNodo(JSONObject nodo, int padre) throws Exception {
		nodos.put(nodo.getInt("id"), nodo);
		padres.put(nodo.getInt("id"), padre);
		for (JSONObject hijo : hijos(nodo)) addNodo(hijo, nodo.getInt("id"));
	}

	// ---------------------------------------------------------------- HTTP

	private void api(HttpExchange ex) throws IOException {
		byte[] respuesta;
		int estado = 200;
		try {
			Map<String, String> p = params(ex);
			String endpoint = ex.getRequestURI().getPath().substring("/api/".length());
			JSONObject json;
			synchronized (this) {
				peticiones.merge(endpoint, 1, Integer::sum);
				ultimas.put(endpoint, p);
				json = responder(endpoint, p);
			}
			if (json == null) {
				estado = 404;
				json = new JSONObject().put("error", "No existe " + endpoint);
			}
			respuesta = json.toString().getBytes(StandardCharsets.UTF_8);
		} catch (Exception e) {
			estado = 500;
			respuesta = ("{\"error\":" + JSONObject.quote(String.valueOf(e)) + "}").getBytes(StandardCharsets.UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		send(ex, estado, respuesta);
	}

	private void imagen(HttpExchange ex) throws IOException {
		String nombre = ex.getRequestURI().getPath().substring("/imagenes/".length());
		boolean existe;
		synchronized (this) {
			existe = imagenes.contains(nombre);
		}
		if (!existe) {
			send(ex, 404, new byte[0]);
			return;
		}
		ex.getResponseHeaders().set("Content-Type", "image/png");
		send(ex, 200, png(nombre.hashCode()));
	}

	private static void send(HttpExchange ex, int estado, byte[] cuerpo) throws IOException {
		ex.sendResponseHeaders(estado, cuerpo.length == 0 ? -1 : cuerpo.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(cuerpo);
		}
	}

	private static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> p = new HashMap<>();
		String query = ex.getRequestURI().getRawQuery();
		InputStream in = ex.getRequestBody();
		String cuerpo = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		for (String parte : ((query == null ? "" : query) + "&" + cuerpo).split("&")) {
			if (parte.isEmpty()) continue;
			int igual = parte.indexOf('=');
			String clave = igual < 0 ? parte : parte.substring(0, igual);
			String valor = igual < 0 ? "" : parte.substring(igual + 1);
			p.put(URLDecoder.decode(clave, "UTF-8"), URLDecoder.decode(valor, "UTF-8"));
		}
		return p;
	}

	/** A 16x16 PNG of one solid colour, taken from the name, so that images tell apart. */
	private static byte[] png(int semilla) throws IOException {
		int lado = 16;
		byte[] crudo = new byte[lado * (1 + lado * 3)];
		for (int y = 0, i = 0; y < lado; y++) {
			crudo[i++] = 0;
			for (int x = 0; x < lado; x++) {
				crudo[i++] = (byte) (semilla >> 16);
				crudo[i++] = (byte) (semilla >> 8);
				crudo[i++] = (byte) semilla;
			}
		}
		ByteArrayOutputStream datos = new ByteArrayOutputStream();
		try (DeflaterOutputStream z = new DeflaterOutputStream(datos)) {
			z.write(crudo);
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		png.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		chunk(png, "IHDR", new byte[] { 0, 0, 0, (byte) lado, 0, 0, 0, (byte) lado, 8, 2, 0, 0, 0 });
		chunk(png, "IDAT", datos.toByteArray());
		chunk(png, "IEND", new byte[0]);
		return png.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String tipo, byte[] datos) throws IOException {
		byte[] t = tipo.getBytes(StandardCharsets.US_ASCII);
		out.write(bytes(datos.length));
		out.write(t);
		out.write(datos);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(datos);
		out.write(bytes((int) crc.getValue()));
	}

	private static byte[] bytes(int v) {
		return new byte[] { (byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v };
	}

	// ---------------------------------------------------------------- endpoints

	private JSONObject responder(String endpoint, Map<String, String> p) throws Exception {
		String email = p.containsKey("email") ? p.get("email") : p.getOrDefault("usuario", "");
		if (p.containsKey("latitud")) posiciones.put(email, p);
		switch (endpoint) {
			case "provincias.php":
				return new JSONObject().put("provincias", provincias(pueblos.keySet()));
			case "pueblos.php":
				return new JSONObject().put("pueblos", pueblosDe(entero(p, "provincia"), pueblos.keySet()));
			case "promociones_provincias.php":
				return new JSONObject().put("provincias", provincias(conNegocio(entero(p, "categoria"), entero(p, "subcategoria"), true)));
			case "negocios_provincias.php":
				return new JSONObject().put("provincias", provincias(conNegocio(entero(p, "categoria"), entero(p, "subcategoria"), false)));
			case "promociones_pueblos.php":
				return new JSONObject().put("pueblos", pueblosDe(entero(p, "provincia"), conNegocio(entero(p, "categoria"), entero(p, "subcategoria"), true)));
			case "negocios_pueblos.php":
				return new JSONObject().put("pueblos", pueblosDe(entero(p, "provincia"), conNegocio(entero(p, "categoria"), entero(p, "subcategoria"), false)));
			case "categorias_negocios_promociones.php":
				return new JSONObject().put("datosgenerales", datosGenerales(email));
			case "categorias.php":
			case "categorias_new.php": {
				JSONArray categorias = new JSONArray();
				for (JSONObject c : list(seed.getJSONArray("categorias"))) {
					int id = c.getInt("id");
					JSONObject fila = new JSONObject().put("id", String.valueOf(id)).put("categoria", c.getString("categoria"))
							.put("imagen", c.getString("imagen")).put("activado", String.valueOf(c.getInt("activado")))
							.put("notificaciones", avisos(email, "categoria", id));
					if (endpoint.equals("categorias.php")) fila.put("apariciones", String.valueOf(promocionesEn(id, p).size()));
					else fila.put("negocios", String.valueOf(negociosEn(id, p).size()));
					categorias.put(fila);
				}
				return new JSONObject().put("categorias", categorias);
			}
			case "promociones_subcategorias.php": {
				JSONArray filas = new JSONArray();
				for (JSONObject hijo : hijos(nodos.get(entero(p, "subcategoria")))) {
					int id = hijo.getInt("id");
					int apariciones = promocionesEn(id, p).size();
					if (apariciones > 0) filas.put(new JSONObject().put("numero_subcategoria", String.valueOf(id))
							.put("subcategoria", hijo.getString("subcategoria")).put("apariciones", String.valueOf(apariciones))
							.put("subsub", hijos(hijo).isEmpty() ? "0" : "1").put("notificaciones", avisos(email, "categoria", id)));
				}
				return new JSONObject().put("promociones", filas);
			}
			case "negocios_subcategorias.php": {
				JSONArray filas = new JSONArray();
				for (JSONObject hijo : hijos(nodos.get(entero(p, "categoria")))) {
					int id = hijo.getInt("id");
					if (!negociosEn(id, p).isEmpty()) filas.put(new JSONObject().put("id", String.valueOf(id))
							.put("subcategoria", hijo.getString("subcategoria")).put("subsub", hijos(hijo).isEmpty() ? "0" : "1"));
				}
				return new JSONObject().put("subcategorias", filas);
			}
			case "subcategorias.php": {
				JSONArray filas = new JSONArray();
				for (JSONObject hijo : hijos(nodos.get(entero(p, "categoria")))) {
					int id = hijo.getInt("id");
					filas.put(new JSONObject().put("id", String.valueOf(id)).put("subcategoria", hijo.getString("subcategoria"))
							.put("notificaciones", avisos(email, "categoria", id)));
				}
				return new JSONObject().put("subcategorias", filas);
			}
			case "mostrar_promociones_subcategoria.php":
				return new JSONObject().put("promociones", filasPromocion(promocionesEn(entero(p, "subcategoria"), p), p));
			case "detalle_negocios.php": {
				// Subscribers first, each group by distance.
				List<JSONObject> lista = negociosEn(entero(p, "subcategoria"), p);
				Map<JSONObject, Double> km = new HashMap<>();
				for (JSONObject n : lista) km.put(n, p.containsKey("latitud") ? km(n, p) : 0);
				lista.sort((a, b) -> a.optInt("suscriptor") != b.optInt("suscriptor") ? b.optInt("suscriptor") - a.optInt("suscriptor")
						: Double.compare(km.get(a), km.get(b)));
				return new JSONObject().put("negocios", filasNegocio(lista, p, email));
			}
			case "buscar_palabras.php": {
				List<JSONObject> encontrados = new ArrayList<>();
				for (JSONObject n : negociosEn(0, p))
					if (contiene(n.getString("nombre") + " " + n.getString("descripcion"), p.get("cadena"))) encontrados.add(n);
				return new JSONObject().put("negocios", filasNegocio(encontrados, p, email));
			}
			case "buscar_promociones.php": {
				List<JSONObject> encontradas = new ArrayList<>();
				for (JSONObject pr : promocionesEn(0, p))
					if (contiene(pr.getString("texto_1") + " " + pr.getString("texto_2") + " " + pr.getString("texto_3") + " "
							+ pr.getString("descripcion"), p.get("cadena"))) encontradas.add(pr);
				// SearchActivityList shows distancia × 10000 as kilometres.
				return new JSONObject().put("negocios", escala(filasPromocion(encontradas, p), -4));
			}
			case "promociones_negocio.php": {
				JSONObject n = negocios.get(promociones.get(entero(p, "id")).getInt("negocio"));
				return new JSONObject().put("negocios", new JSONArray().put(new JSONObject().put("id", String.valueOf(n.getInt("id")))
						.put("email", n.getString("email")).put("descripcion_suscriptor", n.getString("descripcion"))
						.put("web", n.getString("web")).put("facebook", n.getString("facebook")).put("twitter", n.getString("twitter"))
						.put("telefono", n.getString("telefono")).put("latitud", String.valueOf(n.getDouble("latitud")))
						.put("longitud", String.valueOf(n.getDouble("longitud"))).put("nombre", n.getString("nombre"))
						.put("foto_suscriptor2", n.getString("foto2"))));
			}
			case "promociones.php": {
				JSONArray filas = new JSONArray();
				for (JSONObject pr : promociones.values()) {
					if (pr.getInt("negocio") != entero(p, "id")) continue;
					JSONObject n = negocios.get(pr.getInt("negocio"));
					filas.put(new JSONObject().put("id_promocion", String.valueOf(pr.getInt("id"))).put("email", n.getString("email"))
							.put("descripcion", pr.getString("descripcion")).put("descripcion_suscriptor", n.getString("descripcion"))
							.put("web", n.getString("web")).put("facebook", n.getString("facebook")).put("twitter", n.getString("twitter"))
							.put("telefono", n.getString("telefono")).put("latitud", String.valueOf(n.getDouble("latitud")))
							.put("longitud", String.valueOf(n.getDouble("longitud"))).put("texto_1", pr.getString("texto_1"))
							.put("texto_2", pr.getString("texto_2")).put("texto_3", pr.getString("texto_3"))
							.put("foto1", pr.getString("foto1")).put("foto2", pr.getString("foto2")));
				}
				return new JSONObject().put("promociones", filas);
			}
			case "promociones_usadas.php": {
				JSONObject pr = promociones.get(entero(p, "id"));
				JSONObject n = negocios.get(pr.getInt("negocio"));
				String clave = pr.getInt("id") + "|" + email;
				int respuesta;
				if (!n.getString("codigo").equals(p.get("codigo"))) respuesta = 2;
				else if (!usuarios.containsKey(email)) respuesta = 3;
				else if (LocalDate.now().equals(usos.get(clave))) respuesta = 1;
				else {
					usos.put(clave, LocalDate.now());
					respuesta = 0;
				}
				return new JSONObject().put("respuesta", respuesta);
			}
			case "comentarios.php": {
				JSONArray filas = new JSONArray();
				for (JSONObject c : comentarios.getOrDefault(entero(p, "id"), new ArrayList<>())) filas.put(c);
				return new JSONObject().put("comentarios", filas);
			}
			case "comentarios_usuario.php": {
				JSONObject usuario = usuarios.get(email);
				comentarios.computeIfAbsent(entero(p, "id"), k -> new ArrayList<>()).add(0, new JSONObject()
						.put("comentario", p.get("comentario")).put("usuario", usuario == null ? email : usuario.getString("nombre"))
						.put("fechayhora", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date())));
				return ok();
			}
			case "valoracion_usuario.php":
				valoraciones.computeIfAbsent(entero(p, "id"), k -> new HashMap<>()).put(email, Double.parseDouble(p.get("puntuacion")));
				return ok();
			case "lista_favoritos_modificar.php": {
				boolean nuevo = favoritos.computeIfAbsent(email, k -> new LinkedHashSet<>()).add(entero(p, "negocio"));
				return new JSONObject().put("favoritos", new JSONArray().put(new JSONObject().put("estaba", nuevo ? "1" : "0")));
			}
			case "lista_favoritos_consultar.php": {
				List<JSONObject> lista = new ArrayList<>();
				for (int id : favoritos.getOrDefault(email, new LinkedHashSet<>())) lista.add(negocios.get(id));
				// Distances from where the user last was; FavoritosActivity shows distancia × 100 as metres.
				return new JSONObject().put("negocios", escala(filasNegocio(lista, posiciones.getOrDefault(email, p), email), 1));
			}
			case "lista_favoritos_eliminar.php":
				favoritos.getOrDefault(email, new LinkedHashSet<>()).remove(entero(p, "negocio"));
				return ok();
			case "config_notificaciones.php":
				notificaciones.put(email + "|" + p.get("item_tipo") + "|" + p.get("item_id"), "1".equals(p.get("activado")));
				return ok();
			case "access.php": {
				JSONObject usuario = usuarios.get(email);
				boolean valido = usuario != null && usuario.getString("password").equals(p.get("password"));
				return new JSONObject().put("acceso", new JSONArray().put(new JSONObject().put("acceso", valido ? "0" : "1")
						.put("nombre", valido ? usuario.getString("nombre") : "").put("sexo", valido ? usuario.getString("sexo") : "")));
			}
			case "alta_usuario.php": {
				if (email.isEmpty() || p.getOrDefault("password", "").isEmpty())
					return new JSONObject().put("success", 3).put("message", "Faltan datos para crear la cuenta");
				if (usuarios.containsKey(email))
					return new JSONObject().put("success", 2).put("message", "Ya existe una cuenta con ese email");
				usuarios.put(email, new JSONObject().put("email", email).put("password", p.get("password"))
						.put("nombre", p.getOrDefault("nombre", "")).put("sexo", p.getOrDefault("sexo", "")));
				return new JSONObject().put("success", 1).put("message", "Cuenta creada");
			}
			case "recuperar_password.php":
				return usuarios.containsKey(email) ? ok().put("message", "Contraseña enviada a " + email)
						: new JSONObject().put("success", 0).put("message", "No hay ninguna cuenta con ese email");
			case "login_facebook.php":
				if (!usuarios.containsKey(email)) usuarios.put(email, new JSONObject().put("email", email).put("password", "")
						.put("nombre", p.getOrDefault("nombre", "")).put("sexo", "female".equals(p.get("genero")) ? "2" : "1")
						.put("facebook", p.get("id_facebook")));
				return ok();
			case "add_device_token.php":
				tokens.computeIfAbsent(email, k -> new HashSet<>()).add(p.get("token"));
				return ok();
			case "remove_device_token.php":
				tokens.getOrDefault(email, new HashSet<>()).remove(p.get("token"));
				return ok();
			default:
				return null;
		}
	}

	private static JSONObject ok() throws Exception {
		return new JSONObject().put("success", 1);
	}

	/** One record per category, subcategory, further level and locality with businesses there. */
	private JSONArray datosGenerales(String email) throws Exception {
		JSONArray registros = new JSONArray();
		for (JSONObject nodo : nodos.values()) {
			int id = nodo.getInt("id");
			if (!hijos(nodo).isEmpty() || padres.get(id) == 0) continue;
			int sub = padres.get(id) == 0 || padres.get(padres.get(id)) == 0 ? id : padres.get(id);
			JSONObject cat = nodos.get(padres.get(sub));
			for (JSONObject pueblo : pueblos.values()) {
				int negociosAqui = 0, promocionesAqui = 0;
				for (JSONObject n : negocios.values()) {
					if (n.getInt("categoria") != id || n.getInt("pueblo") != pueblo.getInt("id")) continue;
					negociosAqui++;
					promocionesAqui += promocionesDe(n);
				}
				if (negociosAqui == 0) continue;
				JSONObject provincia = provincia(pueblo.getInt("provincia"));
				registros.put(new JSONObject().put("categoriapadre", cat.getString("categoria"))
						.put("categoriapadreid", String.valueOf(cat.getInt("id"))).put("subcategoria", nodos.get(sub).getString("subcategoria"))
						.put("subcategoriaid", String.valueOf(sub)).put("subsubcategoria", sub == id ? "" : nodo.getString("subcategoria"))
						.put("subsubcategoriaid", sub == id ? "" : String.valueOf(id))
						.put("notificaciones", "1".equals(avisos(email, "categoria", id)) ? "TRUE" : "FALSE")
						.put("imagen", cat.getString("imagen")).put("activado", String.valueOf(cat.getInt("activado")))
						.put("provincia", provincia.getString("provincia")).put("idprovincia", String.valueOf(provincia.getInt("id")))
						.put("poblacion", pueblo.getString("pueblo")).put("idpoblacion", String.valueOf(pueblo.getInt("id")))
						.put("latitud", String.valueOf(pueblo.getDouble("latitud"))).put("longitud", String.valueOf(pueblo.getDouble("longitud")))
						.put("numeropromociones", String.valueOf(promocionesAqui)).put("tienenegocios", "TRUE"));
			}
		}
		return registros;
	}

	private JSONArray filasNegocio(List<JSONObject> lista, Map<String, String> p, String email) throws Exception {
		JSONArray filas = new JSONArray();
		for (JSONObject n : lista) {
			int id = n.getInt("id");
			int apariciones = promocionesDe(n);
			filas.put(new JSONObject().put("suscriptor", String.valueOf(n.getInt("suscriptor"))).put("nombre", n.getString("nombre"))
					.put("direccion", n.getString("direccion")).put("telefono", n.getString("telefono"))
					.put("latitud", String.valueOf(n.getDouble("latitud"))).put("longitud", String.valueOf(n.getDouble("longitud")))
					.put("pueblo", pueblos.get(n.getInt("pueblo")).getString("pueblo")).put("distancia", distancia(n, p))
					.put("foto1", n.getString("foto1")).put("foto2", n.getString("foto2")).put("descripcion", n.getString("descripcion"))
					.put("web", n.getString("web")).put("facebook", n.getString("facebook")).put("twitter", n.getString("twitter"))
					.put("email", n.getString("email")).put("valoracion", valoracion(n)).put("comentarios", String.valueOf(id))
					.put("apariciones", String.valueOf(apariciones)).put("notificaciones", avisos(email, "negocio", id)));
		}
		return filas;
	}

	/** Promotion rows, grouped by business. */
	private JSONArray filasPromocion(List<JSONObject> lista, Map<String, String> p) throws Exception {
		JSONArray filas = new JSONArray();
		for (JSONObject n : negocios.values()) {
			for (JSONObject pr : lista) {
				if (pr.getInt("negocio") != n.getInt("id")) continue;
				filas.put(new JSONObject().put("promocion", String.valueOf(pr.getInt("id"))).put("nombre", n.getString("nombre"))
						.put("direccion", n.getString("direccion")).put("telefono", n.getString("telefono"))
						.put("latitud", String.valueOf(n.getDouble("latitud"))).put("longitud", String.valueOf(n.getDouble("longitud")))
						.put("pueblo", pueblos.get(n.getInt("pueblo")).getString("pueblo")).put("distancia", distancia(n, p))
						.put("foto_promocion1", pr.getString("foto1")).put("foto_promocion2", pr.getString("foto2"))
						.put("descripcion_suscriptor", n.getString("descripcion")).put("web", n.getString("web"))
						.put("facebook", n.getString("facebook")).put("twitter", n.getString("twitter")).put("email", n.getString("email"))
						.put("valoracion", valoracion(n)).put("comentarios", String.valueOf(n.getInt("id")))
						.put("texto_1", pr.getString("texto_1")).put("texto_2", pr.getString("texto_2")).put("texto_3", pr.getString("texto_3"))
						.put("descripcion_promocion", pr.getString("descripcion")));
			}
		}
		return filas;
	}

	// ---------------------------------------------------------------- rules

	/** Businesses under a category node (0: all) that pass the place and distance filters of the request. */
	private List<JSONObject> negociosEn(int nodo, Map<String, String> p) throws Exception {
		List<JSONObject> lista = new ArrayList<>();
		for (JSONObject n : negocios.values()) if ((nodo == 0 || bajo(n.getInt("categoria"), nodo)) && pasaFiltros(n, p)) lista.add(n);
		return lista;
	}

	private List<JSONObject> promocionesEn(int nodo, Map<String, String> p) throws Exception {
		List<JSONObject> lista = new ArrayList<>();
		for (JSONObject pr : promociones.values()) {
			JSONObject n = negocios.get(pr.getInt("negocio"));
			if ((nodo == 0 || bajo(n.getInt("categoria"), nodo)) && pasaFiltros(n, p)) lista.add(pr);
		}
		return lista;
	}

	/**
	 * With todos=1, every locality of the province within distancia km of latitud/longitud;
	 * otherwise the locality "pueblo" alone. A request without place filters takes everything.
	 */
	private boolean pasaFiltros(JSONObject negocio, Map<String, String> p) throws Exception {
		if ("1".equals(p.get("todos"))) {
			double km = p.containsKey("distancia") ? Double.parseDouble(p.get("distancia")) : Double.MAX_VALUE;
			return pueblos.get(negocio.getInt("pueblo")).getInt("provincia") == entero(p, "provincia")
					&& (!p.containsKey("latitud") || km(negocio, p) <= km);
		}
		return !p.containsKey("pueblo") || negocio.getInt("pueblo") == entero(p, "pueblo");
	}

	private boolean bajo(int categoria, int nodo) {
		for (int c = categoria; c != 0; c = padres.get(c)) if (c == nodo) return true;
		return false;
	}

	/** Localities with businesses (with promotions, if asked) under a category and subcategory, -1 meaning any. */
	private Set<Integer> conNegocio(int categoria, int subcategoria, boolean conPromocion) throws Exception {
		Set<Integer> ids = new HashSet<>();
		for (JSONObject n : negocios.values()) {
			if (categoria != -1 && !bajo(n.getInt("categoria"), categoria)) continue;
			if (subcategoria != -1 && !bajo(n.getInt("categoria"), subcategoria)) continue;
			if (!conPromocion || promocionesDe(n) > 0) ids.add(n.getInt("pueblo"));
		}
		return ids;
	}

	private int promocionesDe(JSONObject negocio) throws Exception {
		int cuantas = 0;
		for (JSONObject pr : promociones.values()) if (pr.getInt("negocio") == negocio.getInt("id")) cuantas++;
		return cuantas;
	}

	private JSONArray provincias(Set<Integer> idsPueblos) throws Exception {
		JSONArray filas = new JSONArray();
		for (JSONObject prov : list(seed.getJSONArray("provincias"))) {
			boolean tiene = false;
			for (int id : idsPueblos) if (pueblos.get(id).getInt("provincia") == prov.getInt("id")) tiene = true;
			if (tiene) filas.put(prov);
		}
		return filas;
	}

	/** Localities of a province, by id; pueblos.php gives all of them, the others only those in idsPueblos. */
	private JSONArray pueblosDe(int provincia, Set<Integer> idsPueblos) throws Exception {
		JSONArray filas = new JSONArray();
		for (JSONObject pueblo : pueblos.values()) {
			if (pueblo.getInt("provincia") != provincia || !idsPueblos.contains(pueblo.getInt("id"))) continue;
			filas.put(new JSONObject().put("id", pueblo.getInt("id")).put("pueblo", pueblo.getString("pueblo"))
					.put("latitud", String.valueOf(pueblo.getDouble("latitud"))).put("longitud", String.valueOf(pueblo.getDouble("longitud"))));
		}
		return filas;
	}

	private JSONObject provincia(int id) throws Exception {
		for (JSONObject prov : list(seed.getJSONArray("provincias"))) if (prov.getInt("id") == id) return prov;
		return null;
	}

	/** The user's notification setting for an item, "1" unless turned off. */
	private String avisos(String email, String tipo, int id) {
		return notificaciones.getOrDefault(email + "|" + tipo + "|" + id, true) ? "1" : "0";
	}

	/** The mean of the users' ratings, or the seed's until somebody rates. */
	private double valoracion(JSONObject negocio) throws Exception {
		Map<String, Double> notas = valoraciones.get(negocio.getInt("id"));
		if (notas == null || notas.isEmpty()) return negocio.getDouble("valoracion");
		double suma = 0;
		for (double nota : notas.values()) suma += nota;
		return suma / notas.size();
	}

	/** The rows' distancia in kilometres moved by a power of ten, for callers that read another unit. */
	private static JSONArray escala(JSONArray filas, int potencia) throws Exception {
		for (int i = 0; i < filas.length(); i++) {
			JSONObject fila = filas.getJSONObject(i);
			fila.put("distancia", new BigDecimal(fila.getString("distancia")).movePointRight(potencia).toPlainString());
		}
		return filas;
	}

	/** Kilometres from the request's position, as text; 0 without a position. */
	private String distancia(JSONObject negocio, Map<String, String> p) throws Exception {
		return p.containsKey("latitud") ? String.valueOf(km(negocio, p)) : "0";
	}

	private static double km(JSONObject negocio, Map<String, String> p) throws Exception {
		double lat1 = Math.toRadians(negocio.getDouble("latitud")), lat2 = Math.toRadians(Double.parseDouble(p.get("latitud")));
		double dLat = lat2 - lat1, dLon = Math.toRadians(Double.parseDouble(p.get("longitud")) - negocio.getDouble("longitud"));
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return Math.round(6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)) * 1000) / 1000.0;
	}

	/** Every word of the query, ignoring case and accents. */
	private static boolean contiene(String texto, String consulta) {
		String t = normal(texto);
		for (String palabra : normal(consulta).split("\\s+")) if (!t.contains(palabra)) return false;
		return true;
	}

	private static String normal(String s) {
		return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase().trim();
	}

	private static int entero(Map<String, String> p, String clave) {
		return (int) Double.parseDouble(p.getOrDefault(clave, "-1"));
	}

	private static List<JSONObject> hijos(JSONObject nodo) throws Exception {
		return nodo.has("subcategorias") ? list(nodo.getJSONArray("subcategorias")) : new ArrayList<>();
	}

	private static List<JSONObject> list(JSONArray array) throws Exception {
		List<JSONObject> lista = new ArrayList<>();
		for (int i = 0; i < array.length(); i++) lista.add(array.getJSONObject(i));
		return lista;
	}
}
