package stubserver;

/*
 * Replacement for the app's own server, which can't be had here: a small HTTP server on
 * 127.0.0.1:18765 that answers every ws_* request of com.renroza.web with the JSON the app reads,
 * keeping its state in memory, seeded from stubs/server/data.json. It also serves plain solid PNG
 * placeholders (/img/RRGGBB-WxH.png), the version document, a stand-in for Google Static Maps
 * (absolute-URI requests arriving through http.proxyHost) and a few /_stub/ paths for tests
 * (reset, state, qr, version?android=N.N: the version the version document names).
 * Start: ServerStub.ensureRunning() in-process, or main() (see README).
 */

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.*;
import java.util.zip.*;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import org.json.*;

public class ServerStub {
	public static final int PORT = 18765;
	public static final String BASE = "http://127.0.0.1:" + PORT + "/";
	public static final String KEY_PWD = "YOUR_AES_KEY_16B", KEY_DATOS = "AES_KEY_16_BYTES", KEY_QR = "AES_KEY_PLACEHOLDER";
	static final String[] PERFIL = { "nombre", "apaterno", "amaterno", "fecnac", "sexo", "edocivil", "cellphone", "telcasa", "cp", "estado",
			"mpo", "ciudad", "colonia", "calle", "numext", "numint", "ocupacion", "nivelesc", "hobbies", "idpais" };
	static final String[] CUSTOM = { "idtarjeta", "idimagen", "titulo", "compania", "vencimiento", "inicio", "codigo", "webusr", "webpwd",
			"telefono", "puntos", "notas" };
	static final DateTimeFormatter FECHA = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm"), DIA = DateTimeFormatter.ofPattern("yyyyMMdd");
	static JSONObject db;
	static boolean log;
	static final Map<String, byte[]> pngs = new ConcurrentHashMap<>();

	// ---- start ----

	/** Starts the server on a daemon thread unless something already answers on PORT. */
	public static synchronized void ensureRunning() {
		if (answers()) return;
		try {
			start();
		} catch (BindException e) {
			// another class loader (or process) got there first
		} catch (Exception e) {
			throw new IllegalStateException("stub server: " + e, e);
		}
		for (int i = 0; i < 50 && !answers(); i++) try { Thread.sleep(100); } catch (InterruptedException e) { break; }
	}

	static boolean answers() {
		try (Socket s = new Socket()) {
			s.connect(new InetSocketAddress("127.0.0.1", PORT), 300);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	static void start() throws Exception {
		cargar();
		ServerSocket ss = new ServerSocket();
		ss.setReuseAddress(true);
		ss.bind(new InetSocketAddress("127.0.0.1", PORT), 50);
		ExecutorService pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stub-server"); t.setDaemon(true); return t; });
		Thread t = new Thread(() -> {
			while (true) try {
				Socket s = ss.accept();
				pool.execute(() -> atender(s));
			} catch (IOException e) {
				if (ss.isClosed()) return;
			}
		}, "stub-server-accept");
		t.setDaemon(true);
		t.start();
	}

	/** Puts the server's state back to the data file's (also when it runs in another class loader). */
	public static void reset() throws IOException {
		ensureRunning();
		new URL(BASE + "_stub/reset").openStream().close();
	}

	/** The server's whole state as JSON text (users, their cards, history...), for tests to read. */
	public static String state() throws IOException {
		ensureRunning();
		try (InputStream in = new URL(BASE + "_stub/state").openStream()) { return new String(in.readAllBytes(), StandardCharsets.UTF_8); }
	}

	public static void main(String[] args) throws Exception {
		if (args.length == 2 && args[0].equals("qr")) { System.out.println(encrypt(args[1], KEY_QR)); return; }
		log = true;
		try {
			start();
		} catch (BindException e) {
			System.err.println("Port " + PORT + " is taken: is a stub server (or a test using one) already running?");
			System.exit(1);
		}
		System.out.println("Stub server on " + BASE + " (data " + dataFile() + ")");
		Thread.currentThread().join();
	}

	static File dataFile() {
		String p = System.getProperty("stubserver.data");
		if (p != null) return new File(p);
		for (File d = new File("").getAbsoluteFile(); d != null; d = d.getParentFile()) {
			File f = new File(d, "stubs/server/data.json");
			if (f.exists()) return f;
		}
		throw new IllegalStateException("stubs/server/data.json not found from " + new File("").getAbsolutePath());
	}

	static synchronized void cargar() throws IOException, JSONException {
		try (InputStream in = new FileInputStream(dataFile())) { db = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)); }
		long ahora = ahora();
		for (JSONObject c : lista(db, "comentarios")) c.put("ts", ahora - c.optLong("hace_dias") * 86400000L);
		for (JSONObject u : lista(db, "usuarios")) for (JSONObject h : lista(u, "historial")) h.put("ts", ahora - h.optLong("hace_dias") * 86400000L);
	}

	// ---- HTTP ----

	static void atender(Socket s) {
		try (s) {
			s.setSoTimeout(30000);
			InputStream in = new BufferedInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			String linea = leerLinea(in);
			if (linea == null || linea.isEmpty()) return;
			String[] rl = linea.split(" ");
			String metodo = rl[0], destino = rl.length > 1 ? rl[1] : "/", host = "";
			Map<String, String> h = new HashMap<>();
			for (String l; (l = leerLinea(in)) != null && !l.isEmpty();) {
				int c = l.indexOf(':');
				if (c > 0) h.put(l.substring(0, c).trim().toLowerCase(Locale.ROOT), l.substring(c + 1).trim());
			}
			if ("100-continue".equalsIgnoreCase(h.get("expect"))) { out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes()); out.flush(); }
			byte[] cuerpo = new byte[0];
			if ("chunked".equalsIgnoreCase(h.get("transfer-encoding"))) {
				ByteArrayOutputStream b = new ByteArrayOutputStream();
				for (int n; (n = Integer.parseInt(leerLinea(in).split(";")[0].trim(), 16)) > 0; leerLinea(in)) b.write(in.readNBytes(n));
				while (!leerLinea(in).isEmpty());
				cuerpo = b.toByteArray();
			} else if (h.containsKey("content-length")) cuerpo = in.readNBytes(Integer.parseInt(h.get("content-length")));
			// a proxied request names the whole URL: keep host and path apart
			if (destino.startsWith("http://") || destino.startsWith("https://")) {
				int i = destino.indexOf("//") + 2, j = destino.indexOf('/', i);
				host = destino.substring(i, j < 0 ? destino.length() : j);
				destino = j < 0 ? "/" : destino.substring(j);
			}
			int q = destino.indexOf('?');
			String ruta = q < 0 ? destino : destino.substring(0, q);
			Q p = new Q();
			form(q < 0 ? "" : destino.substring(q + 1), p);
			String ct = h.getOrDefault("content-type", "");
			if (cuerpo.length > 0 && (ct.isEmpty() || ct.contains("x-www-form-urlencoded"))) form(new String(cuerpo, StandardCharsets.UTF_8), p);
			Object[] r;
			try {
				r = responder(metodo, host, ruta, p);
			} catch (Exception e) {
				e.printStackTrace();
				r = new Object[] { 500, "application/json; charset=utf-8", error("500", "Error interno del servidor: " + e).toString() };
			}
			if (log) System.out.println(metodo + " " + (host.isEmpty() ? "" : "http://" + host) + ruta + " " + p + " -> " + r[0]);
			byte[] b = r[2] instanceof byte[] ? (byte[]) r[2] : r[2].toString().getBytes(StandardCharsets.UTF_8);
			out.write(("HTTP/1.1 " + r[0] + (r[0].equals(200) ? " OK" : " Error") + "\r\nContent-Type: " + r[1] + "\r\nContent-Length: "
					+ b.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			if (!metodo.equals("HEAD")) out.write(b);
			out.flush();
		} catch (Exception e) {
			if (log) System.out.println("connection: " + e);
		}
	}

	static String leerLinea(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1 && c != '\n') if (c != '\r') b.write(c);
		return c == -1 && b.size() == 0 ? null : b.toString(StandardCharsets.ISO_8859_1);
	}

