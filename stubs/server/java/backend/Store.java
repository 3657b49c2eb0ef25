// Stand-in for the app's backend (with BackendServer): its state and every endpoint's answer.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;

/**
 * Stand-in for the app's backend (not the real server): its state, seeded from /seed.json, and the
 * answer of every endpoint of RemoteService. BackendServer does the HTTP part; every call into this
 * class holds its lock.
 */
final class Store {

	static final String P = "/jpcf_consumer_sgw";
	static final String S = P + "/sgw";
	static final DateTimeFormatter TS = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	static final DateTimeFormatter ID_TS = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
	static final DateTimeFormatter HOPE_IN = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
	static final long DAY = 24L * 3600 * 1000;
	/** Sessions live two hours after their last use (the app re-logs in after 30 min). */
	static final long SESSION_MILLIS = 2L * 3600 * 1000;
	static final long SMS_MILLIS = 5L * 60 * 1000;
	static final int HOME_PER_CATALOG = 6;

	// ---- model ----

	static final class Product {
		String id, catalog, brand, name, spec, factory, factoryTel, factoryIcon;
		List<String> pics;
		String fullName() { return brand + " " + name + " " + spec; }
	}

	static final class Franchiser { String id, name, telNo, icon; }

	static final class Shop {
		String code, name, entity, address, telNo, lon, lat, icon;
		double radius;
		double distanceTo(double[] pt) { return distance(Double.parseDouble(lat), Double.parseDouble(lon), pt[1], pt[0]); }
		boolean covers(double[] pt) { return pt != null && distanceTo(pt) <= radius; }
	}

	/** What can be bought: a regular offer (promotionId "0"), a promotion or a cloud good. */
	static final class Offer {
		String kind, promotionId, promotionType, price, priceDiscount, desc, buyDesc;
		Product product;
		Franchiser franchiser;
		Shop shop;
		long start, end;
		int ruleDefault, ruleMin, ruleMax, stock, salesNum;
		Set<String> buyers = new HashSet<>();
		String key() { return product.id + "|" + franchiser.id + "|" + promotionId; }
	}

	static final class Addr {
		String id, lon, lat, receiver, mobilePhone, part1, part2;
		boolean isDefault;
		double[] point() { return Store.point(lon, lat); }
	}

	static final class CartLine { String id; Offer offer; int count; }

	static final class User {
		String telNo, token;
		List<Addr> addresses = new ArrayList<>();
		List<CartLine> cart = new ArrayList<>();
		Addr address(String id) {
			for (Addr a : addresses) if (a.id.equals(id)) return a;
			return null;
		}
		Addr defaultAddress() {
			for (Addr a : addresses) if (a.isDefault) return a;
			return addresses.isEmpty() ? null : addresses.get(addresses.size() - 1);
		}
	}

	static final class Session { String id, telNo; long lastUsed; }

	static final class Sms { String telNo, sessionId, code; long expires; boolean used; }

	static final class Line {
		Offer offer;
		String name, price;
		int count;
		BigDecimal total() { return new BigDecimal(price).multiply(BigDecimal.valueOf(count)); }
	}

	static final class Sub {
		String id, sendStatus = "2", status = "1";
		Shop shop;
		List<Line> lines = new ArrayList<>();
		Long stockingTime, shipmentTime, finishTime;
		String predict;
	}

	static final class Order {
		String id, kind, telNo, payType = "1", deliveryType, hope1, hope2, deliveryFee = "0.00";
		String payStatus = "1", orderStatus = "1", dispatchStatus = "1";
		long time, nextStepAt = Long.MAX_VALUE;
		boolean started;
		Addr addr;
		List<Line> lines = new ArrayList<>();
		List<Sub> subs = new ArrayList<>();
		List<Map<String, String>> payData = new ArrayList<>();
		BigDecimal allMoney() {
			BigDecimal sum = BigDecimal.ZERO;
			for (Line l : lines) sum = sum.add(l.total());
			return sum;
		}
		String payMoney() { return money(allMoney().add(new BigDecimal(deliveryFee))); }
		int count() {
			int n = 0;
			for (Line l : lines) n += l.count;
			return n;
		}
	}

	/** Request as the routes see it. */
	static final class Req {
		String method, path, base, sessionId, setCookie;
		Map<String, String> query = new LinkedHashMap<>();
		JsonObject body = new JsonObject();
		Session session;
		User user;
		String[] args;
		String q(String k) { return query.get(k); }
		String b(String k) { return str(body, k); }
	}

