/*
 * Stands in for the app's HTTP back end at Constants.URL: a small in-memory server that answers the
 * calls of shared/SERVER-PROTOCOL.md, for tests and the local start in the same JVM as the app.
 *
 * Data. The state is seeded from the test resource dcarserver/seed.json; images are served from
 * dcarserver/img/ (64x64 solid colours) and uploads are kept in memory. The seed holds:
 * - config: the same tree as the app's assets/config.json (CONFIG_VERSION 1; merchant_type
 *   1 中餐, 2 西餐, 3 快餐, 4 饮品; area 1 北京 > 101 北京市 > 10101 海淀区 > 1010101 中关村 /
 *   1010102 五道口, 10102 朝阳区 > 1010201 望京 / 1010202 三里屯; 2 上海 > 201 上海市 > 20101
 *   浦东新区 > 2010101 陆家嘴). publishConfig(n, area) serves it with CONFIG_VERSION n and the area added.
 * - users: 1 "diner" (13800000001 / secret1, score 120), 2 "owner" (13800000002 / secret2,
 *   audit_merchant 1, merchant 1).
 * - merchants around 39.98, 116.31, all approved: 1 川味小馆 (owner's, 中餐, ~140 m, 中关村),
 *   2 意式披萨坊 (西餐, ~700 m, activity 1 with activity_sub_money 5), 3 快乐汉堡 (快餐, ~1.6 km,
 *   五道口), 4 鲜果茶饮 (饮品, ~700 m, business_status 3), 5 清河烤鸭坊 (中餐, ~4 km, 五道口);
 *   each with goods 1-20 in system types (1 热菜, 2 凉菜, 3 主食, 4 汤羹, 5 饮料, 6 小吃) and one
 *   custom type (ids 11-15, system bucket 17 自定义).
 * - comments 1-3 (shops 1 and 2, by diner), three presents, no orders.
 */