	static void form(String s, Q p) {
		for (String par : s.split("&")) {
			if (par.isEmpty()) continue;
			int e = par.indexOf('=');
			try {
				p.put(URLDecoder.decode(e < 0 ? par : par.substring(0, e), "UTF-8"), e < 0 ? "" : URLDecoder.decode(par.substring(e + 1), "UTF-8"));
			} catch (Exception x) {
				p.put(e < 0 ? par : par.substring(0, e), e < 0 ? "" : par.substring(e + 1));
			}
		}
	}

	static Object[] responder(String metodo, String host, String ruta, Q p) throws Exception {
		String json = "application/json; charset=utf-8";
		// Only the size parameter of a Static Maps request is used: the reply is a single-colour
		// PNG, clamped to 1–2048 pixels a side and 640x400 when size is missing or unreadable,
		// whereas Google's service draws the map for the requested center, zoom and markers.
		if (ruta.equals("/maps/api/staticmap")) {
			int[] t = medidas(p.get("size"), 640, 400);
			return new Object[] { 200, "image/png", png(t[0], t[1], 0xE8E4D8) };
		}
		if (!host.isEmpty() && !host.startsWith("127.0.0.1") && !host.startsWith("localhost"))
			return new Object[] { 404, "text/plain", "No stand-in for http://" + host + ruta };
		if (ruta.startsWith("/img/") && ruta.endsWith(".png")) {
			String[] n = ruta.substring(5, ruta.length() - 4).split("-");
			int[] t = medidas(n.length > 1 ? n[1] : null, 300, 190);
			return new Object[] { 200, "image/png", png(t[0], t[1], Integer.parseInt(n[0], 16)) };
		}
		synchronized (ServerStub.class) {
			if (ruta.equals("/version.json")) return new Object[] { 200, json, new JSONObject().put("url", BASE).put("android", db.getString("version")).toString() };
			if (ruta.equals("/verificar")) return new Object[] { 200, "text/html; charset=utf-8", verificar(p) };
			if (ruta.startsWith("/_stub/")) return new Object[] { 200, json, admin(ruta.substring(7), p) };
			if (ruta.startsWith("/ws/")) {
				JSONObject r;
				try {
					r = ws(ruta.substring(4), p);
				} catch (Fallo f) {
					r = error(f.codigo, f.getMessage());
				}
				if (r == null) return new Object[] { 404, json, error("404", "Servicio no encontrado: " + ruta).toString() };
				return r.has("_texto") ? new Object[] { 200, "text/html; charset=utf-8", r.getString("_texto") } : new Object[] { 200, json, r.toString() };
			}
		}
		return new Object[] { 404, json, error("404", "No encontrado: " + ruta).toString() };
	}

	static int[] medidas(String s, int w, int h) {
		try {
			String[] t = s.split("x");
			return new int[] { Math.max(1, Math.min(2048, Integer.parseInt(t[0]))), Math.max(1, Math.min(2048, Integer.parseInt(t[1]))) };
		} catch (Exception e) {
			return new int[] { w, h };
		}
	}

	/** A solid-colour RGB PNG, written by hand (no java.awt). */
	static byte[] png(int w, int h, int rgb) throws IOException {
		String k = w + "x" + h + ":" + rgb;
		byte[] hecho = pngs.get(k);
		if (hecho != null) return hecho;
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		try (DeflaterOutputStream d = new DeflaterOutputStream(z)) {
			byte[] fila = new byte[1 + w * 3];
			for (int i = 0; i < w; i++) { fila[1 + i * 3] = (byte) (rgb >> 16); fila[2 + i * 3] = (byte) (rgb >> 8); fila[3 + i * 3] = (byte) rgb; }
			for (int y = 0; y < h; y++) d.write(fila);
		}
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		o.write(new byte[] { (byte) 137, 80, 78, 71, 13, 10, 26, 10 });
		byte[] ihdr = java.nio.ByteBuffer.allocate(13).putInt(w).putInt(h).put(new byte[] { 8, 2, 0, 0, 0 }).array();
		trozo(o, "IHDR", ihdr);
		trozo(o, "IDAT", z.toByteArray());
		trozo(o, "IEND", new byte[0]);
		if (pngs.size() > 300) pngs.clear();
		pngs.put(k, o.toByteArray());
		return o.toByteArray();
	}

	static void trozo(ByteArrayOutputStream o, String tipo, byte[] datos) throws IOException {
		DataOutputStream d = new DataOutputStream(o);
		d.writeInt(datos.length);
		byte[] t = tipo.getBytes(StandardCharsets.US_ASCII);
		d.write(t);
		d.write(datos);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(datos);
		d.writeInt((int) crc.getValue());
	}

	static String img(String color, int w, int h) { return BASE + "img/" + color + "-" + w + "x" + h + ".png"; }

	// ---- AES: AES/ECB/PKCS5Padding, key = UTF-8 bytes cut or zero-padded to 16, Base64 text ----

	public static String encrypt(String texto, String clave) {
		try {
			Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
			c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(clave.getBytes(StandardCharsets.UTF_8), 16), "AES"));
			return Base64.getEncoder().encodeToString(c.doFinal(texto.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static String decrypt(String base64, String clave) throws Exception {
		Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
		c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.copyOf(clave.getBytes(StandardCharsets.UTF_8), 16), "AES"));
		// a form value whose '+' was not escaped arrives as ' '
		return new String(c.doFinal(Base64.getMimeDecoder().decode(base64.trim().replace(' ', '+'))), StandardCharsets.UTF_8);
	}

	/** The text of a shop's QR code: the JSON the app reads, AES-encrypted with the QR key. */
	public static String codigo(String operacion, String idmembresia, String idrecompensa, String idsucursal, int cantidad) {
		return codigo(operacion, idmembresia, idrecompensa, idsucursal, cantidad, 0, 0, 0);
	}

