/*
 * StubServer: the stand-in for the app's back-end hosts (api.adsite.example, api.adboard.example,
 * api.classifieds.example, www.ads.example, img.adsite.example), which are not reachable. It does the
 * work of every endpoint the app calls, with its state in memory, seeded from seed.txt and the JPEGs in
 * photos/ beside this file. The app's JVM gets -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT, so
 * each request arrives in proxy form and is routed on host + path + query. Other hosts (analytics
 * beacons, external pages) get an empty 200 answer, logged. JDK only (com.sun.net.httpserver).
 *
 * Run:      java stubs/server/StubServer.java PORT [key=value ...]
 * Settings: defaults in seed.txt ("set|key|value"); a key=value argument overrides one:
 *           banner (1 = show the start-up banner, 0 = none), banner_name, latest (newest app version).
 * Example:  java stubs/server/StubServer.java 18999 banner=1 latest=2.0
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class StubServer {

	static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	static final List<String> STATUSES = Arrays.asList("Published", "Saved", "Unvetted", "Rejected", "Expired", "Sold");
	static final Pattern IMAGE_PATH = Pattern.compile("/ads/(\\d+)/(\\d+)_([smt])\\.jpg");
	static final String NO_PHOTO_PATH = "/images/icons_mobile/no_photo.png";
	static final Object LOCK = new Object();

	static final Map<String, String> settings = new LinkedHashMap<String, String>();
	static final Map<Integer, Category> categories = new LinkedHashMap<Integer, Category>();
	static final Map<Integer, SubCategory> subCategories = new LinkedHashMap<Integer, SubCategory>();
	static final Map<String, User> users = new LinkedHashMap<String, User>(); // key: lower-case username
	static final Set<String> loggedIn = new HashSet<String>(); // lower-case usernames
	static final Map<Integer, Ad> ads = new LinkedHashMap<Integer, Ad>();
	static final Map<Integer, Photo> photos = new HashMap<Integer, Photo>();
	static final Map<String, byte[]> uploads = new HashMap<String, byte[]>();
	static final Map<String, byte[]> scaledImages = new HashMap<String, byte[]>();
	static final List<Map<String, Object>> feedbacks = new ArrayList<Map<String, Object>>();
	static final Map<String, Map<String, String>> devices = new LinkedHashMap<String, Map<String, String>>();
	static int nextAdId = 1, nextPhotoId = 1, nextUserId = 1, nextUpload = 1;
	static byte[] noPhotoPng;

	static class Category {
		int id;
		String name;
		List<SubCategory> subs = new ArrayList<SubCategory>();
	}

	static class SubCategory {
		int id;
		String name;
		Category parent;
	}

	static class User {
		int id;
		String username, password, firstName, lastName, email, countryCode, mobile;
	}

	static class Photo {
		int id, adId;
		boolean main;
		byte[] data;
	}

	static class Ad {
		int id, sold, pageview;
		SubCategory sub;
		String owner = "", status, type = "", title = "", description = "", condition = "";
		String phone = "", email = "", firstName = "", lastName = "", displayName = "";
		String published, firstPublished, submitted, rejected, expiry, soldDate, saved;
		double price;
		boolean deleted;
		List<Photo> photos = new ArrayList<Photo>();
		List<Map<String, Object>> enquiries = new ArrayList<Map<String, Object>>();
	}

	/** One parsed request: host, path, query fields, body fields and at most one file part. */
	static class Req {
		String method, host, path, rawQuery;
		Map<String, String> query = new LinkedHashMap<String, String>();
		Map<String, String> form = new LinkedHashMap<String, String>();
		String fileName;
		byte[] fileData;

		/** Body field if present, else query field, else "". */
		String param(String key) {
			String v = form.get(key);
			if (v == null) v = query.get(key);
			return v == null ? "" : v;
		}

		boolean has(String key) {
			return form.containsKey(key) || query.containsKey(key);
		}
	}

	static class Reply {
		int code;
		String type;
		byte[] body;

		Reply(int code, String type, byte[] body) {
			this.code = code;
			this.type = type;
			this.body = body;
		}
	}

	// ------------------------------------------------------------------ start-up

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("usage: java stubs/server/StubServer.java PORT [key=value ...]");
			System.exit(2);
		}
		System.setProperty("java.awt.headless", "true");
		int port = Integer.parseInt(args[0]);
		Path dir = baseDir();
		loadSeed(dir);
		for (int i = 1; i < args.length; i++) {
			int eq = args[i].indexOf('=');
			if (eq <= 0) {
				System.err.println("ignored argument (not key=value): " + args[i]);
				continue;
			}
			settings.put(args[i].substring(0, eq), args[i].substring(eq + 1));
		}
		noPhotoPng = makeNoPhoto();

		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
		server.createContext("/", StubServer::handle);
		server.setExecutor(Executors.newFixedThreadPool(8));
		server.start();
		System.out.println("StubServer listening on " + port);
		System.out.println("Seed " + dir.resolve("seed.txt") + ": " + categories.size() + " categories, "
				+ ads.size() + " ads, " + photos.size() + " photos, " + users.size() + " users; settings " + settings);
		System.out.flush();
	}

	/** The folder of this source file (from the launcher's command line), else stubs/server. */
	static Path baseDir() {
		String command = System.getProperty("sun.java.command", "");
		for (String token : command.split(" ")) {
			if (token.endsWith("StubServer.java")) {
				Path parent = Paths.get(token).toAbsolutePath().getParent();
				if (parent != null) return parent;
			}
		}
		return Paths.get("stubs", "server").toAbsolutePath();
	}

	/**
	 * Reads seed.txt: one record a line, fields separated by '|', '#' starts a comment line.
	 * set|key|value, cat|id|name, sub|id|catId|name,
	 * user|id|username|password|first|last|email|countryCode|mobile,
	 * ad|id|subId|owner|status|sold|type|price|date|phone|photoIds|condition|title|description
	 */
	static void loadSeed(Path dir) throws IOException {
		for (String line : Files.readAllLines(dir.resolve("seed.txt"), StandardCharsets.UTF_8)) {
			if (line.trim().isEmpty() || line.startsWith("#")) continue;
			String[] f = line.split("\\|", -1);
			switch (f[0]) {
			case "set":
				settings.put(f[1], f[2]);
				break;
			case "cat": {
				Category c = new Category();
				c.id = Integer.parseInt(f[1]);
				c.name = f[2];
				categories.put(c.id, c);
				break;
			}
			case "sub": {
				SubCategory s = new SubCategory();
				s.id = Integer.parseInt(f[1]);
				s.parent = categories.get(Integer.parseInt(f[2]));
				s.name = f[3];
				s.parent.subs.add(s);
				subCategories.put(s.id, s);
				break;
			}
			case "user": {
				User u = new User();
				u.id = Integer.parseInt(f[1]);
				u.username = f[2];
				u.password = f[3];
				u.firstName = f[4];
				u.lastName = f[5];
				u.email = f[6];
				u.countryCode = f[7];
				u.mobile = f[8];
				users.put(key(u.username), u);
				nextUserId = Math.max(nextUserId, u.id + 1);
				break;
			}
			case "ad":
				seedAd(dir, f);
				break;
			default:
				System.err.println("seed: unknown record " + line);
			}
		}
	}

	static void seedAd(Path dir, String[] f) throws IOException {
		Ad a = new Ad();
		a.id = Integer.parseInt(f[1]);
		a.sub = subCategories.get(Integer.parseInt(f[2]));
		User u = users.get(key(f[3]));
		a.owner = u.username;
		a.firstName = u.firstName;
		a.lastName = u.lastName;
		a.displayName = u.lastName + ", " + u.firstName;
		a.email = u.email;
		a.status = f[4];
		a.sold = Integer.parseInt(f[5]);
		a.type = f[6];
		a.price = Double.parseDouble(f[7]);
		LocalDateTime d = LocalDateTime.parse(f[8], DATE);
		a.phone = f[9];
		a.condition = f[11];
		a.title = f[12];
		a.description = f[13];
		// Every ad carries published_date and first_published_date; the others follow its status.
		a.published = a.firstPublished = d.format(DATE);
		if (a.status.equals("Published") || a.status.equals("Expired")) a.expiry = d.plusDays(30).format(DATE);
		if (a.status.equals("Saved")) a.saved = d.format(DATE);
		if (a.status.equals("Unvetted") || a.status.equals("Rejected")) a.submitted = d.format(DATE);
		if (a.status.equals("Rejected")) a.rejected = d.plusDays(1).format(DATE);
		if (a.sold == 1) a.soldDate = d.plusDays(3).format(DATE);
		for (String pid : f[10].split(",")) {
			if (pid.trim().isEmpty()) continue;
			Path file = dir.resolve("photos").resolve(pid.trim() + ".jpg");
			if (!Files.exists(file)) {
				System.err.println("seed: missing photo " + file);
				continue;
			}
			Photo p = new Photo();
			p.id = Integer.parseInt(pid.trim());
			p.adId = a.id;
			p.main = a.photos.isEmpty(); // the first listed photo is the main one
			p.data = Files.readAllBytes(file);
			a.photos.add(p);
			photos.put(p.id, p);
			nextPhotoId = Math.max(nextPhotoId, p.id + 1);
		}
		ads.put(a.id, a);
		nextAdId = Math.max(nextAdId, a.id + 1);
	}

	/** A grey placeholder picture with a darker frame, as PNG. */
	static byte[] makeNoPhoto() throws IOException {
		BufferedImage img = new BufferedImage(120, 90, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(0xDD, 0xDD, 0xDD));
		g.fillRect(0, 0, 120, 90);
		g.setColor(new Color(0x99, 0x99, 0x99));
		g.drawRect(10, 10, 99, 69);
		g.drawLine(10, 10, 109, 79);
		g.drawLine(10, 79, 109, 10);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	// ------------------------------------------------------------------ HTTP plumbing

	static void handle(HttpExchange ex) throws IOException {
		Req q = null;
		Reply r;
		try {
			q = parse(ex);
			synchronized (LOCK) {
				r = route(q);
			}
		} catch (Exception e) {
			e.printStackTrace();
			r = text(500, "Server error: " + e);
		}
		ex.getResponseHeaders().set("Content-Type", r.type);
		ex.sendResponseHeaders(r.code, r.body.length == 0 ? -1 : r.body.length);
		if (r.body.length > 0) {
			OutputStream out = ex.getResponseBody();
			out.write(r.body);
			out.close();
		}
		ex.close();
		String what = q == null ? String.valueOf(ex.getRequestURI())
				: q.host + q.path + (q.rawQuery == null ? "" : "?" + q.rawQuery);
		String action = q != null && q.form.containsKey("action") ? " [action=" + q.form.get("action") + "]" : "";
		String line = ex.getRequestMethod() + " " + what + action + " -> " + r.code + " " + r.body.length + "b";
		System.out.println(line.length() > 400 ? line.substring(0, 400) + "..." : line);
	}

	static Req parse(HttpExchange ex) throws IOException {
		Req q = new Req();
		URI uri = ex.getRequestURI();
		q.method = ex.getRequestMethod();
		q.host = uri.getHost();
		if (q.host == null) {
			String h = ex.getRequestHeaders().getFirst("Host");
			q.host = h == null ? "" : h.replaceAll(":\\d+$", "");
		}
		q.host = q.host.toLowerCase(Locale.ROOT);
		q.path = uri.getPath() == null ? "/" : uri.getPath();
		q.rawQuery = uri.getRawQuery();
		parseUrlEncoded(q.rawQuery, q.query);
		byte[] body = ex.getRequestBody().readAllBytes();
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type != null && body.length > 0) {
			String lower = type.toLowerCase(Locale.ROOT);
			if (lower.startsWith("multipart/form-data")) {
				Matcher m = Pattern.compile("(?i)boundary=\"?([^\";]+)\"?").matcher(type);
				if (m.find()) parseMultipart(body, m.group(1), q);
			} else if (lower.startsWith("application/x-www-form-urlencoded")) {
				parseUrlEncoded(new String(body, StandardCharsets.UTF_8), q.form);
			}
		}
		return q;
	}

	static void parseUrlEncoded(String s, Map<String, String> into) {
		if (s == null || s.isEmpty()) return;
		for (String pair : s.split("&")) {
			if (pair.isEmpty()) continue;
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			into.put(decode(k), decode(v));
		}
	}

	static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s; // malformed %-escape: keep the raw text
		}
	}

	/** multipart/form-data: text parts into q.form, one part with a filename into q.fileData. */
	static void parseMultipart(byte[] body, String boundary, Req q) {
		byte[] first = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] headEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, first, 0);
		if (pos < 0) return;
		pos += first.length;
		while (pos + 1 < body.length && !(body[pos] == '-' && body[pos + 1] == '-')) {
			int headStart = pos + 2; // past the CRLF after the boundary
			int headStop = indexOf(body, headEnd, headStart);
			if (headStop < 0) return;
			String headers = new String(body, headStart, headStop - headStart, StandardCharsets.ISO_8859_1);
			int dataStart = headStop + headEnd.length;
			int dataStop = indexOf(body, next, dataStart);
			if (dataStop < 0) return;
			String name = headerParam(headers, "name");
			String fileName = headerParam(headers, "filename");
			byte[] data = Arrays.copyOfRange(body, dataStart, dataStop);
			if (fileName != null) {
				q.fileName = fileName;
				q.fileData = data;
			} else if (name != null) {
				q.form.put(name, new String(data, StandardCharsets.UTF_8));
			}
			pos = dataStop + next.length;
		}
	}

	static String headerParam(String headers, String param) {
		Matcher m = Pattern.compile("(?i)[;\\s]" + param + "=\"([^\"]*)\"").matcher(headers);
		return m.find() ? m.group(1) : null;
	}

	static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) continue outer;
			}
			return i;
		}
		return -1;
	}

	static Reply json(Object value) {
		return new Reply(200, "application/json; charset=utf-8", toJson(value).getBytes(StandardCharsets.UTF_8));
	}

	static Reply text(int code, String s) {
		return new Reply(code, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
	}

	// ------------------------------------------------------------------ JSON writing

	/** An ordered JSON object from key, value pairs; null values are left out (never JSON null). */
	static Map<String, Object> obj(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i + 1 < kv.length; i += 2) {
			if (kv[i + 1] != null) m.put((String) kv[i], kv[i + 1]);
		}
		return m;
	}

	static String toJson(Object v) {
		StringBuilder sb = new StringBuilder();
		writeJson(sb, v);
		return sb.toString();
	}

	@SuppressWarnings("unchecked")
	static void writeJson(StringBuilder sb, Object v) {
		if (v == null) {
			sb.append("null");
		} else if (v instanceof String) {
			quote(sb, (String) v);
		} else if (v instanceof Double) {
			double d = (Double) v;
			sb.append(Double.isNaN(d) || Double.isInfinite(d) ? "0" : Double.toString(d));
		} else if (v instanceof Number || v instanceof Boolean) {
			sb.append(v);
		} else if (v instanceof Map) {
			sb.append('{');
			boolean firstKey = true;
			for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) {
				if (!firstKey) sb.append(',');
				firstKey = false;
				quote(sb, e.getKey());
				sb.append(':');
				writeJson(sb, e.getValue());
			}
			sb.append('}');
		} else if (v instanceof List) {
			sb.append('[');
			boolean firstItem = true;
			for (Object item : (List<Object>) v) {
				if (!firstItem) sb.append(',');
				firstItem = false;
				writeJson(sb, item);
			}
			sb.append(']');
		} else {
			quote(sb, v.toString());
		}
	}

	static void quote(StringBuilder sb, String s) {
		sb.append('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '"': sb.append("\\\""); break;
			case '\\': sb.append("\\\\"); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '\t': sb.append("\\t"); break;
			default:
				if (c < 0x20 || c == 0x2028 || c == 0x2029) sb.append(String.format("\\u%04x", (int) c));
				else sb.append(c);
			}
		}
		sb.append('"');
	}

	static Map<String, Object> st701Error(String info) {
		return obj("st701", obj("error_message", list(obj("error_info", info))));
	}

	static Map<String, Object> st701Success(String text) {
		return obj("st701", obj("success", text));
	}

	static Map<String, Object> status(String status, String message) {
		return obj("status", status, "message", message);
	}

	static List<Object> list(Object... items) {
		return new ArrayList<Object>(Arrays.asList(items));
	}

	// ------------------------------------------------------------------ routing

	static Reply route(Req q) {
		if (q.path.equals(NO_PHOTO_PATH)) return new Reply(200, "image/png", noPhotoPng);
		switch (q.host) {
		case "api.adsite.example":
			if (q.path.equals("/ads/api/middle-layer.php")) return adsApi(q);
			if (q.path.equals("/ads/ml-photo-upload-api.php")) return photoUpload(q);
			break;
		case "api.adboard.example":
			return accountsApi(q);
		case "api.classifieds.example":
			if (q.path.equals("/api/middle-layer.php") && q.param("action").equals("chkVer")) return versionCheck(q);
			break;
		case "www.ads.example":
			if (q.path.equals("/nativeapp-ad.php")) return banner(q);
			break;
		case "img.adsite.example":
			return image(q);
		default:
			return new Reply(200, "text/plain", new byte[0]); // beacons, external pages: ignored
		}
		return text(404, "Not found: " + q.host + q.path);
	}

	static Reply adsApi(Req q) {
		String action = q.param("action");
		switch (action) {
		case "shopsCategory": return categoriesReply(q);
		case "shopsAdList": return adList(q);
		case "shopsAdDetails": return adDetails(q);
		case "shopsLatestAds": return latestAds();
		case "shopsPm": return enquiry(q);
		case "ads": return dashboard(q);
		case "adEdit": return adEdit(q);
		case "adMarkSold": return markSold(q);
		case "adDelete": return deleteAd(q);
		case "adCopy": return copyAd(q);
		default: return json(st701Error("Unknown action: " + action));
		}
	}

	static Reply accountsApi(Req q) {
		switch (q.path) {
		case "/adboard/ml-check-username-api.php": return checkUsername(q);
		case "/adboard/ml-registration-api.php": return register(q);
		case "/adboard/ml-login-api.php": return login(q);
		case "/adboard/ml-logout-api.php": return logout(q);
		case "/adboard/ml-is-authenticate-api.php": return isAuthenticated(q);
		case "/adboard/ml-feedback-api.php": return feedback(q);
		case "/adboard/ml-app-launch-api.php": return appLaunch(q);
		case "/adboard/api/middle-layer.php":
			if (q.param("action").equals("getNonRegisteredUser")) return guestUser();
			return json(status("fail", "Unknown action: " + q.param("action")));
		default: return text(404, "Not found: " + q.host + q.path);
		}
	}

	// ------------------------------------------------------------------ categories and listings

	static Reply categoriesReply(Req q) {
		String id = q.param("categoryId").trim();
		if (id.isEmpty() || id.equals("0")) {
			List<Object> all = new ArrayList<Object>();
			for (Category c : categories.values()) all.add(categoryJson(c));
			return json(all);
		}
		Category c = categories.get(toInt(id, -1));
		return json(c == null ? st701Error("Unknown category " + id) : categoryJson(c));
	}

	static Map<String, Object> categoryJson(Category c) {
		List<Object> subs = new ArrayList<Object>();
		for (SubCategory s : c.subs) {
			subs.add(obj("ShopCategory", obj("id", String.valueOf(s.id), "name", s.name,
					"alias", s.name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-"),
					"zone_id", String.valueOf(c.id), "for_her", "0", "for_him", "0",
					"for_littleone", "0", "for_household", "0")));
		}
		return obj("ShopMainCategory", obj("id", String.valueOf(c.id), "name", c.name), "ShopCategory", subs);
	}

	static boolean isPublic(Ad a) {
		return !a.deleted && a.status.equals("Published");
	}

	/** Published ads, newest first, filtered by search words (all must occur) and/or sub-category. */
	static Reply adList(Req q) {
		String[] words = q.param("search_text").trim().toLowerCase(Locale.ROOT).split("\\s+");
		String subId = q.param("shop_sub_category_id").trim();
		List<Ad> found = new ArrayList<Ad>();
		for (Ad a : ads.values()) {
			if (!isPublic(a)) continue;
			if (!subId.isEmpty() && a.sub.id != toInt(subId, -1)) continue;
			String text = (a.title + "\n" + a.description).toLowerCase(Locale.ROOT);
			boolean match = true;
			for (String w : words) {
				if (!w.isEmpty() && !text.contains(w)) match = false;
			}
			if (match) found.add(a);
		}
		found.sort(Comparator.comparing((Ad a) -> a.published).thenComparingInt(a -> a.id).reversed());
		return json(pageOf(found, toInt(q.param("limit"), 10), toInt(q.param("page"), 1)));
	}

	/** {"TotalAds":<all>,"ads":[the 1-based page's slice]} */
	static Map<String, Object> pageOf(List<Ad> all, int limit, int page) {
		if (limit <= 0) limit = 10;
		if (page <= 0) page = 1;
		long from = Math.min((long) (page - 1) * limit, all.size());
		long to = Math.min(from + limit, all.size());
		List<Object> rows = new ArrayList<Object>();
		for (Ad a : all.subList((int) from, (int) to)) rows.add(adJson(a));
		return obj("TotalAds", all.size(), "ads", rows);
	}

	static Reply latestAds() {
		List<Ad> found = new ArrayList<Ad>();
		for (Ad a : ads.values()) {
			if (isPublic(a)) found.add(a);
		}
		found.sort(Comparator.comparing((Ad a) -> a.published).thenComparingInt(a -> a.id).reversed());
		List<Object> rows = new ArrayList<Object>();
		for (Ad a : found.subList(0, Math.min(10, found.size()))) rows.add(adJson(a));
		return json(rows);
	}

	/** The ShopAd shape used by the list, the dashboard and the detail. */
	static Map<String, Object> adJson(Ad a) {
		User owner = users.get(key(a.owner));
		Map<String, Object> m = obj("id", a.id, "title", a.title, "description", a.description,
				"condition", a.condition,
				"shop_main_category_id", a.sub.parent.id, "shop_main_category_name", a.sub.parent.name,
				"shop_category_id", a.sub.id, "shop_category_name", a.sub.name,
				"price", a.price, "sold", a.sold, "shop_type", a.type, "shops_type", a.type, "status", a.status,
				"published_date", a.published, "first_published_date", a.firstPublished,
				"submitted_date", a.submitted, "rejected_date", a.rejected, "expiry_date", a.expiry,
				"sold_date", a.soldDate, "saved_date", a.saved,
				"display_name", a.displayName, "first_name", a.firstName, "last_name", a.lastName,
				"email", a.email, "phone", a.phone, "user_id", owner == null ? "0" : String.valueOf(owner.id),
				"shop_url", shopUrl(a), "shop_photos_count", a.photos.size(), "shop_videos_count", 0,
				"pageview", a.pageview, "starbuy", 0);
		if (!a.photos.isEmpty()) {
			m.put("shop_photo", photoUrl(a.photos.get(0), "s"));
			m.put("ad_photo_url", photoUrl(a.photos.get(0), "s"));
		}
		return m;
	}

	static String shopUrl(Ad a) {
		return "http://www.listings.example/ads/" + a.id;
	}

	static String photoUrl(Photo p, String size) {
		return "http://img.adsite.example/ads/" + p.adId + "/" + p.id + "_" + size + ".jpg";
	}

	/** Any ad that is not deleted, whatever its status (the owner's screens open drafts too). */
	static Reply adDetails(Req q) {
		Ad a = ads.get(toInt(q.param("shopsAdId"), -1));
		if (a == null || a.deleted) return json(obj("stshops", "fail"));
		List<Object> shopPhotos = new ArrayList<Object>();
		for (Photo p : a.photos) {
			shopPhotos.add(obj("id", p.id, "url", photoUrl(p, "s"), "ismain", p.main ? 1 : 0, "is_deleted", 0));
		}
		User owner = users.get(key(a.owner));
		return json(obj("ads", adJson(a), "shopphoto", shopPhotos, "ShopType", obj("name", "Product"),
				"parent_id", "0", "ShopUrl", shopUrl(a),
				"user", obj("user_id", owner == null ? "0" : String.valueOf(owner.id), "display_name", a.displayName)));
	}

	// ------------------------------------------------------------------ enquiry to the seller

	static Reply enquiry(Req q) {
		Ad a = ads.get(toInt(q.param("ad_id"), -1));
		if (a == null || !isPublic(a)) return json(pmFail("Ad not found"));
		Map<String, Object> e;
		if (q.has("user_name") || q.has("user_id")) {
			String name = q.param("user_name").isEmpty() ? q.param("user_id") : q.param("user_name");
			User u = users.get(key(name));
			if (u == null) return json(pmFail("Unknown user"));
			e = obj("from", u.username, "name", u.lastName + ", " + u.firstName, "email", u.email,
					"contact", u.mobile);
		} else {
			String name = q.param("name").trim(), email = q.param("email").trim();
			if (name.isEmpty() || email.isEmpty()) return json(pmFail("Please enter your name and email"));
			e = obj("from", "", "name", name, "email", email, "contact", q.param("contact"));
		}
		e.put("title", q.param("title"));
		e.put("message", q.param("message"));
		e.put("date", now());
		a.enquiries.add(e);
		System.out.println("enquiry #" + a.enquiries.size() + " for ad " + a.id + " stored: " + toJson(e));
		return json(obj("status", "success", "st701", obj("success", "Your enquiry has been sent to the seller.")));
	}

	static Map<String, Object> pmFail(String info) {
		Map<String, Object> m = obj("status", "fail");
		m.putAll(st701Error(info));
		return m;
	}

	// ------------------------------------------------------------------ owner's ads

	/** The user's ads in one status tab (Sold = sold ads of any status; other tabs hold unsold ads). */
	static Reply dashboard(Req q) {
		String user = q.param("username").trim();
		String tab = q.param("status");
		List<Ad> found = new ArrayList<Ad>();
		if (!user.isEmpty() && STATUSES.contains(tab)) {
			for (Ad a : ads.values()) {
				if (a.deleted || !a.owner.equalsIgnoreCase(user)) continue;
				if (tab.equals("Sold") ? a.sold == 1 : a.sold == 0 && a.status.equals(tab)) found.add(a);
			}
		}
		found.sort(Comparator.comparingInt((Ad a) -> a.id).reversed());
		return json(pageOf(found, toInt(q.param("limit"), 20), toInt(q.param("page"), 1)));
	}

	/**
	 * Create or edit (with shopsAdId) an ad. flag_status publish sends it for approval (Unvetted);
	 * save makes a new ad a Saved draft and leaves an existing ad's status as it is.
	 */
	static Reply adEdit(Req q) {
		String user = q.param("username").trim();
		boolean publish = !q.param("flag_status").equalsIgnoreCase("save");
		int adId = toInt(q.param("shopsAdId"), 0);
		Ad a = null;
		if (adId > 0) {
			a = ads.get(adId);
			if (a == null || a.deleted) return json(st701Error("Ad " + adId + " not found"));
			if (user.isEmpty() || !a.owner.equalsIgnoreCase(user)) return json(st701Error("You can only edit your own ads"));
		}
		SubCategory sub = subCategories.get(toInt(q.param("shop_category_id"), 0));
		if (sub == null) return json(st701Error("Please select a subcategory"));
		int mainId = toInt(q.param("ad_main_category_id"), 0);
		if (mainId > 0 && mainId != sub.parent.id) return json(st701Error("The subcategory is not in the chosen category"));
		String title = q.param("title").trim();
		if (title.isEmpty()) return json(st701Error("Please enter the title"));
		String type = q.param("shop_type").trim();
		if (type.isEmpty()) return json(st701Error("Please select a type"));
		double price = toDouble(q.param("price"));
		if (price < 0) return json(st701Error("Please enter a valid price"));

		String now = now();
		boolean isNew = a == null;
		if (isNew) {
			a = new Ad();
			a.id = nextAdId++;
			a.owner = user;
			a.published = a.firstPublished = now;
			ads.put(a.id, a);
		}
		a.sub = sub;
		a.title = title;
		a.type = type;
		a.price = price;
		a.description = q.param("description");
		a.condition = q.param("condition");
		a.phone = q.param("phone");
		a.email = q.param("email");
		a.lastName = q.param("last_name");
		a.displayName = q.param("display_name");
		User u = users.get(key(user));
		if (!q.param("first_name").isEmpty()) {
			a.firstName = q.param("first_name");
		} else if (u != null && !user.isEmpty()) {
			a.firstName = u.firstName;
		} else if (a.displayName.contains(", ")) {
			a.firstName = a.displayName.substring(a.displayName.indexOf(", ") + 2);
		}
		if (toInt(q.param("shopPhotoTotal"), 0) > 0) applyPhotos(q, a);

		String message;
		if (publish) {
			a.status = "Unvetted";
			a.submitted = now;
			message = "Your ad has been submitted for approval";
		} else if (isNew) {
			a.status = "Saved";
			a.saved = now;
			message = "Your ad has been saved as a draft";
		} else {
			if (a.status.equals("Saved")) a.saved = now;
			message = "Your ad has been updated";
		}
		System.out.println("ad " + a.id + (isNew ? " created" : " edited") + " by '" + user + "': " + a.status
				+ ", " + a.photos.size() + " photo(s)");
		// The app cuts the id and the message out of this text: {"<message>":"shopsAdId :<id>"}
		return json(st701Success("{\"" + message + "\":\"shopsAdId :" + a.id + "\"}"));
	}

	/**
	 * Photo fields n = 1..: ShopPhotoID<n> names an existing photo of this ad (ShopPhotoDelete<n>=1
	 * removes it); otherwise ShopPhotoUrl<n> is an upload token whose file becomes a new photo.
	 * ShopPhotoMain<n>=1 marks the main photo (the first one flagged wins).
	 */
	static void applyPhotos(Req q, Ad a) {
		for (int n = 1; q.has("ShopPhotoUrl" + n) || q.has("ShopPhotoID" + n); n++) {
			int id = toInt(q.param("ShopPhotoID" + n), 0);
			boolean delete = q.param("ShopPhotoDelete" + n).equals("1");
			boolean main = q.param("ShopPhotoMain" + n).equals("1");
			Photo existing = null;
			for (Photo p : a.photos) {
				if (p.id == id) existing = p;
			}
			if (existing != null) {
				if (delete) a.photos.remove(existing);
				else existing.main = main;
			} else if (!delete && uploads.containsKey(q.param("ShopPhotoUrl" + n))) {
				addPhoto(a, uploads.get(q.param("ShopPhotoUrl" + n)), main);
			}
		}
		Photo chosen = null;
		for (Photo p : a.photos) {
			if (p.main && chosen == null) chosen = p;
		}
		if (chosen == null && !a.photos.isEmpty()) chosen = a.photos.get(0);
		for (Photo p : a.photos) p.main = p == chosen;
		if (chosen != null) {
			a.photos.remove(chosen);
			a.photos.add(0, chosen); // main photo first: it is the list picture and shopphoto[0]
		}
	}

	static Photo addPhoto(Ad a, byte[] data, boolean main) {
		Photo p = new Photo();
		p.id = nextPhotoId++;
		p.adId = a.id;
		p.main = main;
		p.data = data;
		a.photos.add(p);
		photos.put(p.id, p);
		return p;
	}

	/** The ad named by shopsAdId if it exists and belongs to username, else null. */
	static Ad ownAd(Req q) {
		Ad a = ads.get(toInt(q.param("shopsAdId"), -1));
		String user = q.param("username").trim();
		if (a == null || a.deleted || user.isEmpty() || !a.owner.equalsIgnoreCase(user)) return null;
		return a;
	}

	static Reply markSold(Req q) {
		Ad a = ownAd(q);
		if (a == null) return json(st701Error("Ad not found or not yours"));
		if (q.param("soldStatus").equals("0")) {
			a.sold = 0;
			a.soldDate = null;
			return json(st701Success("Ad marked as available"));
		}
		a.sold = 1;
		a.soldDate = now();
		return json(st701Success("Ad marked as sold"));
	}

	static Reply deleteAd(Req q) {
		Ad a = ownAd(q);
		if (a == null) return json(st701Error("Ad not found or not yours"));
		a.deleted = true;
		return json(st701Success("Ad deleted"));
	}

	/** A copy as a Saved draft of the same user, photos included. */
	static Reply copyAd(Req q) {
		Ad src = ownAd(q);
		if (src == null) return json(st701Error("Ad not found or not yours"));
		Ad a = new Ad();
		a.id = nextAdId++;
		a.owner = src.owner;
		a.sub = src.sub;
		a.type = src.type;
		a.title = src.title;
		a.description = src.description;
		a.condition = src.condition;
		a.price = src.price;
		a.phone = src.phone;
		a.email = src.email;
		a.firstName = src.firstName;
		a.lastName = src.lastName;
		a.displayName = src.displayName;
		a.status = "Saved";
		a.published = a.firstPublished = a.saved = now();
		for (Photo p : src.photos) addPhoto(a, p.data, p.main);
		ads.put(a.id, a);
		return json(st701Success("Ad copied to your drafts as ad " + a.id));
	}

	// ------------------------------------------------------------------ photos

	static Reply photoUpload(Req q) {
		if (q.fileData == null || q.fileData.length == 0) return json(status("fail", "No file received"));
		String name = "upl_" + (nextUpload++) + ".jpg";
		uploads.put(name, q.fileData);
		return json(obj("filename", name));
	}

	/** /ads/<adId>/<photoId>_<s|m|t>.jpg scaled to 240, 640 or 100 px on the long side. */
	static Reply image(Req q) {
		Matcher m = IMAGE_PATH.matcher(q.path);
		if (!m.matches()) return text(404, "Not found: " + q.path);
		Photo p = photos.get(toInt(m.group(2), -1));
		if (p == null || p.adId != toInt(m.group(1), -1)) return text(404, "No such photo: " + q.path);
		String size = m.group(3);
		int max = size.equals("s") ? 240 : size.equals("m") ? 640 : 100;
		String cacheKey = p.id + "_" + size;
		byte[] out = scaledImages.get(cacheKey);
		if (out == null) {
			out = scale(p.data, max);
			scaledImages.put(cacheKey, out);
		}
		return new Reply(200, "image/jpeg", out);
	}

	static byte[] scale(byte[] data, int max) {
		try {
			BufferedImage src = ImageIO.read(new ByteArrayInputStream(data));
			if (src == null) return data; // not a picture ImageIO knows: served as stored
			double f = Math.min(1.0, (double) max / Math.max(src.getWidth(), src.getHeight()));
			int w = Math.max(1, (int) Math.round(src.getWidth() * f));
			int h = Math.max(1, (int) Math.round(src.getHeight() * f));
			BufferedImage dst = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = dst.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.drawImage(src, 0, 0, w, h, Color.WHITE, null);
			g.dispose();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(dst, "jpg", out);
			return out.toByteArray();
		} catch (IOException e) {
			return data;
		}
	}

	// ------------------------------------------------------------------ accounts and device

	static Reply checkUsername(Req q) {
		String name = q.param("username").trim();
		if (name.isEmpty()) return json(status("fail", "Please enter a user name"));
		if (users.containsKey(key(name))) return json(status("fail", "This user name already exists"));
		return json(obj("status", "success"));
	}

	static Reply register(Req q) {
		String name = q.param("username").trim();
		if (name.isEmpty() || q.param("password").isEmpty()) return json(status("fail", "User name and password are required"));
		if (users.containsKey(key(name))) return json(status("fail", "This user name already exists"));
		User u = new User();
		u.id = nextUserId++;
		u.username = name;
		u.password = q.param("password");
		u.firstName = q.param("first_name");
		u.lastName = q.param("last_name");
		u.email = q.param("email").isEmpty() ? name : q.param("email");
		u.countryCode = q.param("mobile_country_code");
		u.mobile = q.param("mobile");
		users.put(key(name), u);
		loggedIn.add(key(name));
		return json(obj("status", "success"));
	}

	static Reply login(Req q) {
		User u = users.get(key(q.param("username").trim()));
		if (u == null || u.password == null || !u.password.equals(q.param("password"))) {
			return json(status("fail", "Invalid username or password"));
		}
		loggedIn.add(key(u.username));
		return json(obj("status", "success", "deviceProfile", obj("first_name", u.firstName, "last_name", u.lastName,
				"email", u.email, "mobile_country_code", u.countryCode, "mobile", u.mobile)));
	}

	static Reply logout(Req q) {
		String name = q.param("username").trim();
		if (!users.containsKey(key(name))) return json(status("fail", "Unknown user"));
		loggedIn.remove(key(name));
		return json(obj("status", "success"));
	}

	static Reply isAuthenticated(Req q) {
		String name = q.param("username").trim();
		return json(obj("status", !name.isEmpty() && loggedIn.contains(key(name)) ? "login" : "logout"));
	}

	static Reply feedback(Req q) {
		if (q.param("comment").trim().isEmpty()) return json(status("fail", "Please enter your comment"));
		feedbacks.add(obj("name", q.param("name"), "email", q.param("email"), "contact", q.param("contact"),
				"comment", q.param("comment"), "date", now()));
		System.out.println("feedback #" + feedbacks.size() + " stored: " + toJson(feedbacks.get(feedbacks.size() - 1)));
		return json(obj("status", "success"));
	}

	static Reply appLaunch(Req q) {
		Map<String, String> info = new LinkedHashMap<String, String>(q.form);
		info.remove("key");
		devices.put(q.param("deviceuid"), info);
		return json(obj("status", "success"));
	}

	static Reply guestUser() {
		User u = new User();
		u.id = nextUserId++;
		u.username = "guest_" + u.id;
		u.firstName = u.lastName = u.email = u.countryCode = u.mobile = "";
		users.put(key(u.username), u);
		return json(obj("username", u.username, "user_id", String.valueOf(u.id)));
	}

	// ------------------------------------------------------------------ version check and banner

	static Reply versionCheck(Req q) {
		String latest = settings.getOrDefault("latest", "0");
		return json(obj("update", compareVersions(latest, q.param("ver")) > 0 ? "true" : "false"));
	}

	/** Numeric dotted comparison; each part counts by its leading digits (none = 0). */
	static int compareVersions(String a, String b) {
		String[] x = a.trim().split("\\."), y = b.trim().split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			long p = i < x.length ? leadingNumber(x[i]) : 0, r = i < y.length ? leadingNumber(y[i]) : 0;
			if (p != r) return p < r ? -1 : 1;
		}
		return 0;
	}

	static long leadingNumber(String s) {
		int end = 0;
		while (end < s.length() && end < 18 && Character.isDigit(s.charAt(end))) end++;
		return end == 0 ? 0 : Long.parseLong(s.substring(0, end));
	}

	static Reply banner(Req q) {
		String name = settings.getOrDefault("banner_name", "Banner");
		if (q.param("display").equals("1")) {
			String safe = name.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
			String html = "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width\">"
					+ "<title>" + safe + "</title></head><body style=\"margin:0;padding:40px 10px;background:#1d5c96;"
					+ "color:#fff;font-family:sans-serif;text-align:center\"><h1>" + safe + "</h1>"
					+ "<p>Buy and sell near you.</p></body></html>";
			return new Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
		}
		String on = settings.getOrDefault("banner", "0").trim();
		boolean shown = on.equals("1") || on.equalsIgnoreCase("true");
		return json(obj("banners", list(obj("banner", obj("status", shown ? "1" : "0", "id", q.param("id"), "name", name)))));
	}

	// ------------------------------------------------------------------ small helpers

	static String key(String username) {
		return username == null ? "" : username.trim().toLowerCase(Locale.ROOT);
	}

	static String now() {
		return LocalDateTime.now().format(DATE);
	}

	static int toInt(String s, int fallback) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return fallback;
		}
	}

	static double toDouble(String s) {
		try {
			double d = Double.parseDouble(s.trim());
			return Double.isNaN(d) || Double.isInfinite(d) ? 0 : d;
		} catch (Exception e) {
			return 0;
		}
	}
}