package com.oblarix.dcar.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DCarServer {

	/**
	 * Placeholder image name; imgUrl turns it into an /img/ URL like any stored name, so defaults
	 * resolve through image() and its classpath fallback.
	 */
	public static final String NONE = "none.jpg";
	/**
	 * Goods type id that marks a good as sitting in one of its merchant's own categories;
	 * goodsTypeMap hides it and fillGood refuses it as an explicitly chosen goods_type_id.
	 */
	public static final int CUSTOM_TYPE = 17;

	/**
	 * Account kept in users by user_id. sid is set once by session() and reused after that, and
	 * audit_merchant together with merchant_id decides, through owns() and ownMerchant(), whether
	 * the user may act for a shop.
	 */
	public static class User {
		public int user_id;
		public String nick_name;
		public String mobile = "";
		public String password;
		public int group_id = 22;
		public String avatar = NONE;
		public int score;
		public int order_count;
		public int audit_merchant;
		public int merchant_id;
		/**
		 * Counts orders that got a shop activity discount; createOrder grants the discount only
		 * while this is below 2.
		 */
		public int activity_1_join_count;
		/**
		 * Set by createOrder for accounts it creates from a nick and password sent without a
		 * session.
		 */
		public boolean is_guest;
		public String sid;
	}

	/**
	 * Album entry. img_id comes from the shared nextImgId counter, and name is the key that imgUrl
	 * and image() use.
	 */
	public static class Img {
		public int img_id;
		public String name;
	}

	/**
	 * Shop record. Only audit 1 shops show up in lists and details or take orders; area holds four
	 * levels that merchantList compares with area_1 to area_4.
	 */
	public static class Merchant {
		public int merchant_id;
		public int owner_id;
		/** 2 pending, 1 approved, 3 rejected. */
		public int audit = 1;
		public String merchant_name = "";
		public int merchant_type_id;
		public String description = "";
		public double latitude;
		public double longitude;
		public String mobile = "";
		public String phone = "";
		public double start_send_price;
		public String personal_price = "";
		public String address = "";
		public String send_limit_distance = "";
		public String start_time = "";
		public String end_time = "";
		/**
		 * Text read by toInt in merchantList; text that is not a whole number counts as 0 and so
		 * passes any send_time filter.
		 */
		public String send_time = "";
		/**
		 * The three levels are averages of the grades in this shop's comments, recomputed by
		 * addComment; their sum drives the unlocated sort and the recommend_level filter.
		 */
		public int recommend_level;
		public int recommend_level_2;
		public int recommend_level_3;
		/**
		 * Only 1 lets createOrder accept orders; merchantEdit accepts 1 to 3.
		 */
		public int business_status = 1;
		public int order_count;
		public String employee_count = "";
		/**
		 * An order gets activity_sub_money off only when the client sends this same id.
		 */
		public int activity_id;
		public String activity_info = "";
		public double activity_sub_money;
		public int[] area = new int[4];
		public String logo = NONE;
		public List<Img> album = new ArrayList<Img>();
	}

	/**
	 * A merchant's own goods category. Ids come from nextId(selfTypes), so they are unique across
	 * all merchants, and selfType() reuses an existing one when the merchant gives the same name.
	 */
	public static class SelfType {
		public int self_goods_type_id;
		public int merchant_id;
		public String name;
	}

	/**
	 * Custom goods have goods_type_id CUSTOM_TYPE and a positive self_goods_type_id; all others
	 * have self_goods_type_id 0. sell_count is only seeded, while sell_count_true grows with each
	 * order.
	 */
	public static class Good {
		public int goods_id;
		public int merchant_id;
		public String goods_name;
		public double price;
		public int goods_type_id;
		public int self_goods_type_id;
		/** 1 live, 5 deleted. */
		public int status = 1;
		public int sell_count;
		public int sell_count_true;
		/** Image name, or null. */
		public String img;
	}

	/**
	 * Copy of a good's name and price at order time, so later edits of the good leave existing
	 * orders unchanged.
	 */
	public static class Line {
		public int goods_id;
		public String goods_name;
		public int count;
		public double price;
	}

	/**
	 * status moves only through orderEdit (1 to 2 or 6, 2 to 3, 2 or 3 to 4) and addComment (4 to
	 * 5).
	 */
	public static class Order {
		public int order_id;
		public int user_id;
		public int merchant_id;
		public List<Line> lines = new ArrayList<Line>();
		public double total_price;
		public int activity_id;
		public double activity_sub_money;
		public String send_username = "";
		public String send_address = "";
		public String send_phone = "";
		public String send_time = "";
		public String requirement_remark = "";
		public String reserve_phone = "";
		public int status = 1;
		/**
		 * Times are whole seconds from now(); 0 means the step has not happened, and orderJson
		 * leaves such fields out.
		 */
		public long create_time;
		public long confirm_time;
		public long start_send_time;
		public long receipt_time;
		/** Reported to the merchant by Common/iGetRemind. */
		public boolean merchant_reminded;
		/** Confirmed (1->2) and not yet reported to the buyer by Common/iGetRemind. */
		public boolean user_remind;
	}

	public static class Comment {
		/**
		 * id_in_app holds the merchant id; commentList matches it together with app_id, which
		 * defaults to 3 both here and in the request.
		 */
		public int comment_id;
		public int app_id = 3;
		public int id_in_app;
		public int order_id;
		public int create_user_id;
		public int grade;
		public int grade_2;
		public int grade_3;
		public String content = "";
		public String description = "";
		public int score;
		public long create_time;
	}

	/**
	 * SMS code stored under "mobile/option"; expires is in now() seconds, 600 after issue.
	 */
	private static class Token {
		String value;
		long expires;
	}

	/** A reply with a code other than 10001. */
	private static class Fail extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final int code;

		/**
		 * Thrown from handlers; handleApi catches it before its general RuntimeException case and
		 * answers with this code and an empty data object.
		 */
		Fail(int code) {
			super("code " + code);
			this.code = code;
		}
	}

	private HttpServer http;
	private ExecutorService executor;
	private String base;

	private final Random random = new Random();
	private final Map<Integer, User> users = new TreeMap<Integer, User>();
	/**
	 * sid to user_id. Entries are never removed, so a user keeps one sid for the life of the
	 * server.
	 */
	private final Map<String, Integer> sessions = new HashMap<String, Integer>();
	/**
	 * A new request for the same mobile and option replaces the earlier code; a successful
	 * register or reset removes it.
	 */
	private final Map<String, Token> tokens = new HashMap<String, Token>();
	/**
	 * Keyed by mobile only and never cleared, so it still returns a code after that code was used.
	 */
	private final Map<String, String> lastTokens = new HashMap<String, String>();
	private final Map<Integer, Merchant> merchants = new TreeMap<Integer, Merchant>();
	private final Map<Integer, String> goodsTypes = new TreeMap<Integer, String>();
	private final Map<Integer, SelfType> selfTypes = new TreeMap<Integer, SelfType>();
	private final Map<Integer, Good> goods = new TreeMap<Integer, Good>();
	private final Map<Integer, Order> orders = new TreeMap<Integer, Order>();
	private final Map<Integer, Comment> comments = new TreeMap<Integer, Comment>();
	private final List<JSONObject> presents = new ArrayList<JSONObject>();
	private final List<JSONObject> feedback = new ArrayList<JSONObject>();
	private final List<String> calls = new ArrayList<String>();
	/**
	 * "c/m" of every API call in arrival order, recorded before dispatch, so calls that then fail
	 * are counted too.
	 */
	private final List<String> received = new ArrayList<String>();
	/**
	 * A concurrent map because image() and handleImage read it without the instance lock while
	 * storeImage writes to it under that lock.
	 */
	private final Map<String, byte[]> images = new ConcurrentHashMap<String, byte[]>();
	/**
	 * Counter in stored image names, keeping names distinct even when two uploads fall in the same
	 * millisecond.
	 */
	private int imgSeq;
	/**
	 * Shared by seeded and uploaded album images, so img_id is unique across all merchants.
	 */
	private int nextImgId = 1;

	private JSONObject config;
	/**
	 * Kept apart from config so publishConfig can raise it; handleConfig writes it into a copy of
	 * the tree, and upgrade compares it with the client's CONFIG_VERSION.
	 */
	private int configVersion;
	private String apkVersion = "";
	private String apkUrl = "";
	private String sysMsg = "";

	/** Loads the seed and listens on an ephemeral port of 127.0.0.1. */
	public static DCarServer start() throws IOException {
		DCarServer s = new DCarServer();
		try {
			// Seeding finishes before the server is bound, so no request can see a half-loaded
			// state.
			s.seed(new JSONObject(new String(resource("seed.json"), StandardCharsets.UTF_8)));
		} catch (JSONException e) {
			throw new IOException("bad seed.json", e);
		}
		// Port 0 lets the system pick a free port; backlog 0 means the system default.
		s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		s.http.createContext("/Interface", s::handleApi);
		s.http.createContext("/img/", s::handleImage);
		s.http.createContext("/config/", s::handleConfig);
		// Six daemon threads, so a server that is never stopped does not keep the JVM alive; the
		// API handlers still run one at a time on the instance lock.
		s.executor = Executors.newFixedThreadPool(6, r -> {
			Thread t = new Thread(r, "dcar-server");
			t.setDaemon(true);
			return t;
		});
		s.http.setExecutor(s.executor);
		s.http.start();
		s.base = "http://127.0.0.1:" + s.http.getAddress().getPort();
		System.out.println("[server] listening at " + s.url());
		return s;
	}

	/** The value for Constants.URL. */
	public String url() {
		return base + "/Interface";
	}

	public String baseUrl() {
		return base;
	}

	public void stop() {
		// stop(0) closes at once without waiting for open exchanges; shutdownNow then interrupts
		// the pool threads.
		http.stop(0);
		executor.shutdownNow();
	}

	// ---------------------------------------------------------------- operator and test API

	/** The last token "sent by SMS" to this mobile, or null. */
	public synchronized String lastToken(String mobile) {
		return lastTokens.get(mobile);
	}

	/** Approves the user's pending shop application; returns the merchant id. */
	public synchronized int approveMerchant(int userId) {
		// pendingMerchant throws IllegalStateException for an unknown user or one without an audit
		// 2 shop. Approval resets logo, business status and area, and picks the lowest merchant
		// type in config when the application set none.
		User u = users.get(userId);
		Merchant m = pendingMerchant(u);
		m.audit = 1;
		m.logo = NONE;
		m.business_status = 1;
		m.area = new int[4];
		if (m.merchant_type_id == 0) {
			m.merchant_type_id = firstMerchantType();
		}
		u.audit_merchant = 1;
		u.merchant_id = m.merchant_id;
		return m.merchant_id;
	}

	public synchronized int approveMerchant(String nick) {
		// An unknown nick gives null from userByNick and then a NullPointerException here; the
		// same holds for the other nick overloads.
		return approveMerchant(userByNick(nick).user_id);
	}

	/** Lists a further approved shop, as the operator would; returns its id. */
	public synchronized int addMerchant(Merchant m) {
		// The id is the highest existing one plus 1 and replaces any merchant_id the caller set;
		// the caller's audit value is kept as given.
		m.merchant_id = nextId(merchants);
		merchants.put(m.merchant_id, m);
		return m.merchant_id;
	}

	public synchronized void rejectMerchant(int userId) {
		User u = users.get(userId);
		// The shop stays stored with audit 3, and a later Merchant/iApply by the same user reuses
		// it because it is not approved.
		pendingMerchant(u).audit = 3;
		u.audit_merchant = 3;
	}

	public synchronized void rejectMerchant(String nick) {
		rejectMerchant(userByNick(nick).user_id);
	}

	/** Serves the config with this CONFIG_VERSION and one more area; Common/iUpgrade offers it to older clients. */
	public synchronized void publishConfig(int version, JSONObject area) throws JSONException {
		configVersion = version;
		// Changes the shared config tree in place, so every later /config/ answer carries the
		// area; a version not above a client's CONFIG_VERSION makes upgrade offer no link.
		config.getJSONArray("area").put(area);
	}

	/** Common/iUpgrade reports this APK to clients whose version_number is lower. */
	public synchronized void publishApk(String version, String url) {
		apkVersion = version;
		apkUrl = url;
	}

	public synchronized void setSysMsg(String msg) {
		sysMsg = msg == null ? "" : msg;
	}

	/** What User/iLogin answers for the user, for tests that start logged in. */
	public synchronized JSONObject loginJson(String nick) throws JSONException {
		User u = userByNick(nick);
		// Creates the sid if needed, so the returned JSON carries a sid that later calls accept.
		session(u);
		return userJson(u);
	}

	public synchronized User user(int userId) {
		return users.get(userId);
	}

	public synchronized User user(String nick) {
		return userByNick(nick);
	}

	public synchronized Merchant merchant(int merchantId) {
		return merchants.get(merchantId);
	}

	public synchronized Good good(int goodsId) {
		return goods.get(goodsId);
	}

	public synchronized Order order(int orderId) {
		return orders.get(orderId);
	}

	public synchronized List<Order> orders() {
		// The list is a fresh copy, but the Order objects in it are the live ones the server keeps
		// changing.
		return new ArrayList<Order>(orders.values());
	}

	public synchronized List<Comment> comments() {
		return new ArrayList<Comment>(comments.values());
	}

	/** Common/iFeedback params as received. */
	public synchronized List<JSONObject> feedback() {
		return new ArrayList<JSONObject>(feedback);
	}

	/** Phones of Common/iOption call_merchant reports. */
	public synchronized List<String> calls() {
		return new ArrayList<String>(calls);
	}

	/** How many calls "c/m" (e.g. "User/iLogin") have come in; null counts all. */
	public synchronized int received(String call) {
		return call == null ? received.size() : Collections.frequency(received, call);
	}

	/** A stored image by name (the last segment of its URL), or null. */
	public byte[] image(String name) {
		// Not synchronized; reads only the concurrent map and the classpath. The name pattern
		// keeps slashes and other characters out of the resource lookup, and a missing resource
		// gives null, which handleImage answers with 404.
		byte[] b = images.get(name);
		if (b == null && name.matches("[A-Za-z0-9_.-]+")) {
			try {
				b = resource("img/" + name);
			} catch (IOException e) {
				b = null;
			}
		}
		return b;
	}

	// ---------------------------------------------------------------- seed

	private static byte[] resource(String name) throws IOException {
		// Resources live under /dcarserver/ on the classpath; a missing one throws IOException,
		// which start passes on for seed.json and image() turns into null.
		InputStream in = DCarServer.class.getResourceAsStream("/dcarserver/" + name);
		if (in == null) {
			throw new IOException("missing resource dcarserver/" + name);
		}
		try {
			return in.readAllBytes();
		} finally {
			in.close();
		}
	}

	/**
	 * Reads sections in a fixed order. getX keys are required and throw JSONException, which start
	 * reports as a bad seed.json; optX keys fall back to the defaults shown.
	 */
	private void seed(JSONObject d) throws JSONException {
		config = d.getJSONObject("config");
		configVersion = config.getInt("CONFIG_VERSION");
		JSONObject rel = d.getJSONObject("release");
		apkVersion = rel.optString("apk_version", "");
		apkUrl = rel.optString("apk_url", "");
		sysMsg = rel.optString("sys_msg", "");
		JSONObject gt = d.getJSONObject("goods_types");
		for (Iterator<String> it = gt.keys(); it.hasNext();) {
			String k = it.next();
			// JSON object keys are strings, so type ids are parsed back to ints; a non-numeric key
			// throws NumberFormatException out of start.
			goodsTypes.put(Integer.parseInt(k), gt.getString(k));
		}
		JSONArray a = d.getJSONArray("users");
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			User u = new User();
			u.user_id = o.getInt("user_id");
			u.nick_name = o.getString("nick_name");
			u.mobile = o.optString("mobile", "");
			u.password = o.getString("password");
			u.score = o.optInt("score", 0);
			u.audit_merchant = o.optInt("audit_merchant", 0);
			u.merchant_id = o.optInt("merchant_id", 0);
			users.put(u.user_id, u);
		}
		a = d.getJSONArray("merchants");
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			Merchant m = new Merchant();
			m.merchant_id = o.getInt("merchant_id");
			m.owner_id = o.optInt("owner_id", 0);
			// Shares applyInfo with Merchant/iEdit and Merchant/iApply for the text fields,
			// coordinates and start_send_price.
			applyInfo(m, o);
			m.merchant_type_id = o.getInt("merchant_type_id");
			m.personal_price = o.optString("personal_price", "");
			m.send_limit_distance = o.optString("send_limit_distance", "");
			m.send_time = o.optString("send_time", "");
			m.recommend_level = o.optInt("recommend_level", 0);
			m.recommend_level_2 = o.optInt("recommend_level_2", 0);
			m.recommend_level_3 = o.optInt("recommend_level_3", 0);
			m.business_status = o.optInt("business_status", 1);
			m.order_count = o.optInt("order_count", 0);
			m.activity_id = o.optInt("activity_id", 0);
			m.activity_info = o.optString("activity_info", "");
			m.activity_sub_money = o.optDouble("activity_sub_money", 0);
			JSONArray area = o.getJSONArray("area");
			// Copies at most four levels; missing levels stay 0, so such a shop fails any positive
			// area filter at that level.
			for (int k = 0; k < 4 && k < area.length(); k++) {
				m.area[k] = area.getInt(k);
			}
			m.logo = o.optString("logo", NONE);
			JSONArray album = o.optJSONArray("album");
			for (int k = 0; album != null && k < album.length(); k++) {
				Img img = new Img();
				img.img_id = nextImgId++;
				img.name = album.getString(k);
				m.album.add(img);
			}
			merchants.put(m.merchant_id, m);
		}
		a = d.getJSONArray("self_goods_types");
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			SelfType t = new SelfType();
			t.self_goods_type_id = o.getInt("self_goods_type_id");
			t.merchant_id = o.getInt("merchant_id");
			t.name = o.getString("name");
			selfTypes.put(t.self_goods_type_id, t);
		}
		a = d.getJSONArray("goods");
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			Good g = new Good();
			g.goods_id = o.getInt("goods_id");
			g.merchant_id = o.getInt("merchant_id");
			g.goods_name = o.getString("goods_name");
			g.price = o.getDouble("price");
			g.goods_type_id = o.getInt("goods_type_id");
			g.self_goods_type_id = o.optInt("self_goods_type_id", 0);
			g.sell_count = o.optInt("sell_count", 0);
			// Absent img stays null, and goodJson then sends an empty img_list.
			g.img = o.has("img") ? o.getString("img") : null;
			goods.put(g.goods_id, g);
		}
		a = d.getJSONArray("comments");
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			Comment c = new Comment();
			c.comment_id = o.getInt("comment_id");
			// Seeded comments take id_in_app from merchant_id and keep order_id 0 and app_id 3.
			c.id_in_app = o.getInt("merchant_id");
			c.create_user_id = o.getInt("create_user_id");
			c.grade = o.getInt("grade");
			c.grade_2 = o.getInt("grade_2");
			c.grade_3 = o.getInt("grade_3");
			c.content = o.optString("content", "");
			c.create_time = o.getLong("create_time");
			comments.put(c.comment_id, c);
		}
		a = d.getJSONArray("presents");
		for (int i = 0; i < a.length(); i++) {
			presents.add(a.getJSONObject(i));
		}
	}

	// ---------------------------------------------------------------- HTTP

	private void handleApi(HttpExchange ex) throws IOException {
		// Every answer is HTTP 200 with {"code", "data"}. Fail gives its own code; JSONException
		// or IllegalArgumentException, which includes NumberFormatException from parseInt and bad
		// Base64, gives 10002; any other RuntimeException gives 10000; data is then an empty
		// object.
		Object data;
		int code = 10001;
		try {
			Map<String, String> form = parseForm(new String(ex.getRequestBody().readAllBytes(),
					StandardCharsets.UTF_8));
			String c = form.get("c");
			String m = form.get("m");
			System.out.println("[server] " + c + "/" + m);
			String ptext = form.get("p");
			// A missing or empty p becomes {}, so handlers see their optX defaults.
			JSONObject p = new JSONObject(ptext == null || ptext.length() == 0 ? "{}" : ptext);
			// All state access goes through this lock, so handlers never run concurrently with
			// each other or with the synchronized test API.
			synchronized (this) {
				received.add(c + "/" + m);
				data = dispatch(c, m, p);
			}
		} catch (Fail f) {
			code = f.code;
			data = new JSONObject();
		} catch (JSONException | IllegalArgumentException e) {
			System.out.println("[server] parameter error: " + e);
			code = 10002;
			data = new JSONObject();
		} catch (RuntimeException e) {
			e.printStackTrace();
			code = 10000;
			data = new JSONObject();
		}
		String body;
		try {
			// data is a JSONObject except for Goods/iGetGoodsListForType, which returns a
			// JSONArray.
			body = new JSONObject().put("code", code).put("data", data).toString();
		} catch (JSONException e) {
			body = "{\"code\":10000,\"data\":{}}";
		}
		send(ex, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
	}

	private void handleImage(HttpExchange ex) throws IOException {
		// Everything after /img/ is taken as the name, so a name with a slash fails the pattern in
		// image() and gets 404.
		String name = ex.getRequestURI().getPath().substring("/img/".length());
		byte[] b = image(name);
		if (b == null) {
			ex.sendResponseHeaders(404, -1);
			ex.close();
			return;
		}
		// Content type comes from the leading bytes, not from the name's extension.
		send(ex, isPng(b) ? "image/png" : "image/jpeg", b);
	}

	private void handleConfig(HttpExchange ex) throws IOException {
		String body;
		synchronized (this) {
			try {
				// Copies the tree through its text and overrides CONFIG_VERSION there, so the
				// stored tree keeps its seeded value; any path under /config/ gets this same body.
				body = new JSONObject(config.toString()).put("CONFIG_VERSION", configVersion).toString();
			} catch (JSONException e) {
				throw new IOException(e);
			}
		}
		send(ex, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		// The length is set before writing, and closing the body stream completes the exchange.
		ex.sendResponseHeaders(200, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	/**
	 * Splits on '&' and the first '=', URL-decoding both halves; pairs with no name or no '=' are
	 * dropped, and a repeated name keeps its last value. Example: "c=User&m=iLogin&p=%7B%7D" gives
	 * c User, m iLogin, p {}.
	 */
	private static Map<String, String> parseForm(String body) {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	private Object dispatch(String c, String m, JSONObject p) throws JSONException {
		// The null check has to come first because Set.of sets throw NullPointerException from
		// contains(null). An unknown c gives 10003, a known c with an unknown m gives 10004.
		if (c == null || !Set.of("User", "Merchant", "Goods", "Order", "Comment", "Common").contains(c)) {
			throw new Fail(10003);
		}
		switch (c + "/" + m) {
		case "User/iLogin": return login(p);
		case "User/iDetail": return userDetail(p);
		case "User/iGetTokenByMobile": return getToken(p);
		case "User/iRegistByMobileToken": return register(p);
		case "User/iResetPasswordByToken": return resetPassword(p);
		case "User/iUpdate": return updateUser(p);
		case "Merchant/iGetMerchantList": return merchantList(p);
		case "Merchant/iDetail": return merchantDetail(p);
		case "Merchant/iEdit": return merchantEdit(p);
		case "Merchant/iApply": return merchantApply(p);
		case "Merchant/iImgDelete": return merchantImgDelete(p);
		case "Goods/iGoodsType": return goodsTypeMap();
		case "Goods/iGetGoodsList": return goodsList(p);
		case "Goods/iGetGoodsListForType": return goodsListForType(p);
		case "Goods/iAddGoods": return addGoods(p);
		case "Goods/iEditGoods": return editGoods(p);
		case "Order/iCreate": return createOrder(p);
		case "Order/iGetOrderList": return orderList(p);
		case "Order/iDetail": return orderDetail(p);
		case "Order/iEdit": return orderEdit(p);
		case "Comment/iAdd": return addComment(p);
		case "Comment/iGetCommentList": return commentList(p);
		case "Common/iUpgrade": return upgrade(p);
		case "Common/iGetRemind": return remind(p);
		case "Common/iGetOrderPresent": return presentList();
		case "Common/iFeedback": return addFeedback(p);
		case "Common/iOption": return option(p);
		default: throw new Fail(10004);
		}
	}

	// ---------------------------------------------------------------- User

	private JSONObject login(JSONObject p) throws JSONException {
		// mobile wins when present, otherwise nick_name is used. An unknown user and a wrong
		// password get the same reply; a user who already has a sid gets the same sid again.
		User u = p.has("mobile") ? userByMobile(p.optString("mobile")) : userByNick(p.optString("nick_name"));
		if (u == null || !u.password.equals(p.optString("password"))) {
			return status(0, "用户名或密码错误");
		}
		session(u);
		return userJson(u);
	}

	private JSONObject userDetail(JSONObject p) throws JSONException {
		User u = bySid(p);
		if (u == null) {
			return status(0, "登录已失效，请重新登录");
		}
		return userJson(u);
	}

	private JSONObject getToken(JSONObject p) throws JSONException {
		String mobile = p.optString("mobile");
		// option is read from the key "optoin". "regist" needs an unused mobile and
		// "find_password" a registered one; any other value is refused without issuing a code. An
		// empty mobile never matches a user, so "regist" accepts it.
		String option = p.optString("optoin");
		boolean known = userByMobile(mobile) != null;
		if (option.equals("regist")) {
			if (known) {
				return status(0, "该手机号已注册");
			}
		} else if (option.equals("find_password")) {
			if (!known) {
				return status(0, "该手机号未注册");
			}
		} else {
			return status(0, "参数错误");
		}
		Token t = new Token();
		// Six digits with leading zeros: nextInt returning 4271 gives "004271".
		t.value = String.format("%06d", random.nextInt(1000000));
		t.expires = now() + 600;
		tokens.put(mobile + "/" + option, t);
		lastTokens.put(mobile, t.value);
		System.out.println("[server] SMS to " + mobile + ": token " + t.value);
		return status(1, "验证码已发送");
	}

	private boolean tokenValid(String mobile, String option, String value) {
		Token t = tokens.get(mobile + "/" + option);
		// expires is compared with >=, so a code still works during its last second.
		return t != null && t.value.equals(value) && t.expires >= now();
	}

	private JSONObject register(JSONObject p) throws JSONException {
		String nick = p.optString("nick_name");
		String mobile = p.optString("mobile");
		String password = p.optString("password");
		// Checks run in order token, lengths (nick at least 2 characters), unique nick, unique
		// mobile. The code is removed only on success, so a failed attempt can be retried with it;
		// no session is created, so the client logs in afterwards.
		if (!tokenValid(mobile, "regist", p.optString("token"))) {
			return status(0, "验证码错误或已过期");
		}
		if (nick.length() < 2 || mobile.length() == 0 || password.length() == 0) {
			return status(0, "参数错误");
		}
		if (userByNick(nick) != null) {
			return status(0, "该昵称已被使用");
		}
		if (userByMobile(mobile) != null) {
			return status(0, "该手机号已注册");
		}
		tokens.remove(mobile + "/regist");
		User u = newUser(nick, password);
		u.mobile = mobile;
		u.group_id = p.optInt("group_id", 22);
		return status(1, "注册成功");
	}

	private JSONObject resetPassword(JSONObject p) throws JSONException {
		String mobile = p.optString("mobile");
		User u = userByMobile(mobile);
		if (u == null || !tokenValid(mobile, "find_password", p.optString("token"))) {
			return status(0, "验证码错误或已过期");
		}
		if (p.optString("password").length() == 0) {
			return status(0, "参数错误");
		}
		// The code is removed only once the mobile, code and new password have all passed.
		tokens.remove(mobile + "/find_password");
		u.password = p.optString("password");
		return status(1, "密码已重置");
	}

	private JSONObject updateUser(JSONObject p) throws JSONException {
		User u = bySid(p);
		if (u == null) {
			return status(0, "登录已失效，请重新登录");
		}
		// The avatar is stored before the password is checked, so a call that has a valid
		// avatar_data and an empty password keeps the new avatar but replies with status 0. Bad
		// Base64 ends the call with code 10002.
		if (p.has("avatar_data")) {
			u.avatar = storeImage("avatar_" + u.user_id, p.getString("avatar_data"));
		}
		if (p.has("password")) {
			if (p.getString("password").length() == 0) {
				return status(0, "参数错误");
			}
			u.password = p.getString("password");
		}
		return status(1, "修改成功");
	}

	// ---------------------------------------------------------------- Merchant

	private JSONObject merchantList(JSONObject p) throws JSONException {
		double lat = p.optDouble("latitude", 0);
		double lng = p.optDouble("longitude", 0);
		// Location counts only when both coordinates are positive. Then max_distance is in metres,
		// since haversine returns metres, the list sorts nearest first and each entry carries its
		// rounded distance; otherwise distance is "" and the sort is by recommend sum, highest
		// first, then by id.
		boolean located = lat > 0 && lng > 0;
		int maxDistance = p.optInt("max_distance", -1);
		int price = p.optInt("start_send_price", 0);
		int level = p.optInt("recommend_level", 0);
		int sendTime = p.optInt("send_time", 0);
		int type = p.optInt("merchant_type_id", 0);
		final Map<Merchant, Double> dist = new HashMap<Merchant, Double>();
		List<Merchant> list = new ArrayList<Merchant>();
		for (Merchant m : merchants.values()) {
			if (m.audit != 1) {
				continue;
			}
			if (located) {
				double d = haversine(lat, lng, m.latitude, m.longitude);
				// The default -1 means no limit; 0 keeps only shops at exactly the given point.
				if (maxDistance >= 0 && d > maxDistance) {
					continue;
				}
				dist.put(m, d);
			}
			boolean areaOk = true;
			for (int k = 0; k < 4; k++) {
				// Each of area_1 to area_4 is optional, and 0 skips that level.
				int want = p.optInt("area_" + (k + 1), 0);
				if (want > 0 && m.area[k] != want) {
					areaOk = false;
				}
			}
			if (!areaOk || (price > 0 && m.start_send_price > price) || (type > 0 && m.merchant_type_id != type)
					|| (sendTime > 0 && toInt(m.send_time) > sendTime)) {
				continue;
			}
			int sum = m.recommend_level + m.recommend_level_2 + m.recommend_level_3;
			// sum / 3 is integer division and shops with no ratings (sum 0) always pass. Example:
			// levels 4, 4, 3 give 11 / 3 = 3, so a filter of 4 drops the shop.
			if (level > 0 && sum > 0 && sum / 3 < level) {
				continue;
			}
			list.add(m);
		}
		if (located) {
			// Only located runs sort this way, and then every listed shop has a dist entry.
			list.sort(Comparator.comparingDouble(dist::get));
		} else {
			list.sort(Comparator.comparingInt((Merchant m) -> -(m.recommend_level + m.recommend_level_2
					+ m.recommend_level_3)).thenComparingInt(m -> m.merchant_id));
		}
		JSONArray arr = new JSONArray();
		for (Merchant m : page(list, p, 10)) {
			arr.put(merchantJson(m, dist.containsKey(m) ? String.valueOf(Math.round(dist.get(m))) : ""));
		}
		return status(1, "").put("data_list", arr);
	}

	private JSONObject merchantDetail(JSONObject p) throws JSONException {
		Merchant m = merchants.get(p.optInt("merchant_id", -1));
		if (m == null || m.audit != 1) {
			// An unknown or unapproved shop gives code 10002, not a status 0 reply.
			throw new Fail(10002);
		}
		return merchantReply(m);
	}

	private JSONObject merchantEdit(JSONObject p) throws JSONException {
		Merchant m = ownMerchant(bySid(p));
		if (m == null) {
			return status(0, "您还不是商家");
		}
		// One kind of change per call, checked in this order: logo, album image, business status,
		// then the info fields (only when merchant_name is sent); a call with none of these gives
		// 10002. Each success replies with the whole shop.
		if (p.has("logo_data")) {
			m.logo = storeImage("logo_" + m.merchant_id, p.getString("logo_data"));
		} else if (p.has("img_data")) {
			Img img = new Img();
			img.img_id = nextImgId++;
			img.name = storeImage("album_" + m.merchant_id, p.getString("img_data"));
			m.album.add(img);
		} else if (p.has("business_status")) {
			int s = p.getInt("business_status");
			if (s < 1 || s > 3) {
				return status(0, "参数错误");
			}
			m.business_status = s;
		} else if (p.has("merchant_name")) {
			applyInfo(m, p);
		} else {
			throw new Fail(10002);
		}
		return merchantReply(m);
	}

	private JSONObject merchantApply(JSONObject p) throws JSONException {
		User u = bySid(p);
		if (u == null) {
			return status(0, "登录已失效，请重新登录");
		}
		if (u.audit_merchant == 1) {
			return status(0, "您已经是商家");
		}
		if (p.optString("merchant_name").length() == 0) {
			return status(0, "请填写商家名称");
		}
		Merchant m = null;
		for (Merchant x : merchants.values()) {
			// The loop does not stop at the first match, so the user's unapproved shop with the
			// highest id is reused, whether pending or rejected; otherwise a new one is created
			// with send_time "30".
			if (x.owner_id == u.user_id && x.audit != 1) {
				m = x;
			}
		}
		if (m == null) {
			m = new Merchant();
			m.merchant_id = nextId(merchants);
			m.owner_id = u.user_id;
			m.send_time = "30";
			merchants.put(m.merchant_id, m);
		}
		// Set before applyInfo, so a reused rejected shop goes back to pending even if it sends
		// only the name.
		m.audit = 2;
		applyInfo(m, p);
		u.audit_merchant = 2;
		return status(1, "申请已提交，请等待审核");
	}

	private JSONObject merchantImgDelete(JSONObject p) throws JSONException {
		Merchant m = ownMerchant(bySid(p));
		if (m == null) {
			return status(0, "您还不是商家");
		}
		String url = p.optString("img_url");
		// Matches on the last URL segment and removes only the first album entry with that name;
		// the logo is not searched.
		String name = url.substring(url.lastIndexOf('/') + 1);
		for (Iterator<Img> it = m.album.iterator(); it.hasNext();) {
			if (it.next().name.equals(name)) {
				it.remove();
				return merchantReply(m);
			}
		}
		return status(0, "图片不存在");
	}

	private void applyInfo(Merchant m, JSONObject p) throws JSONException {
		for (String k : new String[] { "merchant_name", "description", "mobile", "phone", "address",
				"start_time", "end_time", "employee_count" }) {
			// Only keys present in p change a field; absent keys keep the current values.
			if (p.has(k)) {
				String v = p.getString(k);
				switch (k) {
				case "merchant_name": m.merchant_name = v; break;
				case "description": m.description = v; break;
				case "mobile": m.mobile = v; break;
				case "phone": m.phone = v; break;
				case "address": m.address = v; break;
				case "start_time": m.start_time = v; break;
				case "end_time": m.end_time = v; break;
				default: m.employee_count = v; break;
				}
			}
		}
		if (p.has("latitude")) {
			m.latitude = p.getDouble("latitude");
		}
		if (p.has("longitude")) {
			m.longitude = p.getDouble("longitude");
		}
		if (p.has("start_send_price")) {
			m.start_send_price = p.getDouble("start_send_price");
		}
	}

	// ---------------------------------------------------------------- Goods

	/** System types without the custom bucket: the client offers these as type 1. */
	private JSONObject goodsTypeMap() throws JSONException {
		// Keys are written as strings because JSON object keys must be strings.
		JSONObject o = new JSONObject();
		for (Map.Entry<Integer, String> e : goodsTypes.entrySet()) {
			if (e.getKey() != CUSTOM_TYPE) {
				o.put(String.valueOf(e.getKey()), e.getValue());
			}
		}
		return o;
	}

	private JSONObject goodsList(JSONObject p) throws JSONException {
		int mid = p.optInt("merchant_id", -1);
		int typeId = p.optInt("goods_type_id", -1);
		// merchant_id -1 means all shops and goods_type_id -1 means no category filter. type 2
		// matches self_goods_type_id; otherwise the system type must match and the good must have
		// no custom category. Deleted goods never appear; pages hold 20 by default.
		boolean custom = p.optInt("type", 1) == 2;
		List<Good> list = new ArrayList<Good>();
		for (Good g : goods.values()) {
			if (g.status == 5 || (mid >= 0 && g.merchant_id != mid)) {
				continue;
			}
			if (typeId >= 0 && (custom ? g.self_goods_type_id != typeId
					: g.goods_type_id != typeId || g.self_goods_type_id > 0)) {
				continue;
			}
			list.add(g);
		}
		JSONArray arr = new JSONArray();
		for (Good g : page(list, p, 20)) {
			arr.put(goodJson(g));
		}
		return status(1, "").put("data_list", arr);
	}

	private JSONArray goodsListForType(JSONObject p) throws JSONException {
		// merchant_id is required here (missing gives 10002). Categories come from goodsTypeList,
		// and each gets its live goods unpaged, matched the same way goodsList matches them.
		int mid = p.getInt("merchant_id");
		JSONArray types = goodsTypeList(mid);
		for (int i = 0; i < types.length(); i++) {
			JSONObject t = types.getJSONObject(i);
			boolean custom = t.getInt("type") == 2;
			int id = t.getInt("goods_type_id");
			JSONArray list = new JSONArray();
			for (Good g : goods.values()) {
				if (g.merchant_id == mid && g.status != 5
						&& (custom ? g.self_goods_type_id == id : g.self_goods_type_id == 0 && g.goods_type_id == id)) {
					list.put(goodJson(g));
				}
			}
			t.put("goods_list", list);
		}
		return types;
	}

	private JSONObject addGoods(JSONObject p) throws JSONException {
		Merchant m = ownMerchant(bySid(p));
		if (m == null) {
			return status(0, "您还不是商家");
		}
		Good g = new Good();
		g.merchant_id = m.merchant_id;
		// fillGood runs on a fresh Good, so name and category are required while price defaults to
		// 0. The id is taken only after validation, so a refused add uses no id, and the image is
		// stored afterwards so its name contains the id.
		JSONObject err = fillGood(g, m, p);
		if (err != null) {
			return err;
		}
		g.goods_id = nextId(goods);
		goods.put(g.goods_id, g);
		if (p.has("img_data")) {
			g.img = storeImage("goods_" + g.goods_id, p.getString("img_data"));
		}
		return goodReply(g);
	}

	private JSONObject editGoods(JSONObject p) throws JSONException {
		Merchant m = ownMerchant(bySid(p));
		Good g = goods.get(p.optInt("goods_id", -1));
		if (m == null || g == null || g.merchant_id != m.merchant_id || g.status == 5) {
			return status(0, "商品不存在");
		}
		// A status 5 request deletes without the other checks; from then on the good counts as
		// missing for edits, orders and lists.
		if (p.optInt("status", 1) == 5) {
			g.status = 5;
			return status(1, "删除成功");
		}
		JSONObject err = fillGood(g, m, p);
		if (err != null) {
			return err;
		}
		if (p.has("img_data")) {
			g.img = storeImage("goods_" + g.goods_id, p.getString("img_data"));
		}
		return goodReply(g);
	}

	/** Name, price and category of an add or edit; null when fine, else the failure reply. */
	private JSONObject fillGood(Good g, Merchant m, JSONObject p) throws JSONException {
		// Fields missing from p keep the good's current values. self_goods_type wins over
		// goods_type_id. g is written only after every check passes, so a refused edit leaves the
		// good unchanged.
		String name = p.has("goods_name") ? p.getString("goods_name") : g.goods_name;
		if (name == null || name.length() == 0) {
			return status(0, "请输入商品名称");
		}
		double price = p.has("price") ? p.getDouble("price") : g.price;
		int typeId = g.goods_type_id;
		int selfId = g.self_goods_type_id;
		if (p.has("self_goods_type")) {
			String typeName = p.getString("self_goods_type");
			if (typeName.length() == 0) {
				return status(0, "请输入分类名称");
			}
			typeId = CUSTOM_TYPE;
			// Example: "Specials" for merchant 2 reuses that merchant's type of that name or
			// creates one with the next free id; the good then gets goods_type_id 17 and that self
			// id.
			selfId = selfType(m, typeName).self_goods_type_id;
		} else if (p.has("goods_type_id")) {
			typeId = p.getInt("goods_type_id");
			selfId = 0;
			if (typeId == CUSTOM_TYPE || !goodsTypes.containsKey(typeId)) {
				return status(0, "商品分类不存在");
			}
		} else if (typeId == 0) {
			return status(0, "请选择商品分类");
		}
		g.goods_name = name;
		g.price = price;
		g.goods_type_id = typeId;
		g.self_goods_type_id = selfId;
		return null;
	}

	private SelfType selfType(Merchant m, String name) {
		// Linear search for an exact name within the merchant; the same name at another merchant
		// gets its own type.
		for (SelfType t : selfTypes.values()) {
			if (t.merchant_id == m.merchant_id && t.name.equals(name)) {
				return t;
			}
		}
		SelfType t = new SelfType();
		t.self_goods_type_id = nextId(selfTypes);
		t.merchant_id = m.merchant_id;
		t.name = name;
		selfTypes.put(t.self_goods_type_id, t);
		return t;
	}

	private JSONObject goodReply(Good g) throws JSONException {
		JSONObject o = goodJson(g);
		o.put("status_code", 1).put("status_message", "");
		// For custom goods the reply's goods_type_id is replaced by the self type id with type 2,
		// matching the entries of goodsTypeList.
		if (g.self_goods_type_id > 0) {
			o.put("type", 2).put("goods_type_id", g.self_goods_type_id)
					.put("self_type_name", selfTypes.get(g.self_goods_type_id).name);
		} else {
			o.put("type", 1);
		}
		return o;
	}

	// ---------------------------------------------------------------- Order

	private JSONObject createOrder(JSONObject p) throws JSONException {
		User u;
		// Without a sid, nick_name and password are both required (getString): they log in an
		// existing user or create a guest account. The sid in the reply lets the client go on as
		// that user.
		if (p.has("sid")) {
			u = bySid(p);
			if (u == null) {
				return status(0, "登录已失效，请重新登录");
			}
		} else {
			String nick = p.getString("nick_name");
			String password = p.getString("password");
			u = userByNick(nick);
			if (u == null) {
				u = newUser(nick, password);
				u.is_guest = true;
			} else if (!u.password.equals(password)) {
				return status(0, "用户名或密码错误");
			}
		}
		Merchant m = merchants.get(p.optInt("merchant_id", -1));
		if (m == null || m.audit != 1) {
			return status(0, "商家不存在");
		}
		if (m.business_status != 1) {
			return status(0, "商家暂停营业");
		}
		// Comma lists paired by position; an empty goods_ids splits to one empty item, which the
		// check below catches. Non-numeric items throw NumberFormatException and give 10002; a
		// repeated id becomes a separate line.
		String[] ids = p.optString("goods_ids").split(",");
		String[] counts = p.optString("goods_counts").split(",");
		if (ids[0].trim().length() == 0 || ids.length != counts.length) {
			return status(0, "请选择商品");
		}
		Order o = new Order();
		double sum = 0;
		for (int i = 0; i < ids.length; i++) {
			Good g = goods.get(Integer.parseInt(ids[i].trim()));
			int count = Integer.parseInt(counts[i].trim());
			if (g == null || g.merchant_id != m.merchant_id || g.status == 5) {
				return status(0, "商品已下架");
			}
			if (count <= 0) {
				return status(0, "商品数量错误");
			}
			Line l = new Line();
			l.goods_id = g.goods_id;
			l.goods_name = g.goods_name;
			l.count = count;
			l.price = g.price;
			o.lines.add(l);
			sum += count * g.price;
		}
		int activity = p.optInt("activity_id", 0);
		// The discount applies only when the sent id matches the shop's activity and the user has
		// used it fewer than 2 times.
		if (activity > 0 && activity == m.activity_id && u.activity_1_join_count < 2) {
			o.activity_id = activity;
			o.activity_sub_money = m.activity_sub_money;
			u.activity_1_join_count++;
		}
		// Rounded to cents and never negative: items totalling 38.5 with 5 off give 33.5, and a
		// 3.0 total with 5 off gives 0.
		o.total_price = Math.round(Math.max(0, sum - o.activity_sub_money) * 100) / 100.0;
		o.order_id = nextId(orders);
		o.user_id = u.user_id;
		o.merchant_id = m.merchant_id;
		o.send_username = p.optString("send_username", "");
		o.send_address = p.optString("send_address", "");
		o.send_phone = p.optString("send_phone", "");
		o.send_time = p.optString("send_time", "");
		o.requirement_remark = p.optString("requirement_remark", "");
		// Copied from the account, so it is empty for users registered without a mobile and for
		// guests.
		o.reserve_phone = u.mobile;
		o.create_time = now();
		orders.put(o.order_id, o);
		u.order_count++;
		m.order_count++;
		// Sales are counted at order time; cancelling an order does not take them back.
		for (Line l : o.lines) {
			goods.get(l.goods_id).sell_count_true += l.count;
		}
		return status(1, "下单成功").put("order_id", o.order_id).put("sid", session(u));
	}

	private JSONObject orderList(JSONObject p) throws JSONException {
		User u = bySid(p);
		if (u == null) {
			// Even failure replies carry an empty data_list.
			return status(0, "登录已失效，请重新登录").put("data_list", new JSONArray());
		}
		int mid = p.optInt("merchant_id", 0);
		// merchant_id > 0 lists that shop's orders and is allowed only for its approved owner;
		// otherwise the caller's own purchases are listed.
		if (mid > 0 && !owns(u, mid)) {
			return status(0, "无权查看").put("data_list", new JSONArray());
		}
		Set<Integer> wanted = new HashSet<Integer>();
		// An optional comma list of statuses; empty means all statuses, and a non-numeric item
		// gives 10002.
		for (String s : p.optString("status", "").split(",")) {
			if (s.trim().length() > 0) {
				wanted.add(Integer.parseInt(s.trim()));
			}
		}
		List<Order> list = new ArrayList<Order>();
		for (Order o : orders.values()) {
			if ((mid > 0 ? o.merchant_id == mid : o.user_id == u.user_id)
					&& (wanted.isEmpty() || wanted.contains(o.status))) {
				// Orders are walked in ascending id and each is inserted at the front, so the
				// newest comes first.
				list.add(0, o);
			}
		}
		JSONArray arr = new JSONArray();
		for (Order o : page(list, p, 20)) {
			arr.put(orderJson(o));
		}
		return status(1, "").put("data_list", arr);
	}

	private JSONObject orderDetail(JSONObject p) throws JSONException {
		User u = bySid(p);
		Order o = orders.get(p.optInt("order_id", -1));
		// Only the buyer or the owner of the order's shop may see it; anyone else, or an unknown
		// order, gets 10002.
		if (u == null || o == null || (o.user_id != u.user_id && !owns(u, o.merchant_id))) {
			throw new Fail(10002);
		}
		return orderJson(o).put("status_code", 1).put("status_message", "");
	}

	private JSONObject orderEdit(JSONObject p) throws JSONException {
		User u = bySid(p);
		Order o = orders.get(p.optInt("order_id", -1));
		if (o == null) {
			throw new Fail(10002);
		}
		int to = p.getInt("status");
		int from = o.status;
		boolean ok = false;
		// Sending merchant_id picks the shop rules (1 to 2, 1 to 6, 2 to 3, for the owner of that
		// same shop); otherwise the buyer rules apply (1 to 6, 2 or 3 to 4). Without a valid sid
		// nothing is allowed, and a refused change still returns the order with status_code 0.
		if (u != null && p.optInt("merchant_id", 0) > 0) {
			ok = owns(u, o.merchant_id) && p.optInt("merchant_id", 0) == o.merchant_id
					&& ((from == 1 && (to == 2 || to == 6)) || (from == 2 && to == 3));
		} else if (u != null && o.user_id == u.user_id) {
			ok = (from == 1 && to == 6) || ((from == 2 || from == 3) && to == 4);
		}
		if (ok) {
			o.status = to;
			if (to == 2) {
				o.confirm_time = now();
				// Marks the confirmation for remind() to report to the buyer once.
				o.user_remind = true;
			} else if (to == 3) {
				o.start_send_time = now();
			} else if (to == 4) {
				o.receipt_time = now();
			}
		}
		JSONObject r = orderJson(o);
		r.put("status_code", ok ? 1 : 0).put("status_message", ok ? "操作成功" : "当前订单状态不能进行此操作");
		return r;
	}

	// ---------------------------------------------------------------- Comment

	private JSONObject addComment(JSONObject p) throws JSONException {
		User u = bySid(p);
		Order o = orders.get(p.optInt("order_id", -1));
		// Only the buyer may comment, and only at status 4; moving the order to 5 then allows one
		// comment per order.
		if (u == null || o == null || o.user_id != u.user_id || o.status != 4) {
			return status(0, "该订单不能评价");
		}
		Comment c = new Comment();
		c.comment_id = nextId(comments);
		c.app_id = p.optInt("app_id", 3);
		c.id_in_app = o.merchant_id;
		c.order_id = o.order_id;
		c.create_user_id = u.user_id;
		c.grade = grade(p, "grade");
		c.grade_2 = grade(p, "grade_2");
		c.grade_3 = grade(p, "grade_3");
		c.content = p.optString("content", "");
		c.description = p.optString("description", "");
		// A negative score becomes 0; the score is added to the commenting user's total.
		c.score = Math.max(0, p.optInt("score", 0));
		c.create_time = now();
		comments.put(c.comment_id, c);
		o.status = 5;
		u.score += c.score;
		Merchant m = merchants.get(o.merchant_id);
		int n = 0;
		double g1 = 0, g2 = 0, g3 = 0;
		// Averages over every comment for this shop, seeded ones included, and n is at least 1
		// because the new comment is already stored. Example: grades 5 and 4 give 4.5, which
		// Math.round makes 5.
		for (Comment x : comments.values()) {
			if (x.id_in_app == m.merchant_id) {
				n++;
				g1 += x.grade;
				g2 += x.grade_2;
				g3 += x.grade_3;
			}
		}
		m.recommend_level = (int) Math.round(g1 / n);
		m.recommend_level_2 = (int) Math.round(g2 / n);
		m.recommend_level_3 = (int) Math.round(g3 / n);
		return status(1, "评价成功");
	}

	private static int grade(JSONObject p, String key) {
		// Missing grades default to 3 and values are clamped into 0 to 5: 7 gives 5, -1 gives 0.
		return Math.max(0, Math.min(5, p.optInt(key, 3)));
	}

	private JSONObject commentList(JSONObject p) throws JSONException {
		// id_in_app wins over merchant_id; with neither, -1 matches no comment. Sorted newest
		// first, with the higher id first on equal times.
		int target = p.optInt("id_in_app", p.optInt("merchant_id", -1));
		int app = p.optInt("app_id", 3);
		List<Comment> list = new ArrayList<Comment>();
		for (Comment c : comments.values()) {
			if (c.id_in_app == target && c.app_id == app) {
				list.add(c);
			}
		}
		list.sort(Comparator.comparingLong((Comment c) -> -c.create_time).thenComparingInt(c -> -c.comment_id));
		JSONArray arr = new JSONArray();
		for (Comment c : page(list, p, 20)) {
			arr.put(commentJson(c));
		}
		return status(1, "").put("data_list", arr);
	}

	// ---------------------------------------------------------------- Common

	private JSONObject upgrade(JSONObject p) throws JSONException {
		// Offered only when an APK is published and its version beats the client's: "1.2.10"
		// against "1.2.9" gives 10 - 9 > 0. A client sending no CONFIG_VERSION counts as 0 and so
		// always gets the config link while configVersion is positive.
		boolean newer = apkVersion.length() > 0 && compareVersions(apkVersion, p.optString("version_number", "")) > 0;
		JSONObject pkg = new JSONObject().put("status_code", newer ? 1 : 0).put("file_url", newer ? apkUrl : "")
				.put("status_message", newer ? "发现新版本 " + apkVersion : "");
		String cfgUrl = configVersion > p.optInt("CONFIG_VERSION", 0) ? base + "/config/config.json" : "";
		return new JSONObject().put("package", pkg).put("config", new JSONObject().put("config_file_url", cfgUrl))
				.put("sys_msg", sysMsg);
	}

	private JSONObject remind(JSONObject p) throws JSONException {
		User u = bySid(p);
		if (u == null) {
			return status(0, "").put("wait_audit_order_count", 0).put("confirm_order_count", 0);
		}
		int wait = 0;
		int confirmed = 0;
		for (Order o : orders.values()) {
			// The branch depends on the caller's role: an approved owner counts new status 1
			// orders of their shop, each reported once through merchant_reminded, and never their
			// own purchases; others count their confirmed orders, clearing user_remind as they are
			// reported.
			if (u.audit_merchant == 1 && u.merchant_id > 0) {
				if (o.merchant_id == u.merchant_id && o.status == 1 && !o.merchant_reminded) {
					o.merchant_reminded = true;
					wait++;
				}
			} else if (o.user_id == u.user_id && o.user_remind) {
				o.user_remind = false;
				confirmed++;
			}
		}
		// status_code is 1 only when something new was reported.
		return status(wait + confirmed > 0 ? 1 : 0, "").put("wait_audit_order_count", wait)
				.put("confirm_order_count", confirmed);
	}

	private JSONObject presentList() throws JSONException {
		JSONArray arr = new JSONArray();
		for (JSONObject x : presents) {
			// score is sent as a string, and the image name goes through imgUrl.
			arr.put(new JSONObject().put("score", String.valueOf(x.getInt("score"))).put("title", x.getString("title"))
					.put("description", x.getString("description")).put("img_url", imgUrl(x.getString("img"))));
		}
		return status(1, "").put("data_list", arr);
	}

	private JSONObject addFeedback(JSONObject p) throws JSONException {
		// Keeps the whole parameter object as sent, sid included.
		feedback.add(p);
		return status(1, "感谢您的反馈");
	}

	private JSONObject option(JSONObject p) throws JSONException {
		// A missing call_merchant is recorded as "".
		calls.add(p.optString("call_merchant", ""));
		return status(1, "");
	}

	// ---------------------------------------------------------------- JSON of entities

	private JSONObject userJson(User u) throws JSONException {
		JSONObject o = status(1, "");
		// sid appears only after session() has run for the user.
		if (u.sid != null) {
			o.put("sid", u.sid);
		}
		// Shop fields only for approved owners: otherwise merchant_id is 0, merchant_logo points
		// at NONE, order_count is the user's own, and business_status is left out.
		Merchant m = u.audit_merchant == 1 ? merchants.get(u.merchant_id) : null;
		String avatar = imgUrl(u.avatar);
		o.put("user_id", u.user_id).put("nick_name", u.nick_name).put("mobile", u.mobile)
				.put("big_avatar", avatar).put("middle_avatar", avatar).put("small_avatar", avatar)
				.put("merchant_id", m != null ? m.merchant_id : 0).put("audit_merchant", u.audit_merchant)
				.put("score", u.score).put("order_count", m != null ? m.order_count : u.order_count)
				.put("merchant_logo", imgUrl(m != null ? m.logo : NONE))
				.put("activity_1_join_count", u.activity_1_join_count);
		if (m != null) {
			o.put("business_status", m.business_status);
		}
		return o;
	}

	private JSONObject merchantReply(Merchant m) throws JSONException {
		return merchantJson(m, "").put("status_code", 1).put("status_message", "");
	}

	/**
	 * goods_type_list is rebuilt from the goods on every call; distance is "" except in located
	 * lists.
	 */
	private JSONObject merchantJson(Merchant m, String distance) throws JSONException {
		JSONArray imgs = new JSONArray();
		for (Img i : m.album) {
			imgs.put(new JSONObject().put("img_id", i.img_id).put("img_path", imgUrl(i.name)));
		}
		return new JSONObject().put("merchant_id", m.merchant_id).put("merchant_name", m.merchant_name)
				.put("merchant_type_id", m.merchant_type_id).put("description", m.description)
				.put("latitude", m.latitude).put("longitude", m.longitude).put("mobile", m.mobile)
				.put("phone", m.phone).put("start_send_price", m.start_send_price)
				.put("personal_price", m.personal_price).put("address", m.address)
				.put("send_limit_distance", m.send_limit_distance).put("start_time", m.start_time)
				.put("end_time", m.end_time).put("img_logo", imgUrl(m.logo)).put("distance", distance)
				.put("send_time", m.send_time).put("recommend_level", m.recommend_level)
				.put("recommend_level_2", m.recommend_level_2).put("recommend_level_3", m.recommend_level_3)
				.put("business_status", m.business_status).put("goods_type_list", goodsTypeList(m.merchant_id))
				.put("order_count", m.order_count).put("employee_count", m.employee_count).put("img_list", imgs)
				.put("activity_id", m.activity_id).put("activity_info", m.activity_info)
				.put("activity_sub_money", m.activity_sub_money);
	}

	/** Categories with live goods: system types by id, then the merchant's custom types. */
	private JSONArray goodsTypeList(int merchantId) throws JSONException {
		// TreeSets give ascending ids, and deleted goods are skipped, so a category disappears
		// once its last live good is deleted.
		Set<Integer> sys = new TreeSet<Integer>();
		Set<Integer> own = new TreeSet<Integer>();
		for (Good g : goods.values()) {
			if (g.merchant_id == merchantId && g.status != 5) {
				(g.self_goods_type_id > 0 ? own : sys).add(g.self_goods_type_id > 0 ? g.self_goods_type_id : g.goods_type_id);
			}
		}
		JSONArray arr = new JSONArray();
		for (int id : sys) {
			arr.put(new JSONObject().put("goods_type_id", id).put("type", 1).put("goods_type_name", goodsTypes.get(id)));
		}
		for (int id : own) {
			arr.put(new JSONObject().put("goods_type_id", id).put("type", 2)
					.put("goods_type_name", selfTypes.get(id).name));
		}
		return arr;
	}

	private JSONObject goodJson(Good g) throws JSONException {
		JSONArray imgs = new JSONArray();
		if (g.img != null) {
			imgs.put(new JSONObject().put("img_path", imgUrl(g.img)));
		}
		// Assumes the good's merchant exists; at most one image is listed.
		return new JSONObject().put("goods_id", g.goods_id).put("goods_name", g.goods_name)
				.put("goods_type_id", g.goods_type_id).put("self_goods_type_id", g.self_goods_type_id)
				.put("price", g.price).put("sell_count", g.sell_count).put("sell_count_true", g.sell_count_true)
				.put("merchant_name", merchants.get(g.merchant_id).merchant_name).put("img_list", imgs);
	}

	private JSONObject orderJson(Order o) throws JSONException {
		Merchant m = merchants.get(o.merchant_id);
		JSONArray lines = new JSONArray();
		for (Line l : o.lines) {
			lines.put(new JSONObject().put("goods_id", l.goods_id).put("count", l.count).put("price", l.price)
					.put("goods_name", l.goods_name));
		}
		// cart_id repeats order_id; merchant_phone is phone when set, otherwise mobile.
		JSONObject cart = new JSONObject().put("merchant_id", m.merchant_id).put("merchant_name", m.merchant_name)
				.put("merchant_phone", m.phone.length() > 0 ? m.phone : m.mobile).put("cart_id", o.order_id)
				.put("total_price", o.total_price).put("cart_goods_list", lines);
		JSONObject r = new JSONObject().put("order_id", o.order_id).put("cart_id", o.order_id)
				.put("send_phone", o.send_phone).put("send_username", o.send_username)
				.put("reserve_phone", o.reserve_phone).put("requirement_remark", o.requirement_remark)
				.put("send_time", o.send_time).put("send_address", o.send_address).put("status", o.status)
				.put("cart", cart).put("create_time", o.create_time);
		if (o.confirm_time > 0) {
			r.put("confirm_time", o.confirm_time);
		}
		if (o.start_send_time > 0) {
			r.put("start_send_time", o.start_send_time);
		}
		if (o.receipt_time > 0) {
			r.put("receipt_time", o.receipt_time);
		}
		return r;
	}

	private JSONObject commentJson(Comment c) throws JSONException {
		// Assumes the commenting user and the shop still exist.
		User u = users.get(c.create_user_id);
		String avatar = imgUrl(u.avatar);
		return new JSONObject().put("comment_id", c.comment_id).put("app_id", c.app_id).put("id_in_app", c.id_in_app)
				.put("grade", c.grade).put("grade_2", c.grade_2).put("grade_3", c.grade_3)
				.put("create_user_id", c.create_user_id).put("content", c.content).put("big_avatar", avatar)
				.put("middle_avatar", avatar).put("small_avatar", avatar)
				.put("merchant_name", merchants.get(c.id_in_app).merchant_name).put("username", u.nick_name)
				.put("create_time", c.create_time);
	}

	// ---------------------------------------------------------------- helpers

	private static JSONObject status(int code, String message) throws JSONException {
		return new JSONObject().put("status_code", code).put("status_message", message);
	}

	private static long now() {
		// Whole seconds since the epoch, the unit of every stored time.
		return System.currentTimeMillis() / 1000;
	}

	private static <T> List<T> page(List<T> all, JSONObject p, int defaultSize) {
		// Pages start at 1, and lower values count as 1. Example: 25 items, page 3, size 10 gives
		// items 20 to 24; page 4 or a size of 0 or less gives an empty list. The result is a view
		// of all, used at once by the callers.
		int page = Math.max(1, p.optInt("page", 1));
		int size = p.has("page_size") ? p.optInt("page_size", defaultSize) : defaultSize;
		int from = (page - 1) * size;
		if (size <= 0 || from >= all.size()) {
			return new ArrayList<T>();
		}
		return all.subList(from, Math.min(from + size, all.size()));
	}

	private static int nextId(Map<Integer, ?> map) {
		// Highest key plus one, e.g. keys 1 to 5 give 6; this needs a TreeMap, which every id map
		// here is.
		return map.isEmpty() ? 1 : ((TreeMap<Integer, ?>) map).lastKey() + 1;
	}

	private static int toInt(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			// Empty or non-numeric text gives 0.
			return 0;
		}
	}

	/** Compares dotted version texts numerically, part by part. */
	private static int compareVersions(String a, String b) {
		// Splits on runs of non-digits and treats missing parts as 0, so "1.2" equals "1.2.0". It
		// returns the first difference itself, not just its sign.
		String[] x = a.split("\\D+");
		String[] y = b.split("\\D+");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int d = (i < x.length ? toInt(x[i]) : 0) - (i < y.length ? toInt(y[i]) : 0);
			if (d != 0) {
				return d;
			}
		}
		return 0;
	}

	private static double haversine(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		// Great-circle distance with an Earth radius of 6371 km, giving metres.
		return 2 * 6371000 * Math.asin(Math.sqrt(h));
	}

	private int firstMerchantType() {
		JSONObject types = config.optJSONObject("merchant_type");
		int first = 0;
		for (Iterator<String> it = types.keys(); it.hasNext();) {
			int k = Integer.parseInt(it.next());
			// Smallest key of config's merchant_type, or 0 when it has none.
			first = first == 0 ? k : Math.min(first, k);
		}
		return first;
	}

	private String imgUrl(String name) {
		// The name is appended as it is, without URL encoding.
		return base + "/img/" + name;
	}

	private static boolean isPng(byte[] b) {
		// Checks the first four bytes of the PNG signature; anything else is served and named as
		// JPEG.
		return b.length > 4 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G';
	}

	/** Decodes Base64 leniently (line breaks, '-_' or '+/', any padding) and stores it under a new name. */
	private String storeImage(String prefix, String base64) {
		// Spaces go back to '+' because form decoding turns '+' into a space; URL-safe characters
		// are mapped to the standard alphabet. Everything from the first '=' on is dropped and
		// padding is rebuilt: 6 characters get "==", 7 get "=". A length that leaves 1 over is not
		// decodable and the decoder throws, giving 10002.
		String t = base64.replace(' ', '+').replaceAll("[\\r\\n\\t]", "").replace('-', '+').replace('_', '/');
		int eq = t.indexOf('=');
		if (eq >= 0) {
			t = t.substring(0, eq);
		}
		if (t.length() % 4 == 2) {
			t += "==";
		} else if (t.length() % 4 == 3) {
			t += "=";
		}
		byte[] b = Base64.getMimeDecoder().decode(t);
		if (b.length == 0) {
			throw new IllegalArgumentException("empty image");
		}
		// Example name "goods_7_3_<millis>.png": prefix, sequence, current milliseconds, and an
		// extension from the content.
		String name = prefix + "_" + (++imgSeq) + "_" + System.currentTimeMillis() + (isPng(b) ? ".png" : ".jpg");
		images.put(name, b);
		return name;
	}

	private User bySid(JSONObject p) {
		// A missing sid becomes "", which no stored sid equals.
		Integer id = sessions.get(p.optString("sid", ""));
		return id == null ? null : users.get(id);
	}

	private String session(User u) {
		if (u.sid == null) {
			// One sid per user, created on first need and reused after that.
			u.sid = UUID.randomUUID().toString().replace("-", "");
			sessions.put(u.sid, u.user_id);
		}
		return u.sid;
	}

	private User userByNick(String nick) {
		// Returns the first user in id order with that nick.
		for (User u : users.values()) {
			if (u.nick_name.equals(nick)) {
				return u;
			}
		}
		return null;
	}

	private User userByMobile(String mobile) {
		for (User u : users.values()) {
			// An empty mobile never matches, so users without a mobile cannot be found this way.
			if (mobile.length() > 0 && u.mobile.equals(mobile)) {
				return u;
			}
		}
		return null;
	}

	private User newUser(String nick, String password) {
		User u = new User();
		// New ids follow the highest existing one; the user starts with the field defaults.
		u.user_id = nextId(users);
		u.nick_name = nick;
		u.password = password;
		users.put(u.user_id, u);
		return u;
	}

	private boolean owns(User u, int merchantId) {
		// Only an approved owner owns a shop, and only the shop in their merchant_id.
		return u.audit_merchant == 1 && u.merchant_id > 0 && u.merchant_id == merchantId;
	}

	private Merchant ownMerchant(User u) {
		// A null user gives null, so callers need just one check.
		return u != null && u.audit_merchant == 1 ? merchants.get(u.merchant_id) : null;
	}

	private Merchant pendingMerchant(User u) {
		if (u != null) {
			for (Merchant m : merchants.values()) {
				// Returns the lowest-id audit 2 shop of the user.
				if (m.owner_id == u.user_id && m.audit == 2) {
					return m;
				}
			}
		}
		throw new IllegalStateException("no pending application");
	}
}