	public static String codigo(String operacion, String idmembresia, String idrecompensa, String idsucursal, int cantidad, float metros,
			double latitud, double longitud) {
		try {
			JSONObject o = new JSONObject().put("operacion", operacion).put("idmembresia", idmembresia).put("idrecompensa", idrecompensa)
					.put("idsucursal", idsucursal).put("cantidad", "" + cantidad).put("metros", "" + metros).put("latitud", "" + latitud)
					.put("longitud", "" + longitud).put("tipo", "1");
			return encrypt(o.toString(), KEY_QR);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	// ---- helpers ----

	/** Request parameters; g() gives "" for a missing one. */
	static class Q extends LinkedHashMap<String, String> {
		String g(String k) { String v = get(k); return v == null ? "" : v; }
	}

	static class Fallo extends RuntimeException {
		final String codigo;

		Fallo(String codigo, String texto) {
			super(texto);
			this.codigo = codigo;
		}
	}

	static Fallo mal(String texto) { return new Fallo("1", texto); }

	static Fallo falta(String texto) { return new Fallo("2", texto); }

	static Fallo no(String texto) { return new Fallo("3", texto); }

	static JSONObject error(String codigo, String texto) {
		try {
			return new JSONObject().put("errorcode", codigo).put("errortext", texto);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	static JSONObject ok() throws Exception { return new JSONObject().put("errorcode", "0").put("errortext", ""); }

	static List<JSONObject> lista(JSONObject o, String k) {
		List<JSONObject> l = new ArrayList<>();
		JSONArray a = o.optJSONArray(k);
		for (int i = 0; a != null && i < a.length(); i++) l.add(a.optJSONObject(i));
		return l;
	}

	static JSONObject buscar(JSONObject o, String k, String campo, String valor) {
		for (JSONObject x : lista(o, k)) if (x.optString(campo).equals(valor)) return x;
		return null;
	}

	static boolean vacio(String s) { return s == null || s.trim().isEmpty() || s.equals("null") || s.equals("0"); }

	static String norm(String s) { return Normalizer.normalize(s == null ? "" : s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT).trim(); }

	static Set<String> csv(String s) {
		Set<String> r = new LinkedHashSet<>();
		if (s != null) for (String x : s.split(",")) if (!x.trim().isEmpty()) r.add(x.trim());
		return r;
	}

	static int entero(String s, int def) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return def;
		}
	}

	static double real(String s) {
		try {
			return Double.parseDouble(s.trim());
		} catch (Exception e) {
			return Double.NaN;
		}
	}

	static long ahora() { return Instant.now().toEpochMilli(); }

	static LocalDateTime fecha(long ts) { return LocalDateTime.ofInstant(Instant.ofEpochMilli(ts), ZoneId.systemDefault()); }

	static int nuevoId(JSONObject o, String k, String campo) {
		int m = 0;
		for (JSONObject x : lista(o, k)) m = Math.max(m, entero(x.optString(campo), 0));
		return m + 1;
	}

	/** No usable location: the app sends 0 without a fix. */
	static boolean sinUbicacion(double lat, double lon) { return Double.isNaN(lat) || Double.isNaN(lon) || (lat == 0 && lon == 0); }

	static double metros(double lat1, double lon1, double lat2, double lon2) {
		double dl = Math.toRadians(lat2 - lat1), dn = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dl / 2) * Math.sin(dl / 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dn / 2) * Math.sin(dn / 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	static int[] pantalla(Q q) { return medidas(q.g("screen"), 720, 1280); }

	// ---- the catalogue ----

	static JSONObject usuario(String id) {
		if (vacio(id)) throw no("Inicia sesión o regístrate para continuar");
		JSONObject u = buscar(db, "usuarios", "id", id);
		if (u == null) throw falta("Usuario no encontrado");
		return u;
	}

	static JSONObject usuarioOpcional(String id) { return vacio(id) ? null : buscar(db, "usuarios", "id", id); }

	static JSONObject porEmail(String email) {
		for (JSONObject u : lista(db, "usuarios")) if (u.optString("email").equalsIgnoreCase(email)) return u;
		return null;
	}

	static JSONObject membresia(String id) {
		if (vacio(id)) throw mal("Falta la membresía");
		JSONObject m = buscar(db, "membresias", "id", id);
		if (m == null) throw falta("Membresía no encontrada");
		return m;
	}

	static JSONObject recompensa(JSONObject m, String id) {
		JSONObject r = buscar(m, "recompensas", "id", id);
		if (r == null) throw falta("La recompensa no pertenece a " + m.optString("nombre"));
		return r;
	}

	static JSONObject empresa(JSONObject m) { return buscar(db, "empresas", "id", m.optString("empresa")); }

	static String pais(String idOrNombre, boolean porNombre) {
		if (vacio(idOrNombre) || idOrNombre.equals("-1")) return "1";
		for (JSONObject p : lista(db, "paises")) {
			if (p.optString("id").equals(idOrNombre.trim())) return p.optString("id");
			if (!porNombre) continue;
			Set<String> n = new HashSet<>(Arrays.asList(norm(p.optString("nombre"))));
			JSONArray a = p.optJSONArray("alias");
			for (int i = 0; a != null && i < a.length(); i++) n.add(norm(a.optString(i)));
			if (n.contains(norm(idOrNombre))) return p.optString("id");
		}
		throw mal("País no reconocido: " + idOrNombre);
	}

	static List<JSONObject> sucursalesDe(JSONObject m) {
		List<JSONObject> r = new ArrayList<>();
		Set<String> ids = csv(m.optString("sucursales"));
		for (JSONObject s : lista(db, "sucursales"))
			if (ids.contains("0") || ids.isEmpty() ? s.optString("empresa").equals(m.optString("empresa")) : ids.contains(s.optString("id"))) r.add(s);
		return r;
	}

	/** A reward's branches as the explicit list the app needs ("0" means all of the membership's). */
	static String sucursalesRec(JSONObject m, JSONObject r) {
		if (!r.optString("sucursales").equals("0")) return r.optString("sucursales");
		StringJoiner j = new StringJoiner(",");
		for (JSONObject s : sucursalesDe(m)) j.add(s.optString("id"));
		return j.toString();
	}

	static boolean activa(JSONObject x) { return !x.optString("activa", "1").equals("0"); }

	static boolean caducada(JSONObject r) {
		String f = r.optString("fechacaducidad");
		return f.length() == 8 && f.compareTo(LocalDate.now().format(DIA)) < 0;
	}

	static JSONObject mmbJson(JSONObject m, int[] pant) throws Exception {
		int w = Math.max(300, pant[0] * 9 / 10);
		JSONObject e = empresa(m);
		return new JSONObject().put("sid", m.getString("id")).put("idmembresia", m.getString("id")).put("nombre", m.optString("nombre"))
				.put("imagen", img(m.optString("color"), w, w * 63 / 100)).put("thumbnail", img(m.optString("color"), 200, 126))
				.put("desc", m.optString("desc")).put("autorizacion", m.optString("autorizacion", "0")).put("requisito", m.optString("requisito"))
				.put("fechamodif", m.optString("fechamodif")).put("tipo_membresia", m.optString("tipo")).put("nombre_puntos", m.optString("nombre_puntos"))
				.put("restriccionxdia", m.optString("restriccionxdia", "false")).put("idsucursales", m.optString("sucursales", "0"))
				.put("activa", activa(m) ? "1" : "0").put("nombre_empresa", e == null ? "" : e.optString("nombre"));
	}

	static JSONObject recJson(JSONObject m, JSONObject r) throws Exception {
		return new JSONObject().put("idrecompensa", r.getString("id")).put("titulo", r.optString("titulo")).put("desc", r.optString("desc"))
				.put("tipo", r.optString("tipo", m.optString("tipo"))).put("cantidad", r.optString("cantidad")).put("fechacaducidad", r.optString("fechacaducidad"))
				.put("tipocaducidad", entero(r.optString("tipocaducidad"), 1)).put("imagen", img(r.optString("color"), 240, 240))
				.put("imagenoff", img("D5D8DC", 96, 96)).put("imagenon", img(m.optString("color"), 96, 96)).put("sucursales", sucursalesRec(m, r))
				.put("info", r.optString("info")).put("restriccionxdia", r.optString("restriccionxdia", "false")).put("fechamodif", r.optString("fechamodif"));
	}

	static JSONObject sucJson(JSONObject s) throws Exception {
		JSONObject e = buscar(db, "empresas", "id", s.optString("empresa"));
		return new JSONObject().put("idsucursal", s.getString("id")).put("idempresa", s.optString("empresa")).put("nombre", s.optString("nombre"))
				.put("latitud", "" + s.optDouble("lat")).put("longitud", "" + s.optDouble("lon")).put("direccion", s.optString("direccion"))
				.put("nombre_empresa", e == null ? "" : e.optString("nombre")).put("idfoursquare", s.optString("idfoursquare"));
	}

	// ---- a user's cards ----

	static JSONObject tarjeta(JSONObject u, String idm) { return buscar(u, "membresias", "id", idm); }

	static boolean canjeada(JSONObject u, JSONObject r) {
		if (u == null) return false;
		for (JSONObject t : lista(u, "membresias")) {
			JSONArray c = t.optJSONArray("canjeadas");
			for (int i = 0; c != null && i < c.length(); i++) if (c.optString(i).equals(r.optString("id"))) return true;
		}
		return false;
	}

	/** The rewards a user (or nobody) can still see in a membership. */
	static List<JSONObject> vigentes(JSONObject m, JSONObject u) {
		List<JSONObject> l = new ArrayList<>();
		for (JSONObject r : lista(m, "recompensas")) if (activa(r) && !canjeada(u, r)) l.add(r);
		return l;
	}

	static void historial(JSONObject u, JSONObject m, String rec, int cant, boolean abono) throws Exception {
		if (!u.has("historial")) u.put("historial", new JSONArray());
		u.getJSONArray("historial").put(new JSONObject().put("membresia", m.getString("id")).put("recompensa", rec).put("cantidad", "" + cant)
				.put("abono", abono ? "1" : "0").put("ts", ahora()));
	}

	/** Whether the user already made this kind of movement today (for restriccionxdia). */
	static boolean hoy(JSONObject u, JSONObject m, String rec, boolean abono) {
		LocalDate d = LocalDate.now();
		for (JSONObject h : lista(u, "historial"))
			if (h.optString("membresia").equals(m.optString("id")) && h.optString("abono").equals(abono ? "1" : "0") && (rec == null || h.optString("recompensa").equals(rec))
					&& fecha(h.optLong("ts")).toLocalDate().equals(d)) return true;
		return false;
	}

	static void correo(JSONObject u, String asunto, String texto) throws Exception {
		if (!db.has("correos")) db.put("correos", new JSONArray());
		db.getJSONArray("correos").put(new JSONObject().put("para", u.optString("email")).put("asunto", asunto).put("texto", texto).put("fecha", fecha(ahora()).format(FECHA)));
	}

	static String token() { return Long.toString(new Random().nextLong() & Long.MAX_VALUE, 36); }

	static JSONObject nuevoUsuario(String email) throws Exception {
		JSONObject u = new JSONObject().put("id", "" + nuevoId(db, "usuarios", "id")).put("email", email).put("pwd", "").put("idfb", "")
				.put("verificado", "0").put("token_verif", token()).put("perfil", new JSONObject()).put("membresias", new JSONArray())
				.put("custom", new JSONArray()).put("historial", new JSONArray()).put("alta", fecha(ahora()).format(FECHA));
		db.getJSONArray("usuarios").put(u);
		return u;
	}

	static void pedirVerificacion(JSONObject u) throws Exception {
		if (!u.has("token_verif")) u.put("token_verif", token());
		correo(u, "Verifica tu correo", "Confirma tu cuenta en " + BASE + "verificar?u=" + u.getString("id") + "&t=" + u.getString("token_verif"));
	}

	static String verificar(Q p) throws Exception {
		JSONObject u = usuarioOpcional(p.get("u"));
		if (u == null || !u.optString("token_verif").equals(p.get("t"))) return "<p>El enlace de verificación no es válido.</p>";
		u.put("verificado", "1");
		return "<p>Tu correo " + u.optString("email") + " quedó verificado.</p>";
	}

	// ---- test paths ----

	static String admin(String que, Q p) throws Exception {
		switch (que) {
		case "reset":
			cargar();
			return ok().toString();
		case "state":
			return db.toString(1);
		case "version":
			db.put("version", p.getOrDefault("android", "1.0"));
			return ok().toString();
		case "qr":
			return ok().put("codigo", codigo(p.getOrDefault("operacion", "abonar"), p.get("idmembresia"), p.getOrDefault("idrecompensa", "0"),
					p.get("idsucursal"), entero(p.getOrDefault("cantidad", "1"), 1), (float) real(p.getOrDefault("metros", "0")),
					real(p.getOrDefault("latitud", "0")), real(p.getOrDefault("longitud", "0")))).toString();
		default:
			return error("404", "No existe /_stub/" + que).toString();
		}
	}

	// ---- the app's requests (path ws/<name of the ws_* string without ws_>) ----

	static JSONObject ws(String n, Q q) throws Exception {
		switch (n) {
		case "user_register": return registro(q);
		case "user_login": return login(q);
		case "facebook_login": return facebook(q);
		case "user_recoverpwd": return recuperar(q);
		case "user_changepwd": return cambiarPwd(q);
		case "user_verify": return ok().put("verificado", usuario(q.g("idusuario")).optString("verificado", "0"));
		case "user_verifypost": return reenviarVerificacion(q);
		case "user_push": return push(q);
		case "user_update": return actualizarPerfil(q);
		case "sync_datos": return syncDatos(q);
		case "sync_mmb": return syncMmb(q);
		case "url_privacidad": return new JSONObject().put("_texto", db.optString("privacidad"));
		case "getlist_paginado": return paginado(q);
		case "membresia_search": return buscarMembresias(q);
		case "getlist_home": return recientes(q);
		case "getlist_cercanas": return cercanas(q);
		case "get_membresia": return ok().put("listado", new JSONArray().put(mmbJson(membresia(q.g("idmembresia")), pantalla(q))));
		case "getinfo_xid": return infoEmpresa(membresia(q.g("idmembresia")));
		case "deltammb_update": return deltaMembresias(q);
		case "user_membresia_register": return registrarMembresia(q);
		case "delete_membresia": return borrarMembresia(q);
		case "rewards_delta": return deltaRecompensas(q);
		case "reward_getinfo": return infoRecompensa(q);
		case "recompensa_addpoint": return transaccion(q, true);
		case "recompensa_redimir": return transaccion(q, false);
		case "historial_transacciones": return transacciones(q);
		case "sucursales_list": return sucursalesCercanas(q);
		case "sucursales_xid": return sucursalesMmb(q);
		case "checkin": return checkin(q);
		case "promoxmmb_list": return promos(q, q.g("idmembresia").equals("0") ? "0" : membresia(q.g("idmembresia")).getString("id"));
		case "promo_setlike": return like(q);
		case "comment_list": return comentarios(q);
		case "set_comment": return comentar(q);
		case "get_cp": return codigoPostal(q);
		case "customs_getcards": return artes();
		case "customs_savecard": return guardarCustom(q);
		case "customs_deletecard": return borrarCustom(q);
		default: return null;
		}
	}

	// account

	static JSONObject registro(Q q) throws Exception {
		String email = q.g("email").trim().toLowerCase(Locale.ROOT), pwd = q.g("pwd");
		if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw mal("El correo no es válido");
		if (pwd.length() < 4) throw mal("La contraseña debe tener al menos 4 caracteres");
		if (porEmail(email) != null) throw no("El correo " + email + " ya está registrado");
		String pais = pais(q.g("idpais"), false);
		JSONObject u = nuevoUsuario(email).put("pwd", pwd).put("idplat", q.g("idplat"));
		u.getJSONObject("perfil").put("idpais", pais).put("cellphone", q.g("telefono").trim());
		pedirVerificacion(u);
		return ok().put("idusuario", u.getString("id"));
	}

	static JSONObject login(Q q) throws Exception {
		String email = q.g("email").trim(), pwd = q.g("pwd");
		if (email.isEmpty() || pwd.isEmpty()) throw mal("Escribe tu correo y tu contraseña");
		JSONObject u = porEmail(email);
		if (u == null) throw falta("No hay ninguna cuenta con el correo " + email);
		if (u.optString("pwd").isEmpty() && u.optString("pwdtemp").isEmpty())
			throw no("Esta cuenta se creó con Facebook: entra con Facebook o recupera tu contraseña");
		if (!pwd.equals(u.optString("pwd")) && !pwd.equals(u.optString("pwdtemp"))) throw no("Contraseña incorrecta");
		if (pwd.equals(u.optString("pwdtemp"))) u.put("pwd", pwd).remove("pwdtemp");
		return ok().put("idusuario", u.getString("id"));
	}

	static JSONObject facebook(Q q) throws Exception {
		String idfb = q.g("idfb").trim(), email = q.g("email").trim().toLowerCase(Locale.ROOT);
		if (vacio(idfb)) throw mal("Falta el identificador de Facebook");
		String pais = pais(q.g("pais"), true);
		JSONObject u = buscar(db, "usuarios", "idfb", idfb);
		if (u == null && !email.isEmpty()) {
			u = porEmail(email);
			if (u != null && !u.optString("idfb").isEmpty()) throw no("El correo " + email + " ya está ligado a otra cuenta de Facebook");
		}
		if (u == null) u = nuevoUsuario(email).put("verificado", email.isEmpty() ? "0" : "1");
		u.put("idfb", idfb).put("idplat", q.g("idplat"));
		JSONObject pf = u.getJSONObject("perfil");
		String[][] campos = { { "nombre", "nombre" }, { "apaterno", "apaterno" }, { "nacimiento", "fecnac" }, { "sexo", "sexo" } };
		for (String[] c : campos) if (pf.optString(c[1]).isEmpty() && !vacio(q.get(c[0]))) pf.put(c[1], q.get(c[0]).trim());
		if (pf.optString("idpais").isEmpty()) pf.put("idpais", pais);
		return ok().put("idusuario", u.getString("id"));
	}

	static JSONObject recuperar(Q q) throws Exception {
		String email = q.g("email").trim();
		if (email.isEmpty()) throw mal("Escribe tu correo");
		JSONObject u = porEmail(email);
		if (u == null) throw falta("No hay ninguna cuenta con el correo " + email);
		String temp = token().substring(0, 6);
		u.put("pwdtemp", temp);
		correo(u, "Recupera tu contraseña", "Tu contraseña temporal es " + temp + ". Cámbiala al entrar.");
		return ok();
	}

	static JSONObject cambiarPwd(Q q) throws Exception {
		JSONObject u = usuario(q.g("idusuario"));
		String pwd;
		try {
			pwd = decrypt(q.g("pwd"), KEY_PWD);
		} catch (Exception e) {
			throw mal("No se pudo leer la contraseña cifrada");
		}
		if (pwd.length() < 4) throw mal("La contraseña debe tener al menos 4 caracteres");
		u.put("pwd", pwd).remove("pwdtemp");
		return ok();
	}

	static JSONObject reenviarVerificacion(Q q) throws Exception {
		JSONObject u = usuario(q.g("idusuario"));
		if (u.optString("verificado").equals("1")) throw no("Tu correo ya está verificado");
		if (u.optString("email").isEmpty()) throw mal("Tu cuenta no tiene correo");
		pedirVerificacion(u);
		return ok();
	}

	static JSONObject push(Q q) throws Exception {
		String token = q.g("token").trim();
		if (vacio(token)) throw mal("Falta el token de notificaciones");
		JSONObject u = usuarioOpcional(q.g("idusuario"));
		if (u != null) u.put("token", token).put("idplat", q.g("idplat"));
		else {
			if (!db.has("dispositivos")) db.put("dispositivos", new JSONArray());
			db.getJSONArray("dispositivos").put(token);
		}
		return ok();
	}

	static JSONObject actualizarPerfil(Q q) throws Exception {
		JSONObject u = usuario(q.g("idusuario")), pf = u.getJSONObject("perfil");
		String fn = q.g("fecnac").trim(), sexo = q.g("sexo").trim(), cp = q.g("cp").trim();
		if (!fn.isEmpty() && !fn.matches("\\d{8}")) throw mal("La fecha de nacimiento no es válida");
		if (!sexo.matches("[0-2]?")) throw mal("El sexo no es válido");
		if (!cp.isEmpty() && !cp.matches("\\d{4,6}")) throw mal("El código postal no es válido");
		String pais = q.containsKey("idpais") ? pais(q.g("idpais"), true) : pf.optString("idpais", "1");
		for (String k : PERFIL) if (q.containsKey(k)) pf.put(k, q.get(k).trim());
		pf.put("idpais", pais);
		return ok();
	}

	static JSONObject syncDatos(Q q) throws Exception {
		JSONObject pf = usuario(q.g("idusuario")).getJSONObject("perfil"), d = new JSONObject();
		for (String k : PERFIL) {
			String v = pf.optString(k);
			d.put(k, v.isEmpty() ? "" : encrypt(v, KEY_DATOS));
		}
		return ok().put("datos", new JSONArray().put(d));
	}

	static JSONObject syncMmb(Q q) throws Exception {
		JSONObject u = usuario(q.g("idusuario"));
		int[] pant = pantalla(q);
		JSONArray mm = new JSONArray(), cc = new JSONArray();
		for (JSONObject t : lista(u, "membresias")) {
			JSONObject m = buscar(db, "membresias", "id", t.optString("id"));
			if (m == null) continue;
			JSONObject j = mmbJson(m, pant).put("puntos", "" + t.optInt("puntos")).put("fecharegistro", t.optString("registro"))
					.put("mmbfechamodif", m.optString("fechamodif"));
			JSONArray rr = new JSONArray();
			JSONObject sellos = t.optJSONObject("sellos");
			for (JSONObject r : vigentes(m, u)) rr.put(recJson(m, r).put("sellos", sellos == null ? 0 : sellos.optInt(r.getString("id"))));
			mm.put(j.put("recompensas", rr));
		}
		for (JSONObject c : lista(u, "custom")) {
			JSONObject j = new JSONObject();
			for (String k : CUSTOM) j.put(k, c.optString(k));
			JSONObject a = buscar(db, "artes", "id", c.optString("idimagen"));
			cc.put(j.put("imagen", a == null ? "" : img(a.optString("color"), 600, 378)));
		}
		return ok().put("membresias", mm).put("membresias_custom", cc);
	}

	// catalogue

	static List<JSONObject> delPais(Q q) {
		String pais = pais(q.g("idpais"), true);
		List<JSONObject> l = new ArrayList<>();
		for (JSONObject m : lista(db, "membresias")) if (activa(m) && m.optString("pais").equals(pais)) l.add(m);
		return l;
	}

	static JSONObject paginado(Q q) throws Exception {
		Set<String> mias = csv(q.g("idmembresias"));
		int ultimo = entero(q.getOrDefault("lastidmembresia", "0"), 0), n = db.optInt("pagina", 10);
		List<JSONObject> l = delPais(q);
		l.sort(Comparator.comparingInt(m -> entero(m.optString("id"), 0)));
		JSONArray a = new JSONArray();
		for (JSONObject m : l)
			if (a.length() < n && entero(m.optString("id"), 0) > ultimo && !mias.contains(m.optString("id"))) a.put(mmbJson(m, pantalla(q)));
		return ok().put("listado", a);
	}

	static JSONObject buscarMembresias(Q q) throws Exception {
		String t = norm(q.g("membresia"));
		if (t.isEmpty()) throw mal("Escribe el nombre de la membresía que buscas");
		JSONArray a = new JSONArray();
		for (JSONObject m : delPais(q)) {
			JSONObject e = empresa(m);
			if ((norm(m.optString("nombre")) + " " + norm(m.optString("desc")) + " " + (e == null ? "" : norm(e.optString("nombre")))).contains(t))
				a.put(mmbJson(m, pantalla(q)));
		}
		return ok().put("listado", a);
	}

	static JSONObject recientes(Q q) throws Exception {
		List<JSONObject> l = delPais(q);
		l.sort((x, y) -> y.optString("alta").compareTo(x.optString("alta")));
		JSONArray a = new JSONArray();
		for (JSONObject m : l.subList(0, Math.min(10, l.size())))
			a.put(new JSONObject().put("idmembresia", m.getString("id")).put("thumbnail", img(m.optString("color"), 200, 126)).put("nombre", m.optString("nombre")));
		return ok().put("membresias", a);
	}

	static JSONObject cercanas(Q q) throws Exception {
		double lat = real(q.g("slat")), lon = real(q.g("slon"));
		if (sinUbicacion(lat, lon)) throw no("No sabemos dónde estás: activa tu GPS para ver las membresías cercanas");
		double dist = real(q.getOrDefault("distancia", "5000"));
		if (Double.isNaN(dist) || dist <= 0) dist = 5000;
		Map<JSONObject, Double> cerca = new HashMap<>();
		for (JSONObject m : lista(db, "membresias")) {
			if (!activa(m)) continue;
			for (JSONObject s : sucursalesDe(m)) {
				double d = metros(lat, lon, s.optDouble("lat"), s.optDouble("lon"));
				if (d <= dist && d < cerca.getOrDefault(m, Double.MAX_VALUE)) cerca.put(m, d);
			}
		}
		List<JSONObject> l = new ArrayList<>(cerca.keySet());
		l.sort(Comparator.comparingDouble(cerca::get));
		JSONArray a = new JSONArray();
		for (JSONObject m : l)
			a.put(new JSONObject().put("idmembresia", m.getString("id")).put("thumbnail", img(m.optString("color"), 200, 126)).put("nombre", m.optString("nombre"))
					.put("metros", "" + Math.round(cerca.get(m))));
		return ok().put("membresias", a);
	}

	static JSONObject infoEmpresa(JSONObject m) throws Exception {
		JSONObject e = empresa(m);
		if (e == null) throw falta("La membresía no tiene empresa");
		return ok().put("nombre_empresa", e.optString("nombre")).put("descripcion_empresa", e.optString("desc")).put("idempresa", e.optString("id"))
				.put("idmembresia", m.getString("id")).put("nombre", m.optString("nombre")).put("descripcion_membresia", m.optString("desc"))
				.put("thumbnail", img(m.optString("color"), 200, 126)).put("imagenfull", img(m.optString("color"), 648, 408))
				.put("telefono_empresa", e.optString("telefono")).put("mail_empresa", e.optString("mail")).put("web_empresa", e.optString("web"))
				.put("tipo_membresia", entero(m.optString("tipo"), 1)).put("nombre_puntos", m.optString("nombre_puntos")).put("fechamodif", m.optString("fechamodif"));
	}

	static JSONObject deltaMembresias(Q q) throws Exception {
		JSONArray l;
		try {
			l = new JSONArray(q.getOrDefault("membresias", "[]"));
		} catch (JSONException e) {
			throw mal("La lista de membresías no es válida");
		}
		JSONArray a = new JSONArray();
		for (int i = 0; i < l.length(); i++) {
			JSONObject x = l.optJSONObject(i);
			if (x == null || !x.has("fechamodif")) continue;
			JSONObject m = buscar(db, "membresias", "id", x.optString("id"));
			if (m != null && !m.optString("fechamodif").equals(x.optString("fechamodif")))
				a.put(new JSONObject().put("id", m.getString("id")).put("desc", m.optString("desc")).put("fechamodif", m.optString("fechamodif"))
						.put("imagen", img(m.optString("color"), 648, 408)).put("nombre", m.optString("nombre")).put("requisito", m.optString("requisito")));
		}
		return ok().put("listado", a);
	}

	static JSONObject registrarMembresia(Q q) throws Exception {
		JSONObject u = usuario(q.g("idusuario")), m = membresia(q.g("idmembresia"));
		if (tarjeta(u, m.getString("id")) != null) return ok();
		if (!activa(m)) throw no("La membresía " + m.optString("nombre") + " ya no acepta registros");
		u.getJSONArray("membresias").put(new JSONObject().put("id", m.getString("id")).put("registro", LocalDate.now().format(DIA)).put("puntos", 0)
				.put("sellos", new JSONObject()).put("canjeadas", new JSONArray()));
		return ok();
	}

	static JSONObject borrarMembresia(Q q) throws Exception {
		JSONObject u = usuario(q.g("idusuario"));
		String id = q.g("idmembresia");
		membresia(id);
		JSONArray a = u.getJSONArray("membresias");
		for (int i = 0; i < a.length(); i++) if (a.getJSONObject(i).optString("id").equals(id)) a.remove(i--);
		return ok();
	}

	static JSONObject deltaRecompensas(Q q) throws Exception {
		JSONObject m = membresia(q.g("idmembresia")), u = usuarioOpcional(q.g("idusuario"));
		List<String> ids = new ArrayList<>(), fechas = Arrays.asList(q.g("fechas").split(",", -1));
		for (String s : q.g("recompensas").split(",")) ids.add(s.trim());
		JSONArray modif = new JSONArray(), nuevas = new JSONArray();
		StringJoiner desactivas = new StringJoiner(",");
		List<JSONObject> vig = vigentes(m, u);
		for (int i = 0; i < ids.size(); i++) {
			if (vacio(ids.get(i))) continue;
			JSONObject r = buscar(m, "recompensas", "id", ids.get(i));
			if (r == null || !vig.contains(r)) desactivas.add(ids.get(i));
			else if (!r.optString("fechamodif").equals(i < fechas.size() ? fechas.get(i).trim() : "")) {
				JSONObject j = recJson(m, r);
				for (String k : new String[] { "tipo", "fechacaducidad", "tipocaducidad", "cantidad", "restriccionxdia" }) j.remove(k);
				modif.put(j);
			}
		}
		JSONObject t = u == null ? null : tarjeta(u, m.getString("id"));
		for (JSONObject r : vig)
			if (!ids.contains(r.getString("id")))
				nuevas.put(recJson(m, r).put("sellos", t == null || t.optJSONObject("sellos") == null ? 0 : t.getJSONObject("sellos").optInt(r.getString("id"))));
		return ok().put("listamodif", modif).put("recompensas", nuevas).put("desactivas", desactivas.toString());
	}

	static JSONObject infoRecompensa(Q q) throws Exception {
		JSONObject m = membresia(q.g("idmembresia")), r = recompensa(m, q.g("idrecompensa")), u = usuarioOpcional(q.g("idusuario"));
		if (!activa(r) || caducada(r)) throw no("La recompensa " + r.optString("titulo") + " ya no está vigente");
		if (canjeada(u, r)) throw no("Ya canjeaste la recompensa " + r.optString("titulo"));
		return ok().put("recompensa", recJson(m, r));
	}

	// stamps and points

	static JSONObject transaccion(Q q, boolean abono) throws Exception {
		JSONObject u = usuario(q.g("idusuario")), c;
		try {
			c = new JSONObject(decrypt(q.g("codigo"), KEY_QR));
		} catch (Exception e) {
			throw mal("El código escaneado no es válido");
		}
		String op = c.optString("operacion"), idm = c.optString("idmembresia"), idr = c.optString("idrecompensa", "0"), ids = c.optString("idsucursal");
		if (!op.equals(abono ? "abonar" : "redimir")) throw mal(abono ? "El código no es un código de abono" : "El código no es un código de canje");
		if (!idm.equals(q.g("idmembresia")) || !ids.equals(q.g("idsucursal")) || !idr.equals(q.getOrDefault("idrecompensa", "0")))
			throw mal("El código no corresponde a la membresía, recompensa o sucursal enviadas");
		JSONObject m = membresia(idm), t = tarjeta(u, idm), suc = buscar(db, "sucursales", "id", ids);
		if (!activa(m)) throw no("La membresía " + m.optString("nombre") + " ya no está activa");
		if (t == null) throw no("No tienes la membresía " + m.optString("nombre"));
		if (suc == null || !sucursalesDe(m).contains(suc)) throw no("La sucursal no participa en " + m.optString("nombre"));
		int cant = entero(c.optString("cantidad"), -1);
		JSONObject sellos = t.has("sellos") ? t.getJSONObject("sellos") : new JSONObject();
		t.put("sellos", sellos);
		if (!t.has("canjeadas")) t.put("canjeadas", new JSONArray());
		JSONObject r = vacio(idr) ? null : recompensa(m, idr), res = ok();
		if (r != null) {
			if (!activa(r) || caducada(r)) throw no("La recompensa " + r.optString("titulo") + " ya no está vigente");
			if (canjeada(u, r)) throw no("Ya canjeaste la recompensa " + r.optString("titulo"));
		}
		boolean porDia = m.optString("tipo").equals("1") ? r != null && r.optString("restriccionxdia").equalsIgnoreCase("true")
				: m.optString("restriccionxdia").equalsIgnoreCase("true");
		String titulo = r == null ? "" : r.optString("titulo");
		if (porDia && hoy(u, m, m.optString("tipo").equals("1") ? titulo : null, abono))
			throw no("Solo es posible " + (abono ? "abonar" : "canjear") + " una vez por día en " + (m.optString("tipo").equals("1") ? titulo : m.optString("nombre")));
		if (m.optString("tipo").equals("1")) {
			if (r == null) throw mal("Falta la recompensa del código");
			if (!csv(sucursalesRec(m, r)).contains(ids)) throw no("La recompensa " + titulo + " no es válida en " + suc.optString("nombre"));
			int tiene = sellos.optInt(idr), necesita = entero(r.optString("cantidad"), 0);
			if (abono) {
				if (necesita > 0 && tiene >= necesita) throw no("Ya completaste los sellos de " + titulo + ": escanea el código de canje para reclamar tu premio");
				sellos.put(idr, tiene + 1);
				historial(u, m, titulo, 1, true);
			} else {
				if (tiene < necesita) throw no("Aún no tienes los sellos necesarios para " + titulo + " (" + tiene + " de " + necesita + ")");
				sellos.put(idr, 0);
				if (r.optString("tipocaducidad").equals("2")) t.getJSONArray("canjeadas").put(idr);
				historial(u, m, titulo, necesita, false);
			}
			res.put("sellos", "" + sellos.optInt(idr));
		} else {
			int puntos = t.optInt("puntos"), qc = entero(q.g("cantidad"), -1);
			String np = m.optString("nombre_puntos", "puntos");
			if (abono) {
				if (cant <= 0) throw mal("La cantidad del código no es válida");
				if (qc != cant) throw mal("La cantidad enviada no coincide con la del código");
				t.put("puntos", puntos + cant);
				historial(u, m, r == null ? cant + " " + np : titulo, cant, true);
			} else {
				if (r == null) throw mal("Falta la recompensa del código");
				int precio = entero(r.optString("cantidad"), 0);
				if (puntos < precio) throw no("No tienes suficientes " + np + " para " + titulo + " (" + puntos + " de " + precio + ")");
				t.put("puntos", puntos - precio);
				if (r.optString("tipocaducidad").equals("2")) t.getJSONArray("canjeadas").put(idr);
				historial(u, m, titulo, precio, false);
			}
			res.put("puntos", "" + t.optInt("puntos"));
		}
		return res;
	}

	static JSONObject transacciones(Q q) throws Exception {
		JSONObject u = usuario(q.g("idusuario"));
		String idm = q.g("idmembresia");
		if (!vacio(idm)) membresia(idm);
		int semanas = entero(q.getOrDefault("semana", "0"), 0);
		String abono = q.getOrDefault("abono", "1").equals("0") ? "0" : "1";
		LocalDateTime desde = semanas <= 0 ? LocalDate.now().atStartOfDay() : LocalDateTime.now().minusWeeks(semanas);
		List<JSONObject> l = new ArrayList<>();
		for (JSONObject h : lista(u, "historial"))
			if ((vacio(idm) || h.optString("membresia").equals(idm)) && h.optString("abono").equals(abono) && !fecha(h.optLong("ts")).isBefore(desde)) l.add(h);
		l.sort((x, y) -> Long.compare(y.optLong("ts"), x.optLong("ts")));
		JSONArray a = new JSONArray();
		for (JSONObject h : l)
			a.put(new JSONObject().put("recompensa", h.optString("recompensa")).put("cantidad", h.optString("cantidad")).put("fecha", fecha(h.optLong("ts")).format(FECHA)));
		return ok().put("transacciones", a);
	}

	// branches, check-in, promotions, comments

	static JSONObject sucursalesCercanas(Q q) throws Exception {
		double lat = real(q.g("slat")), lon = real(q.g("slon"));
		int n = entero(q.getOrDefault("cantidad", "50"), 50);
		List<JSONObject> l = lista(db, "sucursales");
		if (!sinUbicacion(lat, lon)) l.sort(Comparator.comparingDouble(s -> metros(lat, lon, s.optDouble("lat"), s.optDouble("lon"))));
		JSONArray a = new JSONArray();
		for (JSONObject s : l.subList(0, Math.max(0, Math.min(n, l.size())))) a.put(sucJson(s));
		return ok().put("sucursales", a);
	}

	static JSONObject sucursalesMmb(Q q) throws Exception {
		JSONArray a = new JSONArray();
		for (JSONObject s : sucursalesDe(membresia(q.g("idmembresia")))) a.put(sucJson(s));
		return ok().put("sucursales", a);
	}

	static JSONObject checkin(Q q) throws Exception {
		JSONObject u = usuario(q.g("idusuario")), s = buscar(db, "sucursales", "id", q.g("idsucursal"));
		if (s == null) throw falta("Sucursal no encontrada");
		String idm = q.g("idmembresia");
		if (!vacio(idm) && !idm.equals(s.optString("empresa"))) {
			JSONObject m = buscar(db, "membresias", "id", idm);
			if (m == null || !sucursalesDe(m).contains(s)) throw no("La sucursal " + s.optString("nombre") + " no pertenece a esa membresía");
		}
		double lat = real(q.g("slat")), lon = real(q.g("slon"));
		int lejos = db.optInt("checkin_metros", 500);
		if (!sinUbicacion(lat, lon)) {
			double d = metros(lat, lon, s.optDouble("lat"), s.optDouble("lon"));
			if (d > lejos) throw no("Estás a " + Math.round(d) + " m de " + s.optString("nombre") + ": acércate para hacer check-in");
		}
		if (!u.has("checkins")) u.put("checkins", new JSONArray());
		LocalDate hoy = LocalDate.now();
		for (JSONObject c : lista(u, "checkins"))
			if (c.optString("sucursal").equals(s.getString("id")) && fecha(c.optLong("ts")).toLocalDate().equals(hoy)) throw no("Ya hiciste check-in hoy en " + s.optString("nombre"));
		u.getJSONArray("checkins").put(new JSONObject().put("sucursal", s.getString("id")).put("ts", ahora()));
		return ok();
	}

	static JSONObject promos(Q q, String idm) throws Exception {
		JSONObject u = usuarioOpcional(q.g("idusuario"));
		int[] pant = pantalla(q);
		JSONArray a = new JSONArray();
		for (JSONObject p : lista(db, "promociones")) {
			JSONObject m = buscar(db, "membresias", "id", p.optString("membresia"));
			if (!activa(p) || m == null || !(idm.equals("0") || m.getString("id").equals(idm))) continue;
			JSONArray quien = p.optJSONArray("les_gusta");
			boolean gusta = false;
			for (int i = 0; u != null && quien != null && i < quien.length(); i++) gusta |= quien.optString(i).equals(u.getString("id"));
			a.put(new JSONObject().put("idpromo", p.getString("id")).put("imagen", img(p.optString("color"), Math.max(300, pant[0] * 9 / 10), Math.max(200, pant[0] * 6 / 10)))
					.put("like", gusta ? "1" : "0").put("likesCount", "" + (p.optInt("likes") + (quien == null ? 0 : quien.length()))));
		}
		return ok().put("promociones", a);
	}

	static JSONObject like(Q q) throws Exception {
		String idu = q.g("idUsuario");
		if (vacio(idu)) throw no("Inicia sesión para dar Me gusta");
		JSONObject u = usuario(idu), p = buscar(db, "promociones", "id", q.g("idPromo"));
		if (p == null || !activa(p)) throw falta("La promoción ya no existe");
		if (!p.has("les_gusta")) p.put("les_gusta", new JSONArray());
		JSONArray quien = p.getJSONArray("les_gusta");
		for (int i = 0; i < quien.length(); i++) if (quien.optString(i).equals(u.getString("id"))) quien.remove(i--);
		if (q.getOrDefault("Like", "1").equals("1")) quien.put(u.getString("id"));
		return ok().put("likesCount", "" + (p.optInt("likes") + quien.length()));
	}

	static JSONObject comentarios(Q q) throws Exception {
		String[][] filtros = { { "idempresa", "empresa" }, { "idsucursal", "sucursal" }, { "idmembresia", "membresia" }, { "idrecompensa", "recompensa" }, { "idusuario", "usuario" } };
		List<JSONObject> l = new ArrayList<>();
		sig: for (JSONObject c : lista(db, "comentarios")) {
			for (String[] f : filtros) if (!vacio(q.get(f[0])) && !c.optString(f[1]).equals(q.get(f[0]).trim())) continue sig;
			l.add(c);
		}
		l.sort((x, y) -> Long.compare(y.optLong("ts"), x.optLong("ts")));
		JSONArray a = new JSONArray();
		for (JSONObject c : l)
			a.put(new JSONObject().put("idcomentario", c.getString("id")).put("fecha", fecha(c.optLong("ts")).format(FECHA)).put("comment", c.optString("comment"))
					.put("numstars", c.optString("numstars")));
		return ok().put("comentarios", a);
	}

	static JSONObject comentar(Q q) throws Exception {
		if (vacio(q.g("idusuario"))) throw no("Inicia sesión para calificar");
		JSONObject u = usuario(q.g("idusuario")), m = membresia(q.g("idmembresia"));
		int estrellas = entero(q.g("numstars"), 0);
		String texto = q.g("comment").trim(), ids = q.g("idsucursal"), idr = q.g("idrecompensa");
		if (estrellas < 1 || estrellas > 5) throw mal("Califica con 1 a 5 estrellas");
		if (texto.length() > 500) throw mal("El comentario no puede pasar de 500 caracteres");
		if (!vacio(ids)) {
			JSONObject s = buscar(db, "sucursales", "id", ids);
			if (s == null || !sucursalesDe(m).contains(s)) throw falta("Sucursal no encontrada en " + m.optString("nombre"));
		}
		if (!vacio(idr)) recompensa(m, idr);
		db.getJSONArray("comentarios").put(new JSONObject().put("id", "" + nuevoId(db, "comentarios", "id")).put("empresa", m.optString("empresa"))
				.put("sucursal", vacio(ids) ? "0" : ids).put("membresia", m.getString("id")).put("recompensa", vacio(idr) ? "0" : idr).put("usuario", u.getString("id"))
				.put("ts", ahora()).put("comment", texto).put("numstars", "" + estrellas));
		return ok();
	}

	// postal codes, custom cards

	static JSONObject codigoPostal(Q q) throws Exception {
		String cp = q.g("cp").trim();
		if (!cp.matches("\\d{5}")) throw mal("El código postal debe tener 5 dígitos");
		JSONObject c = db.getJSONObject("colonias").optJSONObject(cp);
		if (c == null) throw falta("No encontramos el código postal " + cp);
		JSONArray a = new JSONArray(), n = c.getJSONArray("colonias");
		for (int i = 0; i < n.length(); i++) a.put(new JSONObject().put("id", cp + "-" + (i + 1)).put("nombre", n.getString(i)));
		return ok().put("colonias", a).put("ciudad", c.optString("ciudad")).put("estado", c.optString("estado")).put("municipio", c.optString("municipio"));
	}

	static JSONObject artes() throws Exception {
		JSONArray a = new JSONArray();
		for (JSONObject x : lista(db, "artes"))
			a.put(new JSONObject().put("idimagen", x.getString("id")).put("imagen", img(x.optString("color"), 600, 378)).put("nombre", x.optString("nombre")));
		return ok().put("tarjetas", a);
	}

	static JSONObject guardarCustom(Q q) throws Exception {
		JSONObject u = usuario(q.g("idusuario"));
		String id = q.g("idtarjeta").trim(), img = q.g("idimagen").trim();
		if (vacio(id)) throw mal("Falta el identificador de la tarjeta");
		if (q.g("titulo").trim().isEmpty()) throw mal("Escribe el nombre de la tarjeta");
		if (!vacio(img) && buscar(db, "artes", "id", img) == null) throw falta("El diseño de tarjeta " + img + " no existe");
		if (!q.g("puntos").trim().matches("-?\\d*")) throw mal("Los puntos deben ser un número");
		if (!u.has("custom")) u.put("custom", new JSONArray());
		JSONObject c = buscar(u, "custom", "idtarjeta", id);
		if (c == null) u.getJSONArray("custom").put(c = new JSONObject());
		for (String k : CUSTOM) c.put(k, q.getOrDefault(k, "").trim());
		c.put("idtarjeta", id);
		return ok();
	}

	static JSONObject borrarCustom(Q q) throws Exception {
		JSONObject u = usuario(q.g("idusuario"));
		String id = q.g("idtarjeta").trim();
		if (vacio(id)) throw mal("Falta el identificador de la tarjeta");
		JSONArray a = u.optJSONArray("custom");
		for (int i = 0; a != null && i < a.length(); i++) if (a.getJSONObject(i).optString("idtarjeta").equals(id)) a.remove(i--);
		return ok(); // a card never uploaded is gone all the same
	}
}
