// Stand-in for the account book's server (users, login secrets, sync of the book, mails, city list).
// Written from the app's requests and the fields its callers read; everything is kept in memory and
// "mailed" messages are written as text files under <dataDir>/outbox.
package accountbook.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AccountBookServer {

	private static final String PREFIX = "/mobile/sqzba/";

	/** Keys the app's download (BroadcastControl.getWebData) reads with getString/getBoolean per table. */
	private static final Map<String, List<String>> DOWNLOAD_KEYS = new HashMap<>();
	/** The fields that name an account, a member or a template (see sameRow). */
	private static final Map<String, List<String>> SAME = Map.of("accounts", List.of("account_type", "name"),
			"members", List.of("name"), "templates", List.of("referer_type", "name"));
	/** Upload names (sync_app) to download names (sync_web). */
	private static final Map<String, String> RENAME = new HashMap<>();

	static {
		DOWNLOAD_KEYS.put("accounts", Arrays.asList("account_type", "name", "encrypt_amount", "active_flag", "pay_day",
				"refund_type", "bank_id", "bill_day", "pay_type", "card_number", "created_by", "current_period_flag"));
		DOWNLOAD_KEYS.put("members", Arrays.asList("name", "active_flag"));
		DOWNLOAD_KEYS.put("budgets", Arrays.asList("category", "encrypt_amount", "year", "created_by"));
		DOWNLOAD_KEYS.put("templates", Arrays.asList("referer_type", "account_id", "member_id", "to_account_id", "category",
				"subcategory", "name", "memo", "allow_flag", "unneed_flag", "accounting_item", "created_by"));
		DOWNLOAD_KEYS.put("pays", Arrays.asList("account_id", "member_id", "category", "subcategory", "encrypt_amount",
				"trade_date", "memo", "allow_flag", "unneed_flag", "encrypt_unneed_amount", "input_from", "accounting_item",
				"created_by"));
		DOWNLOAD_KEYS.put("incomes", Arrays.asList("account_id", "member_id", "category", "encrypt_amount", "trade_date",
				"memo", "accounting_item", "created_by"));
		DOWNLOAD_KEYS.put("transfer_trades", Arrays.asList("from_account_id", "to_account_id", "encrypt_amount",
				"trade_date", "memo", "created_by"));
		RENAME.put("real_amount", "encrypt_amount");
		RENAME.put("real_unneed_amount", "encrypt_unneed_amount");
		RENAME.put("unneed", "unneed_flag");
	}

	private static AccountBookServer running;

	static class User {
		String password;
		/** table name (as uploaded) → server id → row as uploaded (values as strings). */
		final Map<String, Map<Long, Map<String, String>>> tables = new LinkedHashMap<>();
	}

	private final File dataDir;
	private final File cityProperties;
	private final HttpServer http;
	private final HttpsServer https;
	private final ExecutorService executor;
	private final SecureRandom random = new SecureRandom();
	private final Map<String, User> users = new HashMap<>();
	/** secret → email; every login issues a new one, older ones stay valid. */
	private final Map<String, String> secrets = new HashMap<>();
	/** secret → table → server id → that client's local cid (from its uploads and sync_cid acks). */
	private final Map<String, Map<String, Map<Long, String>>> clientCids = new HashMap<>();
	private long nextId = 1;
	private int mailCount;

	/** Starts the server (port 80 and 443 on 127.0.0.1) once per JVM; later calls return the running one. */
	public static synchronized AccountBookServer start(File dataDir, File cityProperties) throws Exception {
		if (running == null) {
			running = new AccountBookServer(dataDir, cityProperties);
		}
		return running;
	}

	public static void main(String[] args) throws Exception {
		start(new File(args[0]), args.length > 1 ? new File(args[1]) : null);
		System.out.println("account book server on 127.0.0.1:80 and :443, data in " + args[0]);
	}

	private AccountBookServer(File dataDir, File cityProperties) throws Exception {
		this.dataDir = dataDir;
		this.cityProperties = cityProperties;
		new File(dataDir, "outbox").mkdirs();
		String[] names = new File(dataDir, "outbox").list();
		mailCount = names == null ? 0 : names.length;
		KeyStore ks = KeyStore.getInstance(new File(dataDir, "keystore.jks"), "changeit".toCharArray());
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "changeit".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "account-book-server");
			t.setDaemon(true);
			return t;
		});
		http = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
		https = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		for (HttpServer s : new HttpServer[] {http, https}) {
			s.createContext(PREFIX, this::handle);
			s.setExecutor(executor);
			s.start();
		}
	}

	public void stop() {
		synchronized (AccountBookServer.class) {
			http.stop(0);
			https.stop(0);
			executor.shutdownNow();
			if (running == this) {
				running = null;
			}
		}
	}

	/** The folder holding one text file per "mailed" message. */
	public File outbox() {
		return new File(dataDir, "outbox");
	}

	/** The text (To:, Subject:, blank line, body) of the last message "mailed" to email, or null. */
	public String lastMail(String email) throws IOException {
		String[] names = outbox().list();
		String last = null;
		for (String n : names == null ? new String[0] : names) {
			if (n.endsWith("-" + email + ".txt") && (last == null || n.compareTo(last) > 0)) {
				last = n;
			}
		}
		return last == null ? null : new String(Files.readAllBytes(new File(outbox(), last).toPath()), StandardCharsets.UTF_8);
	}

	private void handle(HttpExchange ex) throws IOException {
		String answer;
		int status = 200;
		try {
			Map<String, String> p = new HashMap<>();
			form(ex.getRequestURI().getRawQuery(), p);
			try (InputStream in = ex.getRequestBody()) {
				form(new String(in.readAllBytes(), StandardCharsets.UTF_8), p);
			}
			Map<String, Object> r;
			if (!(ex instanceof HttpsExchange) && (p.containsKey("password") || p.containsKey("secret"))) {
				// passwords and login secrets are taken over HTTPS only
				ex.sendResponseHeaders(403, -1);
				return;
			}
			synchronized (this) {
				r = answer(ex.getRequestURI().getPath().substring(PREFIX.length()), p);
			}
			if (r == null) {
				status = 404;
				answer = "{}";
			} else {
				answer = Json.write(r);
			}
		} catch (RuntimeException e) {
			status = 500;
			answer = Json.write(map("error", String.valueOf(e)));
		}
		byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private static void form(String s, Map<String, String> p) {
		if (s == null || s.isEmpty()) {
			return;
		}
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				p.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
	}

	private Map<String, Object> answer(String path, Map<String, String> p) throws IOException {
		switch (path) {
		case "users/register": {
			if (missing(p, "email", "password")) {
				return code(203);
			}
			if (users.containsKey(p.get("email"))) {
				return code(102);
			}
			User u = new User();
			u.password = p.get("password");
			users.put(p.get("email"), u);
			return code(101);
		}
		case "users/login": {
			if (missing(p, "email", "password")) {
				return code(203);
			}
			User u = users.get(p.get("email"));
			if (u == null || !u.password.equals(p.get("password"))) {
				return code(102);
			}
			byte[] b = new byte[16];
			random.nextBytes(b);
			StringBuilder secret = new StringBuilder();
			for (byte x : b) {
				secret.append(String.format("%02x", x));
			}
			secrets.put(secret.toString(), p.get("email"));
			Map<String, Object> r = code(101);
			r.put("email", p.get("email"));
			r.put("secret", secret.toString());
			return r;
		}
		case "users/email_password": {
			if (missing(p, "email")) {
				return code(203);
			}
			User u = users.get(p.get("email"));
			if (u == null) {
				return code(102);
			}
			mail(p.get("email"), "找回密码", "您的账本密码是：" + u.password + "\n");
			return code(101);
		}
		case "utilities/city_list":
			return cityList();
		case "books/export_and_mail": {
			if (missing(p, "email", "secret")) {
				return code(203);
			}
			User u = user(p);
			if (u == null) {
				return code(201);
			}
			mail(p.get("email"), "账本导出 account_details.csv", csv(u));
			return code(101);
		}
		case "books/sync_app":
			return syncApp(p);
		case "books/sync_web":
			return syncWeb(p);
		case "books/sync_cid":
			return syncCid(p);
		default:
			return null;
		}
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> syncApp(Map<String, String> p) {
		if (missing(p, "ver", "email", "secret", "book_data")) {
			return code(203);
		}
		User u = user(p);
		if (u == null) {
			return code(201);
		}
		Map<String, Object> data;
		try {
			data = (Map<String, Object>) Json.parse(p.get("book_data"));
		} catch (RuntimeException e) {
			return code(203);
		}
		Map<String, Map<Long, String>> cids = clientCids.computeIfAbsent(p.get("secret"), k -> new HashMap<>());
		Map<String, Object> idList = new LinkedHashMap<>();
		for (Map.Entry<String, Object> t : data.entrySet()) {
			Map<Long, Map<String, String>> rows = u.tables.computeIfAbsent(t.getKey(), k -> new LinkedHashMap<>());
			List<Object> ids = new ArrayList<>();
			for (Object o : (List<Object>) t.getValue()) {
				Map<String, String> row = new LinkedHashMap<>();
				for (Map.Entry<String, Object> e : ((Map<String, Object>) o).entrySet()) {
					if (e.getValue() != null) {
						row.put(e.getKey(), String.valueOf(e.getValue()));
					}
				}
				Long id = number(row.get("id"));
				Long same = id != null && rows.containsKey(id) ? null : sameRow(t.getKey(), rows, row, cids.get(t.getKey()));
				if (same != null) {
					id = same;
				} else {
					if (id == null || !rows.containsKey(id)) {
						id = nextId++;
					}
					row.put("id", String.valueOf(id));
					rows.put(id, row);
				}
				cids.computeIfAbsent(t.getKey(), k -> new HashMap<>()).put(id, row.get("a_cid"));
				ids.add(map("id", id, "a_cid", row.get("a_cid")));
			}
			idList.put(t.getKey(), ids);
		}
		Map<String, Object> r = code(101);
		r.put("id_list", idList);
		return r;
	}

	/**
	 * A device that logs in uploads its own rows before it downloads the account's book, so a second
	 * device would add its default accounts, members and templates beside the account's. A new row
	 * of the same kind and name as a row this login has not got yet stands for that row (kept as
	 * the account has it).
	 */
	private static Long sameRow(String table, Map<Long, Map<String, String>> rows, Map<String, String> row, Map<Long, String> known) {
		List<String> keys = SAME.get(table);
		if (keys == null) {
			return null;
		}
		for (Map.Entry<Long, Map<String, String>> e : rows.entrySet()) {
			boolean same = known == null || !known.containsKey(e.getKey());
			for (String k : keys) {
				same = same && Objects.equals(e.getValue().get(k), row.get(k));
			}
			if (same) {
				return e.getKey();
			}
		}
		return null;
	}

	private Map<String, Object> syncWeb(Map<String, String> p) {
		if (missing(p, "ver", "email", "secret", "force_flag")) {
			return code(203);
		}
		User u = user(p);
		if (u == null) {
			return code(201);
		}
		Map<String, Map<Long, String>> cids = clientCids.computeIfAbsent(p.get("secret"), k -> new HashMap<>());
		if ("1".equals(p.get("force_flag"))) {
			// the app wipes its tables and inserts every row; its new cids come back through sync_cid
			cids.clear();
		}
		Map<String, Object> book = new LinkedHashMap<>();
		for (Map.Entry<String, Map<Long, Map<String, String>>> t : u.tables.entrySet()) {
			String table = t.getKey();
			List<Object> out = new ArrayList<>();
			for (Map.Entry<Long, Map<String, String>> e : t.getValue().entrySet()) {
				Map<String, String> row = e.getValue();
				// deleted trades (state 99) and removed templates (active_flag 0) are not sent back
				if ("99".equals(row.get("state")) || (table.equals("templates") && "0".equals(row.get("active_flag")))) {
					continue;
				}
				Map<String, Object> r = new LinkedHashMap<>();
				for (String k : DOWNLOAD_KEYS.getOrDefault(table, List.of())) {
					r.put(k, null);
				}
				for (Map.Entry<String, String> f : row.entrySet()) {
					r.put(RENAME.getOrDefault(f.getKey(), f.getKey()), f.getValue());
				}
				if (table.equals("accounts") || table.equals("members")) {
					r.put("active_flag", !"0".equals(row.get("active_flag")));
				}
				r.put("id", e.getKey());
				// a cid this client already has for the row makes it UPDATE; null makes it INSERT
				r.put("a_cid", cids.getOrDefault(table, Map.of()).get(e.getKey()));
				out.add(r);
			}
			if (!out.isEmpty()) {
				book.put(table, out);
			}
		}
		Map<String, Object> r = code(101);
		r.put("book_data", book);
		return r;
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> syncCid(Map<String, String> p) {
		if (missing(p, "ver", "email", "secret", "id_list")) {
			return code(203);
		}
		if (user(p) == null) {
			return code(102);
		}
		Map<String, Map<Long, String>> cids = clientCids.computeIfAbsent(p.get("secret"), k -> new HashMap<>());
		try {
			for (Map.Entry<String, Object> t : ((Map<String, Object>) Json.parse(p.get("id_list"))).entrySet()) {
				for (Object o : (List<Object>) t.getValue()) {
					Map<String, Object> pair = (Map<String, Object>) o;
					cids.computeIfAbsent(t.getKey(), k -> new HashMap<>())
							.put(number(String.valueOf(pair.get("id"))), String.valueOf(pair.get("a_cid")));
				}
			}
		} catch (RuntimeException e) {
			return code(203);
		}
		return code(101);
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> cityList() throws IOException {
		Map<String, Object> r = code(101);
		Map<String, Object> citys = new HashMap<>();
		if (cityProperties != null && cityProperties.isFile()) {
			Properties pro = new Properties();
			try (InputStream in = new FileInputStream(cityProperties)) {
				pro.load(in);
			}
			citys = (Map<String, Object>) Json.parse(pro.getProperty("citys"));
		}
		r.put("hot", citys.getOrDefault("hot", new ArrayList<>()));
		r.put("other", citys.getOrDefault("other", new LinkedHashMap<>()));
		return r;
	}

	/** The user's live pays, incomes and transfers, one line each, with account names. */
	private String csv(User u) {
		Map<Long, Map<String, String>> accounts = u.tables.getOrDefault("accounts", Map.of());
		StringBuilder b = new StringBuilder("类型,时间,金额,账户,一级分类,二级分类,备注\n");
		String[][] kinds = {{"pays", "支出"}, {"incomes", "收入"}, {"transfer_trades", "转账"}};
		for (String[] kind : kinds) {
			for (Map<String, String> row : u.tables.getOrDefault(kind[0], Map.of()).values()) {
				if ("99".equals(row.get("state"))) {
					continue;
				}
				String account = kind[0].equals("transfer_trades")
						? name(accounts, row.get("from_account_id")) + "到" + name(accounts, row.get("to_account_id"))
						: name(accounts, row.get("account_id"));
				b.append(kind[1]).append(',').append(text(row.get("trade_date"))).append(',')
						.append(text(row.get("real_amount"))).append(',').append(account).append(',')
						.append(text(row.get("category"))).append(',').append(text(row.get("subcategory"))).append(',')
						.append(text(row.get("memo"))).append('\n');
			}
		}
		return b.toString();
	}

	private static String name(Map<Long, Map<String, String>> accounts, String id) {
		Map<String, String> a = accounts.get(number(id));
		return a == null ? "" : text(a.get("name"));
	}

	private static String text(String s) {
		return s == null ? "" : s;
	}

	private void mail(String to, String subject, String body) throws IOException {
		String name = String.format("%05d-%s.txt", ++mailCount, to);
		Files.write(new File(outbox(), name).toPath(),
				("To: " + to + "\nSubject: " + subject + "\n\n" + body).getBytes(StandardCharsets.UTF_8));
	}

	private User user(Map<String, String> p) {
		return p.get("email").equals(secrets.get(p.get("secret"))) ? users.get(p.get("email")) : null;
	}

	private static boolean missing(Map<String, String> p, String... keys) {
		for (String k : keys) {
			if (p.get(k) == null || p.get(k).isEmpty()) {
				return true;
			}
		}
		return false;
	}

	private static Long number(String s) {
		try {
			return s == null ? null : Long.valueOf(s.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static Map<String, Object> code(int code) {
		return map("code", code);
	}

	private static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int k = 0; k < kv.length; k += 2) {
			m.put((String) kv[k], kv[k + 1]);
		}
		return m;
	}
}