	/** A non-JSON answer (images, APK, HTML, test-route text). */
	static final class Raw {
		final int status;
		final String type;
		final byte[] bytes;
		Raw(int status, String type, byte[] bytes) { this.status = status; this.type = type; this.bytes = bytes; }
		static Raw text(int status, String s) { return new Raw(status, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8)); }
	}

	/** Ends a request with a non-2xx status and {"status":"fail","message":...}. */
	static final class Fail extends RuntimeException {
		final int status;
		Fail(int status, String message) { super(message); this.status = status; }
	}

	interface Handler { Object run(Req r); }

	static final class Route {
		final String method;
		final Pattern pattern;
		final boolean auth;
		final Handler handler;
		Route(String method, String regex, boolean auth, Handler handler) {
			this.method = method; this.pattern = Pattern.compile(regex); this.auth = auth; this.handler = handler;
		}
	}

	// ---- state ----

	final long stepMillis;
	private final SecureRandom random = new SecureRandom();
	private final List<Route> routes = new ArrayList<>();
	private final Map<String, byte[]> pngCache = new LinkedHashMap<>();
	private long idSeq;

	List<String> catalogs;
	Map<String, String> images;
	Map<String, Franchiser> franchisers;
	Map<String, Shop> shops;
	Map<String, Product> products;
	Map<String, Offer> offers;
	JsonArray banners;
	JsonObject ads, defaultAddress;
	String latestVersion, versionDesc, userIcon, freeDeliveryFrom;
	List<String> supportVersion, payTypes;
	Map<String, String> deliveryTypeNames, deliveryFees;
	List<String[]> deliveryWindows;
	LocalTime timeOfDay; // null: the clock

	Map<String, User> users;
	Map<String, Session> sessions;
	List<Sms> sms;
	Map<String, Order> orders;
	List<Map<String, String>> versionLogs, errorLogs;

	Store(long stepMillis) {
		this.stepMillis = stepMillis;
		routes();
		load();
	}

	// ---- seed ----

	synchronized void load() {
		JsonObject seed = readSeed();
		long now = System.currentTimeMillis();
		catalogs = strings(seed.getAsJsonArray("catalogs"));
		images = stringMap(seed.getAsJsonObject("images"));
		franchisers = new LinkedHashMap<>();
		for (JsonElement e : seed.getAsJsonArray("franchisers")) {
			JsonObject j = e.getAsJsonObject();
			Franchiser f = new Franchiser();
			f.id = str(j, "id"); f.name = str(j, "name"); f.telNo = str(j, "telNo"); f.icon = str(j, "icon");
			franchisers.put(f.id, f);
		}
		shops = new LinkedHashMap<>();
		for (JsonElement e : seed.getAsJsonArray("shops")) {
			JsonObject j = e.getAsJsonObject();
			Shop s = new Shop();
			s.code = str(j, "endpointCode"); s.name = str(j, "name"); s.entity = str(j, "entity");
			s.address = str(j, "address"); s.telNo = str(j, "telNo"); s.icon = str(j, "icon");
			s.lon = str(j, "longitude"); s.lat = str(j, "latitude"); s.radius = j.get("radius").getAsDouble();
			shops.put(s.code, s);
		}
		products = new LinkedHashMap<>();
		for (JsonElement e : seed.getAsJsonArray("products")) {
			JsonObject j = e.getAsJsonObject();
			Product p = new Product();
			p.id = str(j, "id"); p.catalog = str(j, "catalog"); p.brand = str(j, "brandName"); p.name = str(j, "name");
			p.spec = str(j, "productSpec"); p.pics = strings(j.getAsJsonArray("pics"));
			p.factory = str(j, "factory"); p.factoryTel = str(j, "factoryTelNo"); p.factoryIcon = str(j, "factoryIcon");
			products.put(p.id, p);
		}
		offers = new LinkedHashMap<>();
		for (String kind : new String[] {"offers", "promotions", "cloud"}) {
			for (JsonElement e : seed.getAsJsonArray(kind)) {
				JsonObject j = e.getAsJsonObject();
				Offer o = new Offer();
				o.kind = kind;
				o.product = products.get(str(j, "productId"));
				o.franchiser = franchisers.get(str(j, "franchiserId"));
				o.shop = shops.get(str(j, "endpointCode"));
				o.promotionId = j.has("promotionId") ? str(j, "promotionId") : "0";
				o.promotionType = j.has("promotionType") ? str(j, "promotionType") : "0";
				o.price = str(j, "price"); o.priceDiscount = str(j, "priceDiscount");
				o.desc = str(j, "desc"); o.buyDesc = str(j, "buyDesc");
				o.start = j.has("startDays") ? now + j.get("startDays").getAsLong() * DAY : 0;
				o.end = j.has("endDays") ? now + j.get("endDays").getAsLong() * DAY : Long.MAX_VALUE;
				JsonObject rule = j.has("count") ? j.getAsJsonObject("count") : new JsonObject();
				o.ruleDefault = rule.has("default") ? rule.get("default").getAsInt() : 1;
				o.ruleMin = rule.has("min") ? rule.get("min").getAsInt() : 1;
				o.ruleMax = rule.has("max") ? rule.get("max").getAsInt() : 99;
				o.stock = j.has("stock") ? j.get("stock").getAsInt() : Integer.MAX_VALUE;
				o.salesNum = j.has("salesNum") ? j.get("salesNum").getAsInt() : 0;
				if (o.product == null || o.franchiser == null || o.shop == null) throw new IllegalStateException("seed: bad " + kind + " " + j);
				offers.put(o.key(), o);
			}
		}
		banners = seed.getAsJsonArray("banners");
		ads = seed.getAsJsonObject("ads");
		JsonObject v = seed.getAsJsonObject("version");
		latestVersion = str(v, "latestVersion");
		supportVersion = strings(v.getAsJsonArray("supportVersion"));
		versionDesc = str(v, "desc");
		defaultAddress = seed.getAsJsonObject("defaultAddress");
		userIcon = str(seed, "userIcon");
		payTypes = strings(seed.getAsJsonArray("payTypes"));
		deliveryTypeNames = stringMap(seed.getAsJsonObject("deliveryTypes"));
		deliveryFees = stringMap(seed.getAsJsonObject("deliveryFees"));
		freeDeliveryFrom = str(seed, "freeDeliveryFrom");
		timeOfDay = null;
		deliveryWindows = new ArrayList<>();
		for (JsonElement e : seed.getAsJsonArray("deliveryWindows")) {
			List<String> w = strings(e.getAsJsonArray());
			deliveryWindows.add(new String[] {w.get(0), w.get(1)});
		}

		users = new LinkedHashMap<>();
		sessions = new LinkedHashMap<>();
		sms = new ArrayList<>();
		orders = new LinkedHashMap<>();
		versionLogs = new ArrayList<>();
		errorLogs = new ArrayList<>();
	}

	private static JsonObject readSeed() {
		InputStream in = Store.class.getResourceAsStream("/seed.json");
		try {
			if (in == null) {
				File f = new File("stubs/server/data/seed.json");
				if (!f.isFile()) throw new IllegalStateException("seed.json is neither on the classpath nor at " + f);
				in = new FileInputStream(f);
			}
			try (InputStreamReader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
				return new JsonParser().parse(r).getAsJsonObject();
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	// ---- routing ----

	/** Finds the route, checks the session, runs it. Returns a JSON-able object or a Raw. */
	synchronized Object handle(Req r) {
		boolean pathKnown = false;
		for (Route route : routes) {
			Matcher m = route.pattern.matcher(r.path);
			if (!m.matches()) continue;
			pathKnown = true;
			if (!route.method.equals(r.method)) continue;
			r.args = new String[m.groupCount()];
			for (int i = 0; i < r.args.length; i++) r.args[i] = m.group(i + 1);
			if (route.auth && r.user == null) throw new Fail(403, "请先登录");
			return route.handler.run(r);
		}
		throw pathKnown ? new Fail(405, "method not allowed") : new Fail(404, "no such path");
	}

	/** Resolves the JSESSIONID of the request, dropping expired sessions. */
	synchronized void attachSession(Req r) {
		long now = System.currentTimeMillis();
		for (Iterator<Session> it = sessions.values().iterator(); it.hasNext(); ) {
			if (now - it.next().lastUsed > SESSION_MILLIS) it.remove();
		}
		if (r.sessionId == null) return;
		Session s = sessions.get(r.sessionId);
		if (s == null) return;
		s.lastUsed = now;
		r.session = s;
		r.user = s.telNo == null ? null : users.get(s.telNo);
	}

	private void on(String method, String regex, boolean auth, Handler h) {
		routes.add(new Route(method, regex, auth, h));
	}

	private void routes() {
		on("GET", S + "/Configuration/supportVersion/consumer/([^/]+)", false, r -> {
			if (!"android".equals(r.args[0])) throw new Fail(404, "unknown device");
			return map("latestVersion", latestVersion, "desc", versionDesc, "supportVersion", new ArrayList<>(supportVersion),
					"url", list(r.base + P + "/apk/" + apkName()));
		});
		on("GET", S + "/search/endpoints", false, r -> {
			double[] pt = point(r.q("longitude"), r.q("latitude"));
			List<Shop> hits = new ArrayList<>();
			for (Shop s : shops.values()) if (s.covers(pt)) hits.add(s);
			hits.sort((a, b) -> Double.compare(a.distanceTo(pt), b.distanceTo(pt)));
			List<Object> out = new ArrayList<>();
			for (Shop s : hits) {
				out.add(map("name", s.name, "entity", s.entity, "endpointCode", s.code, "address", s.address,
						"distance", String.valueOf(Math.round(s.distanceTo(pt))), "latitude", s.lat, "longitude", s.lon,
						"telNo", s.telNo));
			}
			return out;
		});
		on("POST", S + "/Configuration/versionErrorLog", false, r -> {
			errorLogs.add(logEntry(r.body));
			return ok();
		});
		on("POST", S + "/Configuration/versionLog", false, r -> {
			versionLogs.add(logEntry(r.body));
			return ok();
		});
		on("POST", S + "/consumer/user/loginByPwd", false, r -> {
			User u = users.get(nvl(r.b("telNo")));
			if (u == null || !u.token.equals(r.b("password"))) return map("status", "fail");
			Session s = newSession();
			s.telNo = u.telNo;
			r.setCookie = s.id;
			return map("status", "success");
		});
		on("POST", S + "/consumer/user/loginBySec", false, r -> loginBySec(r));
		on("POST", P + "/j_spring_security_logout", false, r -> {
			if (r.sessionId != null) sessions.remove(r.sessionId);
			return ok();
		});
		on("GET", S + "/search/ProductInHome", false, r -> {
			List<Offer> found = offersNear(point(r.q("longitude"), r.q("latitude")));
			Map<String, Object> out = new LinkedHashMap<>();
			out.put("CATA_SORT", new ArrayList<>(catalogs));
			for (String c : catalogs) {
				List<Object> items = new ArrayList<>();
				for (Offer o : found) {
					if (o.product.catalog.equals(c) && items.size() < HOME_PER_CATALOG) items.add(sellingProduct(o, r.base));
				}
				out.put(c, items);
			}
			return out;
		});
		on("GET", S + "/search/sellingProduct", false, r -> sellingProduct(offer(r.q("productId"), r.q("franchiserId"), r.q("promotionId"), null), r.base));
		on("GET", S + "/order/PromotionProduct", false, r -> {
			Offer o = offer(r.q("productId"), r.q("franchiserId"), r.q("promotionId"), "promotions");
			return map("productId", o.product.id, "franchiserId", o.franchiser.id, "promotionId", o.promotionId,
					"picId", img(r.base, o.product.pics.get(0)), "productName", o.product.fullName(),
					"promotionDesc", o.desc, "promotionStatus", saleStatus(o, r, false),
					"priceDiscount", o.priceDiscount, "price", o.price, "promotionRule", map("count", rule(o)));
		});
		on("POST", S + "/order/pay", true, r -> pay(r));
		on("POST", S + "/order/add", true, r -> addOrder(r));
		on("POST", S + "/order/orderConfirmation", true, r -> confirmation(r));
		on("POST", S + "/order/panicBuying", true, r -> buySale(r, "promotions"));
		on("POST", S + "/order/cloudBuying", true, r -> buySale(r, "cloud"));
		on("GET", S + "/safety/latest", true, r -> {
			String begin = nvl(r.q("orderIdBegin"));
			List<Object> out = new ArrayList<>();
			for (Order o : ordersOf(r.user)) {
				if (!"2".equals(o.dispatchStatus) || (!begin.isEmpty() && o.id.compareTo(begin) >= 0)) continue;
				out.addAll(traces(o, r.base));
				if (out.size() >= 10) break;
			}
			return out;
		});
		on("GET", S + "/safety/order", true, r -> traces(order(r, r.q("orderId")), r.base));
		on("GET", S + "/Banners", false, r -> {
			List<Object> out = new ArrayList<>();
			for (JsonElement e : banners) {
				JsonObject j = e.getAsJsonObject();
				Map<String, Object> link = "adv".equals(str(j, "linkType"))
						? map("adv_id", str(j, "adv_id"))
						: map("productId", str(j, "productId"), "franchiserId", str(j, "franchiserId"), "promotionId", str(j, "promotionId"));
				out.add(map("picUrl", img(r.base, str(j, "pic")), "linkType", str(j, "linkType"), "linkDataMap", link));
			}
			return out;
		});
		on("POST", S + "/consumer/user/sms/secretKey/([^/]+)", false, r -> {
			String tel = r.args[0];
			if (!tel.matches("\\d{5,20}")) throw new Fail(400, "手机号不正确");
			Session s = newSession();
			r.setCookie = s.id;
			Sms code = new Sms();
			code.telNo = tel; code.sessionId = s.id; code.expires = System.currentTimeMillis() + SMS_MILLIS;
			code.code = String.format("%06d", random.nextInt(1000000));
			sms.add(code);
			System.out.println("[backend] SMS code for " + tel + ": " + code.code);
			return ok();
		});
		on("GET", S + "/search/ProductInCloud", false, r -> {
			long now = System.currentTimeMillis();
			List<Object> all = new ArrayList<>();
			for (Offer o : offers.values()) {
				if (!"cloud".equals(o.kind) || o.end < now) continue;
				all.add(map("productId", o.product.id, "franchiserId", o.franchiser.id, "promotionId", o.promotionId,
						"productName", o.product.fullName(), "productDesc", o.desc, "price", o.price, "priceDiscount", o.priceDiscount,
						"salesNum", o.salesNum, "picId", img(r.base, o.product.pics.get(0))));
			}
			return page(all, r);
		});
		on("POST", S + "/Users/Addresses/Default", true, r -> {
			Addr a = r.user.address(nvl(r.q("addressId")));
			if (a == null) throw new Fail(404, "地址不存在");
			for (Addr x : r.user.addresses) x.isDefault = x == a;
			return ok();
		});
		on("DELETE", S + "/Users/Addresses/([^/]+)", true, r -> {
			Addr a = r.user.address(r.args[0]);
			if (a == null) throw new Fail(404, "地址不存在");
			if (a.isDefault) throw new Fail(409, "默认地址不允许删除");
			r.user.addresses.remove(a);
			return ok();
		});
		on("POST", S + "/Users/Addresses", true, r -> addAddress(r));
		on("GET", S + "/Users/Addresses", true, r -> {
			List<Object> out = new ArrayList<>();
			for (Addr a : r.user.addresses) out.add(addressJson(a));
			return out;
		});
		on("GET", S + "/Configuration/defaultAddress", false, r -> defaultAddress);
		on("GET", S + "/Adertisements/([^/]+)", false, r -> {
			JsonObject ad = ads.has(r.args[0]) ? ads.getAsJsonObject(r.args[0]) : null;
			if (ad == null) throw new Fail(404, "广告不存在");
			Object d;
			if (ad.has("images")) {
				List<String> urls = new ArrayList<>();
				for (String name : strings(ad.getAsJsonArray("images"))) urls.add(img(r.base, name));
				d = urls;
			} else if (ad.has("page")) {
				d = r.base + P + "/ad/" + r.args[0] + ".html";
			} else {
				d = str(ad, "text");
			}
			return map("id", r.args[0], "param", map("d", d));
		});
		on("POST", S + "/order/alipayCallback", true, r -> {
			Order o = order(r, r.b("orderId"));
			o.payData.add(stringMap(r.body));
			String result = nvl(r.b("resultStatus"));
			if ("1".equals(o.payStatus) && !o.started) {
				if ("9000".equals(result)) {
					o.payStatus = "3";
					startFulfilment(o);
				} else if ("8000".equals(result)) {
					o.payStatus = "2";
					o.nextStepAt = System.currentTimeMillis() + stepMillis;
				}
			}
			return map("orderId", o.id, "payStatus", o.payStatus);
		});
		on("GET", S + "/orders", true, r -> {
			List<Object> all = new ArrayList<>();
			for (Order o : ordersOf(r.user)) {
				List<String> pics = new ArrayList<>();
				for (Line l : o.lines) pics.add(img(r.base, l.offer.product.pics.get(0)));
				all.add(map("orderId", o.id, "orderTime", ts(o.time), "orderStatus", o.orderStatus, "payStatus", o.payStatus,
						"payType", o.payType, "payPrice", o.payMoney(), "count", o.count(), "productName", o.lines.get(0).name,
						"deliveryType", o.deliveryType, "picIds", pics));
			}
			return page(all, r);
		});
		on("GET", S + "/orderDetail", true, r -> {
			Order o = order(r, r.q("orderId"));
			Map<String, Object> ev = map("orderId", o.id, "status", o.orderStatus, "orderTime", ts(o.time), "payType", o.payType,
					"payStatus", o.payStatus, "deliveryType", o.deliveryType, "hopeSendTime", o.hope1, "hopeSendTime2", o.hope2,
					"payMoney", o.payMoney(), "allMoney", money(o.allMoney()), "deliveryFee", o.deliveryFee, "addressEv", addressJson(o.addr));
			List<Object> subs = new ArrayList<>();
			for (Sub s : o.subs) {
				Map<String, Object> m = subJson(o, s);
				m.put("orderProductList", linesJson(s.lines, r.base));
				subs.add(m);
			}
			return map("orderDetailEv", ev, "orderSubEv", subs);
		});
		on("POST", S + "/order/([^/]+)/receipt", true, r -> {
			for (Order o : ordersOf(r.user)) {
				for (Sub s : o.subs) {
					if (!s.id.equals(r.args[0])) continue;
					if (!"1".equals(s.status) || !("3".equals(s.sendStatus) || "4".equals(s.sendStatus))) throw new Fail(409, "当前状态不能确认收货");
					s.sendStatus = "4";
					s.status = "2";
					s.finishTime = System.currentTimeMillis();
					boolean all = true;
					for (Sub x : o.subs) all &= "2".equals(x.status);
					if (all) o.orderStatus = "2";
					return map("id", s.id, "status", s.status, "orderStatus", o.orderStatus);
				}
			}
			throw new Fail(404, "子订单不存在");
		});
		on("GET", S + "/orderStatus/([^/]+)", true, r -> {
			Order o = order(r, r.args[0]);
			List<Object> subs = new ArrayList<>();
			for (Sub s : o.subs) subs.add(subJson(o, s));
			return map("orderId", o.id, "orderTime", ts(o.time), "deliveryType", o.deliveryType, "payStatus", o.payStatus,
					"orderStatus", o.orderStatus, "dispatchStatus", o.dispatchStatus, "address", addressJson(o.addr), "orderSubList", subs);
		});
		on("POST", S + "/shoppingCart/add", true, r -> {
			Offer o = offer(r.b("productId"), r.b("franchiserId"), r.b("promotionId"), "offers");
			int count = integer(r.b("count"), 1);
			if (count < 1) throw new Fail(400, "数量不正确");
			CartLine line = null;
			for (CartLine c : r.user.cart) if (c.offer == o) line = c;
			if (line == null) {
				line = new CartLine();
				line.id = "c" + (++idSeq);
				line.offer = o;
				r.user.cart.add(line);
			}
			line.count += count;
			return map("id", line.id, "count", String.valueOf(line.count));
		});
		on("POST", S + "/shoppingCart/([^/]+)/delete", true, r -> {
			if (!r.user.cart.removeIf(c -> c.id.equals(r.args[0]))) throw new Fail(404, "购物车中没有该商品");
			return ok();
		});
		on("GET", S + "/shoppingCarts", true, r -> {
			double[] pt = point(r.q("longitude"), r.q("latitude"));
			List<Object> out = new ArrayList<>();
			for (CartLine c : r.user.cart) {
				Map<String, Object> m = sellingProduct(c.offer, r.base);
				m.put("id", c.id);
				m.put("count", c.count);
				m.put("inSendRange", c.offer.shop.covers(pt));
				out.add(m);
			}
			return out;
		});
		on("GET", S + "/search/CloudProduct", false, r -> {
			Offer o = offer(r.q("productId"), r.q("franchiserId"), r.q("promotionId"), "cloud");
			return map("productId", o.product.id, "franchiserId", o.franchiser.id, "promotionId", o.promotionId,
					"picId", img(r.base, o.product.pics.get(0)), "productName", o.product.fullName(), "productDesc", o.desc,
					"buyDesc", o.buyDesc, "buyStatus", saleStatus(o, r, true), "priceDiscount", o.priceDiscount, "price", o.price,
					"salesNum", o.salesNum, "buyRule", map("count", rule(o)));
		});
		on("GET", S + "/order/orderInfo", true, r -> {
			Order o = order(r, r.q("orderId"));
			return map("orderId", o.id, "status", o.orderStatus, "orderTime", ts(o.time), "payType", o.payType, "payStatus", o.payStatus,
					"deliveryType", o.deliveryType, "hopeSendTime", o.hope1, "hopeSendTime2", o.hope2, "address", addressJson(o.addr),
					"payMoney", o.payMoney(), "allMoney", money(o.allMoney()), "deliveryFee", o.deliveryFee,
					"products", linesJson(o.lines, r.base));
		});
		on("GET", S + "/order/orderSubInfo", true, r -> {
			Order o = order(r, r.q("orderId"));
			for (Sub s : o.subs) {
				if (s.id.equals(r.q("orderSubId"))) return goodsSummary(s.lines, subFee(o, s), r.base);
			}
			throw new Fail(404, "子订单不存在");
		});
		on("GET", S + "/order/orderDispatchInfo", true, r -> {
			Order o = order(r, r.q("orderId"));
			boolean waiting = "1".equals(o.dispatchStatus);
			return goodsSummary(waiting ? o.lines : new ArrayList<>(), waiting ? o.deliveryFee : "0.00", r.base);
		});
		on("GET", S + "/search/ProductInCatalog", false, r -> {
			String catalog = nvl(r.q("catalog")).replace("/", "");
			List<Object> all = new ArrayList<>();
			for (Offer o : offersNear(point(r.q("longitude"), r.q("latitude")))) {
				if (catalog.isEmpty() || o.product.catalog.replace("/", "").equals(catalog)) all.add(sellingProduct(o, r.base));
			}
			return page(all, r);
		});

		// files the answers name
		on("GET", P + "/img/([^/]+)", false, r -> {
			byte[] png = png(r.args[0]);
			return png == null ? Raw.text(404, "no such image") : new Raw(200, "image/png", png);
		});
		on("GET", P + "/apk/([^/]+)", false, r -> r.args[0].equals(apkName())
				? new Raw(200, "application/vnd.android.package-archive", apk(latestVersion))
				: Raw.text(404, "no such file"));
		on("GET", P + "/ad/([^/]+)\\.html", false, r -> {
			JsonObject ad = ads.has(r.args[0]) ? ads.getAsJsonObject(r.args[0]) : null;
			if (ad == null || !ad.has("page")) return Raw.text(404, "no such page");
			JsonObject page = ad.getAsJsonObject("page");
			String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + str(page, "title") + "</title></head><body><h1>"
					+ str(page, "title") + "</h1><p>" + str(page, "body") + "</p></body></html>";
			return new Raw(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
		});

		// test-only routes (the app never calls them)
		on("GET", "/_test/sms/([^/]+)", false, r -> {
			String code = smsCode(r.args[0]);
			return code == null ? Raw.text(404, "no pending code") : Raw.text(200, code);
		});
		on("POST", "/_test/advance/([^/]+)", false, r -> {
			Order o = orders.get(r.args[0]);
			if (o == null) return Raw.text(404, "no such order");
			if (!step(o, System.currentTimeMillis())) return Raw.text(409, "nothing to advance: " + describe(o));
			return Raw.text(200, describe(o));
		});
	}

	// ---- login ----

	private Object loginBySec(Req r) {
		String tel = nvl(r.b("telNo"));
		String key = nvl(r.b("secretKey"));
		if (r.session == null || tel.isEmpty()) return map("status", "fail", "code", "101");
		User known = users.get(tel);
		if (known == null || !known.token.equals(key)) {
			Sms code = null;
			for (Sms s : sms) {
				if (s.telNo.equals(tel) && s.sessionId.equals(r.session.id) && !s.used) code = s;
			}
			if (code == null || code.expires < System.currentTimeMillis()) return map("status", "fail", "code", "101");
			if (!code.code.equals(key)) return map("status", "fail", "code", "102");
			code.used = true;
		}
		User u = users.get(tel);
		if (u == null) {
			u = new User();
			u.telNo = tel;
			u.token = token();
			users.put(tel, u);
		}
		r.session.telNo = tel;
		return map("status", "success", "password", u.token);
	}

	synchronized void endSale(String promotionId) {
		for (Offer o : offers.values()) {
			if (!"offers".equals(o.kind) && o.promotionId.equals(promotionId)) o.end = System.currentTimeMillis() - 1;
		}
	}

	synchronized String smsCode(String telNo) {
		long now = System.currentTimeMillis();
		String code = null;
		for (Sms s : sms) if (s.telNo.equals(telNo) && !s.used && s.expires >= now) code = s.code;
		return code;
	}

	private Session newSession() {
		Session s = new Session();
		s.id = token();
		s.lastUsed = System.currentTimeMillis();
		sessions.put(s.id, s);
		return s;
	}

	private String token() {
		byte[] b = new byte[16];
		random.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b) sb.append(String.format("%02x", x & 0xff));
		return sb.toString();
	}

	// ---- addresses ----

	private Object addAddress(Req r) {
		JsonObject loc = r.body.has("location") && r.body.get("location").isJsonObject() ? r.body.getAsJsonObject("location") : new JsonObject();
		Addr a = new Addr();
		a.lon = str(loc, "longitude");
		a.lat = str(loc, "latitude");
		a.receiver = nvl(r.b("receiver")).trim();
		a.mobilePhone = nvl(r.b("mobilePhone")).trim();
		a.part1 = nvl(r.b("adressPart1")).trim();
		a.part2 = nvl(r.b("adressPart2")).trim();
		if (a.point() == null) throw new Fail(400, "地址没有经纬度");
		if (a.receiver.isEmpty() || a.mobilePhone.isEmpty() || a.part1.isEmpty()) throw new Fail(400, "收件人、电话和地址不能为空");
		a.id = "a" + (++idSeq);
		// "保存并使用": the new address becomes the default
		for (Addr x : r.user.addresses) x.isDefault = false;
		a.isDefault = true;
		r.user.addresses.add(a);
		return addressJson(a);
	}

	// ---- catalogue ----

	/** Offer by key; kind null = any kind, else it must be of that kind. 404 when unknown. */
	private Offer offer(String productId, String franchiserId, String promotionId, String kind) {
		String promo = promotionId == null || promotionId.isEmpty() ? "0" : promotionId;
		Offer o = offers.get(nvl(productId) + "|" + nvl(franchiserId) + "|" + promo);
		if (o == null || (kind != null && !kind.equals(o.kind))) throw new Fail(404, "商品不存在");
		return o;
	}

	/** Regular offers of physical shops covering the point: per product the nearest shop's offer. */
	private List<Offer> offersNear(double[] pt) {
		List<Offer> out = new ArrayList<>();
		if (pt == null) return out;
		for (Product p : products.values()) {
			Offer best = null;
			for (Offer o : offers.values()) {
				if (o.product != p || !"offers".equals(o.kind) || !"1".equals(o.shop.entity) || !o.shop.covers(pt)) continue;
				if (best == null || o.shop.distanceTo(pt) < best.shop.distanceTo(pt)) best = o;
			}
			if (best != null) out.add(best);
		}
		return out;
	}

	private Map<String, Object> sellingProduct(Offer o, String base) {
		List<String> pics = new ArrayList<>();
		for (String p : o.product.pics) pics.add(img(base, p));
		return map("productId", o.product.id, "brandName", o.product.brand, "name", o.product.name, "productSpec", o.product.spec,
				"picIdList", pics, "franchiserId", o.franchiser.id, "promotionId", o.promotionId, "promotionType", o.promotionType,
				"price", o.price, "priceDiscount", o.priceDiscount);
	}

	private static Map<String, Object> rule(Offer o) {
		return map("default", String.valueOf(o.ruleDefault), "min", String.valueOf(o.ruleMin), "max", String.valueOf(o.ruleMax));
	}

	/**
	 * promotionStatus / buyStatus: "0" not started, "1" on, "2" ended, "3" bought by this user, "4" outside
	 * the shop's range, "5" sold out (cloud only; a sold-out promotion counts as ended).
	 */
	private String saleStatus(Offer o, Req r, boolean cloud) {
		long now = System.currentTimeMillis();
		if (r.user != null && o.buyers.contains(r.user.telNo)) return "3";
		if (now > o.end) return "2";
		if (o.stock < o.ruleMin) return cloud ? "5" : "2";
		if (now < o.start) return "0";
		double[] pt = point(r.q("longitude"), r.q("latitude"));
		if (pt == null && r.user != null && r.user.defaultAddress() != null) pt = r.user.defaultAddress().point();
		if (pt != null && !o.shop.covers(pt)) return "4";
		return "1";
	}

	// ---- orders ----

	private Order newOrder(User u, String kind, Addr addr) {
		Order o = new Order();
		o.time = System.currentTimeMillis();
		o.id = LocalDateTime.ofInstant(Instant.ofEpochMilli(o.time), ZoneId.systemDefault()).format(ID_TS)
				+ String.format("%04d", ++idSeq % 10000);
		o.kind = kind;
		o.telNo = u.telNo;
		o.addr = copy(addr);
		o.deliveryType = defaultDeliveryType(kind);
		orders.put(o.id, o);
		return o;
	}

	private Line line(Offer offer, int count) {
		Line l = new Line();
		l.offer = offer;
		l.name = offer.product.fullName();
		l.price = offer.priceDiscount;
		l.count = count;
		return l;
	}

	private Object addOrder(Req r) {
		JsonObject addrJson = r.body.has("address") && r.body.get("address").isJsonObject() ? r.body.getAsJsonObject("address") : new JsonObject();
		Addr addr = r.user.address(nvl(str(addrJson, "addressId")));
		if (addr == null) throw new Fail(400, "收货地址不存在");
		JsonArray items = r.body.has("shoppingCartList") && r.body.get("shoppingCartList").isJsonArray()
				? r.body.getAsJsonArray("shoppingCartList") : new JsonArray();
		if (items.size() == 0) throw new Fail(400, "没有要结算的商品");
		List<CartLine> used = new ArrayList<>();
		List<Line> lines = new ArrayList<>();
		for (JsonElement e : items) {
			JsonObject item = e.getAsJsonObject();
			CartLine c = null;
			for (CartLine x : r.user.cart) if (x.id.equals(str(item, "id"))) c = x;
			if (c == null || used.contains(c)) throw new Fail(400, "购物车中没有该商品");
			String pid = str(item, "productId"), fid = str(item, "franchiserId");
			if ((pid != null && !pid.equals(c.offer.product.id)) || (fid != null && !fid.equals(c.offer.franchiser.id))) {
				throw new Fail(400, "商品与购物车不符");
			}
			int count = integer(str(item, "count"), c.count);
			if (count < 1) throw new Fail(400, "数量不正确");
			if (!c.offer.shop.covers(addr.point())) throw new Fail(400, c.offer.product.fullName() + " 不在配送范围");
			used.add(c);
			lines.add(line(c.offer, count));
		}
		Order o = newOrder(r.user, "cart", addr);
		o.lines.addAll(lines);
		o.deliveryFee = fee(o, o.deliveryType);
		r.user.cart.removeAll(used);
		return map("orderId", o.id, "orderTime", ts(o.time));
	}

	private Object buySale(Req r, String kind) {
		Offer o = offer(r.b("productId"), r.b("franchiserId"), r.b("promotionId"), kind);
		int count = integer(r.b("count"), o.ruleDefault);
		if (count < o.ruleMin || count > o.ruleMax) throw new Fail(400, "购买数量应在" + o.ruleMin + "到" + o.ruleMax + "之间");
		Addr addr = r.user.address(nvl(r.b("addressId")));
		if (addr == null) throw new Fail(400, "收货地址不存在");
		long now = System.currentTimeMillis();
		if (now < o.start) return map("status", "0", "message", "活动未开始");
		if (now > o.end) return map("status", "3", "message", "活动已结束");
		if (o.stock < count) return "cloud".equals(kind) ? map("status", "5", "message", "抢完啦") : map("status", "3", "message", "活动已结束");
		if (o.buyers.contains(r.user.telNo)) return map("status", "4", "message", "已购买");
		if (!o.shop.covers(addr.point())) return map("status", "2", "message", "不在服务区");
		Order order = newOrder(r.user, "promotions".equals(kind) ? "promotion" : "cloud", addr);
		order.lines.add(line(o, count));
		order.deliveryFee = fee(order, order.deliveryType);
		o.stock -= count;
		o.salesNum += count;
		o.buyers.add(r.user.telNo);
		return map("status", "1", "orderId", order.id, "orderTime", ts(order.time));
	}

	private static String defaultDeliveryType(String kind) {
		return "promotion".equals(kind) ? "3" : "cloud".equals(kind) ? "4" : "2";
	}

	private static List<String> deliveryTypesOf(Order o) {
		return "cart".equals(o.kind) ? Arrays.asList("1", "2", "3") : Arrays.asList(defaultDeliveryType(o.kind));
	}

	private String fee(Order o, String deliveryType) {
		BigDecimal fee = new BigDecimal(deliveryFees.getOrDefault(deliveryType, "0.00"));
		boolean freeable = "1".equals(deliveryType) || "2".equals(deliveryType);
		if (freeable && o.allMoney().compareTo(new BigDecimal(freeDeliveryFrom)) >= 0) fee = BigDecimal.ZERO;
		return money(fee);
	}

	private Object confirmation(Req r) {
		Order o = order(r, r.b("orderId"));
		List<String> types = deliveryTypesOf(o);
		String deliveryType = types.contains(r.b("deliveryType")) ? r.b("deliveryType") : types.contains(o.deliveryType) ? o.deliveryType : types.get(0);
		String payType = payTypes.contains(r.b("payType")) ? r.b("payType") : payTypes.contains(o.payType) ? o.payType : payTypes.get(0);
		String fee = fee(o, deliveryType);
		if ("1".equals(o.payStatus) && !o.started) {
			o.deliveryType = deliveryType;
			o.payType = payType;
			o.deliveryFee = fee;
		}
		List<Object> pays = new ArrayList<>();
		for (String p : payTypes) pays.add(map("payTypeId", p));
		List<Object> deliveries = new ArrayList<>();
		for (String t : types) deliveries.add(map("deliveryTypeId", t, "deliveryTypeDesc", deliveryTypeNames.get(t)));
		return map("orderId", o.id, "orderTime", ts(o.time), "allMoney", money(o.allMoney()), "deliveryFee", fee,
				"payMoney", money(o.allMoney().add(new BigDecimal(fee))), "payType", payType, "payTypes", pays,
				"deliveryType", deliveryType, "deliveryTypes", deliveries, "orderProduct", linesJson(o.lines, r.base),
				"deliveryTimeRule", timeRule());
	}

	/**
	 * Delivery windows [start, hours]: tomorrow all of them, today those not yet over. A window that
	 * ends at midnight lasts to the end of the day, so the seed's last one keeps today from being empty.
	 */
	private Map<String, Object> timeRule() {
		LocalTime now = timeOfDay != null ? timeOfDay : LocalTime.now();
		List<Object> today = new ArrayList<>(), tomorrow = new ArrayList<>();
		for (String[] w : deliveryWindows) {
			LocalTime end = LocalTime.parse(w[0]).plusHours(Integer.parseInt(w[1]));
			if (end.isAfter(now) || end.isBefore(LocalTime.parse(w[0]))) today.add(list(w[0], w[1]));
			tomorrow.add(list(w[0], w[1]));
		}
		return map("today", today, "tomorrow", tomorrow);
	}

	private Object pay(Req r) {
		Order o = order(r, r.b("orderId"));
		if ("1".equals(o.payStatus) && !o.started) {
			String payType = nvl(r.b("payType"));
			if (!payType.matches("[1-4]")) throw new Fail(400, "不支持的支付方式");
			String deliveryType = nvl(r.b("deliveryType"));
			if (!deliveryTypesOf(o).contains(deliveryType)) throw new Fail(400, "不支持的配送方式");
			String hope1 = null, hope2 = null;
			if ("2".equals(deliveryType)) {
				hope1 = hopeTime(r.b("hopeSendTime"));
				hope2 = hopeTime(r.b("hopeSendTime2"));
				if (hope1 == null || hope2 == null) throw new Fail(400, "请选择配送时间");
			}
			o.payType = payType;
			o.deliveryType = deliveryType;
			o.hope1 = hope1;
			o.hope2 = hope2;
			o.deliveryFee = fee(o, deliveryType);
			if ("1".equals(payType) || "2".equals(payType)) {
				o.payStatus = "3";
				startFulfilment(o);
			}
		}
		return map("orderId", o.id, "orderTime", ts(o.time), "payType", o.payType, "deliveryType", o.deliveryType,
				"payStatus", o.payStatus, "deliveryFee", o.deliveryFee, "payMoney", o.payMoney());
	}

	private static String hopeTime(String s) {
		if (s == null || s.trim().isEmpty()) return null;
		s = s.trim();
		try {
			if (s.length() == 16) return LocalDateTime.parse(s, HOPE_IN).format(TS);
			return LocalDateTime.parse(s, TS).format(TS);
		} catch (DateTimeParseException e) {
			throw new Fail(400, "配送时间格式不正确: " + s);
		}
	}

	private Order order(Req r, String orderId) {
		Order o = orderId == null ? null : orders.get(orderId);
		if (o == null || !o.telNo.equals(r.user.telNo)) throw new Fail(404, "订单不存在");
		return o;
	}

	/** The user's orders, newest first. */
	private List<Order> ordersOf(User u) {
		List<Order> out = new ArrayList<>();
		for (Order o : orders.values()) if (o.telNo.equals(u.telNo)) out.add(o);
		out.sort((a, b) -> b.id.compareTo(a.id));
		return out;
	}

	// ---- fulfilment ----

	private void startFulfilment(Order o) {
		o.started = true;
		o.dispatchStatus = "1";
		o.nextStepAt = System.currentTimeMillis() + stepMillis;
	}

	/**
	 * One step: (payment awaiting confirmation → paid,) dispatch → stocking (sub-orders per shop) →
	 * delivering → delivered. False when there is nothing to move.
	 */
	synchronized boolean step(Order o, long now) {
		boolean moved = false;
		if (!o.started) {
			if ("2".equals(o.payStatus)) {
				o.payStatus = "3";
				startFulfilment(o);
				moved = true;
			}
		} else if ("1".equals(o.dispatchStatus)) {
			Map<Shop, Sub> byShop = new LinkedHashMap<>();
			for (Line l : o.lines) {
				Sub s = byShop.get(l.offer.shop);
				if (s == null) {
					s = new Sub();
					s.id = o.id + "-" + (byShop.size() + 1);
					s.shop = l.offer.shop;
					s.stockingTime = now;
					byShop.put(s.shop, s);
				}
				s.lines.add(l);
			}
			o.subs.addAll(byShop.values());
			o.dispatchStatus = "2";
			moved = true;
		} else {
			for (Sub s : o.subs) {
				if (!"1".equals(s.status)) continue;
				if ("2".equals(s.sendStatus)) {
					s.sendStatus = "3";
					s.shipmentTime = now;
					s.predict = predict(o, s);
					moved = true;
				} else if ("3".equals(s.sendStatus)) {
					s.sendStatus = "4";
					moved = true;
				}
			}
		}
		o.nextStepAt = moved ? now + stepMillis : Long.MAX_VALUE;
		return moved;
	}

	synchronized void tick(long now) {
		for (Order o : orders.values()) if (o.nextStepAt <= now) step(o, now);
	}

	synchronized void advance(String orderId) {
		Order o = orders.get(orderId);
		if (o == null) throw new IllegalArgumentException("no such order: " + orderId);
		if (!step(o, System.currentTimeMillis())) throw new IllegalStateException("nothing to advance: " + describe(o));
	}

	private static String describe(Order o) {
		StringBuilder sb = new StringBuilder("orderId=" + o.id + " payStatus=" + o.payStatus + " dispatchStatus=" + o.dispatchStatus
				+ " orderStatus=" + o.orderStatus);
		for (Sub s : o.subs) sb.append(" ").append(s.id).append(":sendStatus=").append(s.sendStatus).append(",status=").append(s.status);
		return sb.toString();
	}

	/** Minutes for home delivery (from the shop's distance), days for cloud goods, 0 for pick-up. */
	private static String predict(Order o, Sub s) {
		if ("4".equals(o.deliveryType)) return "2";
		if ("3".equals(o.deliveryType)) return "0";
		double[] pt = o.addr.point();
		long km = pt == null ? 0 : Math.round(s.shop.distanceTo(pt) / 1000);
		return String.valueOf(20 + 5 * km);
	}

	/** The whole delivery fee goes with the first sub-order. */
	private static String subFee(Order o, Sub s) {
		return o.subs.indexOf(s) == 0 ? o.deliveryFee : "0.00";
	}

	private Map<String, Object> subJson(Order o, Sub s) {
		return map("id", s.id, "sendStatus", s.sendStatus, "status", s.status, "endpointEv", endpointEv(s.shop),
				"stockingTime", ts(s.stockingTime), "shipmentTime", ts(s.shipmentTime), "shipmentDurationPredict", s.predict,
				"userFinishTime", ts(s.finishTime));
	}

	private Map<String, Object> goodsSummary(List<Line> lines, String fee, String base) {
		BigDecimal sum = new BigDecimal(fee);
		int count = 0;
		for (Line l : lines) {
			sum = sum.add(l.total());
			count += l.count;
		}
		return map("orderProduct", linesJson(lines, base), "deliveryFee", fee, "payMoney", money(sum), "allCount", count);
	}

	private List<Object> traces(Order o, String base) {
		List<Object> out = new ArrayList<>();
		for (Sub s : o.subs) {
			for (Line l : s.lines) {
				Product p = l.offer.product;
				Franchiser f = l.offer.franchiser;
				out.add(map("orderId", o.id, "productName", l.name, "stockingTime", ts(s.stockingTime),
						"factoryName", p.factory, "factoryTelNo", p.factoryTel, "franchiserName", f.name, "franchiserTelNo", f.telNo,
						"endpointName", s.shop.name, "endpointTelNo", s.shop.telNo, "userTelNo", o.telNo,
						"productIcon", img(base, p.pics.get(0)), "factoryIcon", img(base, p.factoryIcon), "franchiserIcon", img(base, f.icon),
						"endpointIcon", img(base, s.shop.icon), "userIcon", img(base, userIcon)));
			}
		}
		return out;
	}

	// ---- JSON pieces ----

	private List<Object> linesJson(List<Line> lines, String base) {
		List<Object> out = new ArrayList<>();
		for (Line l : lines) {
			List<String> pics = new ArrayList<>();
			for (String p : l.offer.product.pics) pics.add(img(base, p));
			out.add(map("productId", l.offer.product.id, "productName", l.name, "count", String.valueOf(l.count), "price", l.price, "picIdList", pics));
		}
		return out;
	}

	private static Map<String, Object> addressJson(Addr a) {
		return map("addressId", a.id, "location", map("longitude", a.lon, "latitude", a.lat), "defaultAddress", a.isDefault ? "1" : "0",
				"receiver", a.receiver, "mobilePhone", a.mobilePhone, "adressPart1", a.part1, "adressPart2", a.part2);
	}

	private static Map<String, Object> endpointEv(Shop s) {
		return map("name", s.name, "endpointNo", s.code, "telNo", s.telNo, "address", s.address, "latitude", s.lat,
				"longitude", s.lon, "entity", s.entity);
	}

	private static Addr copy(Addr a) {
		Addr c = new Addr();
		c.id = a.id; c.lon = a.lon; c.lat = a.lat; c.receiver = a.receiver; c.mobilePhone = a.mobilePhone;
		c.part1 = a.part1; c.part2 = a.part2; c.isDefault = a.isDefault;
		return c;
	}

	private static Map<String, String> logEntry(JsonObject body) {
		Map<String, String> m = stringMap(body);
		m.put("receivedAt", ts(System.currentTimeMillis()));
		return m;
	}

	private List<Object> page(List<Object> all, Req r) {
		int start = Math.max(0, integer(r.q("startPos"), 0));
		int amount = Math.max(0, integer(r.q("amount"), 10));
		if (start >= all.size()) return new ArrayList<>();
		return new ArrayList<>(all.subList(start, Math.min(all.size(), start + amount)));
	}

	private static Map<String, Object> ok() { return map("status", "success"); }

	String img(String base, String name) { return base + P + "/img/" + name; }

	// ---- files ----

	String apkName() { return "consumer-" + latestVersion + ".apk"; }

	/** A solid-colour PNG for a name the seed lists ("#RRGGBB" or "#RRGGBB WxH"), null for others. */
	synchronized byte[] png(String name) {
		String spec = images.get(name);
		if (spec == null) return null;
		return pngCache.computeIfAbsent(name, n -> {
			String[] parts = spec.trim().split("\\s+");
			int rgb = Integer.parseInt(parts[0].substring(1), 16);
			int w = 200, h = 200;
			if (parts.length > 1) {
				String[] wh = parts[1].split("x");
				w = Integer.parseInt(wh[0]);
				h = Integer.parseInt(wh[1]);
			}
			return solidPng(rgb, w, h);
		});
	}

	static byte[] solidPng(int rgb, int w, int h) {
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(rgb));
		g.fillRect(0, 0, w, h);
		g.dispose();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(image, "png", out);
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The upgrade package: a tiny zip with a manifest naming the version, the same bytes for each download of it. */
	static byte[] apk(String version) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try (ZipOutputStream zip = new ZipOutputStream(out)) {
				ZipEntry manifest = new ZipEntry("META-INF/MANIFEST.MF");
				manifest.setTime(0L); // not the clock: entry times would make two downloads differ
				zip.putNextEntry(manifest);
				zip.write(("Manifest-Version: 1.0\r\nCreated-By: backend stand-in\r\nVersion: " + version + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
				zip.closeEntry();
			}
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	// ---- small helpers ----

	static String ts(Long millis) {
		return millis == null ? null : LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault()).format(TS);
	}

	static String money(BigDecimal v) { return v.setScale(2, RoundingMode.HALF_UP).toPlainString(); }

	static String nvl(String s) { return s == null ? "" : s; }

	static int integer(String s, int dflt) {
		if (s == null || s.trim().isEmpty()) return dflt;
		try {
			return new BigDecimal(s.trim()).intValue();
		} catch (NumberFormatException e) {
			throw new Fail(400, "not a number: " + s);
		}
	}

	/** [longitude, latitude], or null when either is blank or not a number. */
	static double[] point(String lon, String lat) {
		try {
			if (lon == null || lat == null || lon.trim().isEmpty() || lat.trim().isEmpty()) return null;
			return new double[] {Double.parseDouble(lon.trim()), Double.parseDouble(lat.trim())};
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** Haversine distance in metres. */
	static double distance(double lat1, double lon1, double lat2, double lon2) {
		double r = 6371000, dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 2 * r * Math.asin(Math.sqrt(a));
	}

	/** A scalar member as text (numbers and booleans too), null when absent, null or not a scalar. */
	static String str(JsonObject j, String key) {
		JsonElement e = j == null ? null : j.get(key);
		return e == null || !e.isJsonPrimitive() ? null : e.getAsString();
	}

	static List<String> strings(JsonArray a) {
		List<String> out = new ArrayList<>();
		if (a != null) for (JsonElement e : a) out.add(e.getAsString());
		return out;
	}

	static Map<String, String> stringMap(JsonObject j) {
		Map<String, String> m = new LinkedHashMap<>();
		if (j != null) {
			for (Map.Entry<String, JsonElement> e : j.entrySet()) {
				m.put(e.getKey(), e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString());
			}
		}
		return m;
	}

	static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	static List<Object> list(Object... items) { return new ArrayList<>(Arrays.asList(items)); }
}
