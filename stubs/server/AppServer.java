/*
 * Stand-in for the app's server, which can't be had here: app-server.example and datingapp.example,
 * over http and https, the same /map/ pages on all, one account store behind them, held in
 * memory. It answers in the form the app parses: the app drops the first three characters of a
 * "P=" or "B=" reply. stubs/hosts points the app's host names at 127.0.0.1; https is served with
 * stubs/app-server.p12, which the app's JVM trusts. Ports 80 and 443 need root.
 * Start it alone from the project's root: java stubs/server/AppServer.java
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AppServer {

	static final char[] PASSWORD = "stubpass".toCharArray();

	static class Account {
		int number, seen;
		String password, pin;
	}

	static final Map<String, Account> byEmail = new HashMap<>();
	static final Map<String, Account> byPin = new HashMap<>();
	static final SecureRandom random = new SecureRandom();
	static HttpServer http, https;

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("App server stand-in on http://127.0.0.1:80 and https://127.0.0.1:443");
	}

	public static synchronized void start() throws Exception {
		if (http != null)
			return;
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream("stubs/app-server.p12")) {
			keys.load(in, PASSWORD);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, PASSWORD);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, null);
		HttpsServer secure = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		secure.setHttpsConfigurator(new HttpsConfigurator(tls));
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		https = secure;
		for (HttpServer server : new HttpServer[] { http, https }) {
			server.createContext("/map/", AppServer::handle);
			server.start();
		}
	}

	public static synchronized void stop() {
		if (http == null)
			return;
		http.stop(0);
		https.stop(0);
		http = https = null;
	}

	static void handle(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<>();
		read(exchange.getRequestURI().getRawQuery(), form);
		read(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), form);
		String reply;
		switch (exchange.getRequestURI().getPath()) {
		case "/map/registerx.php":
			reply = register(form.get("firstname"), form.get("lastname"), form.get("email"),
					form.get("password"), form.get("phone"));
			break;
		case "/map/loginx.php":
			reply = login(form.get("userEmail"), form.get("Password"));
			break;
		case "/map/forgotx.php":
			reply = forgot(form.get("userEmail"));
			break;
		case "/map/checklog.php":
			reply = check(form.get("p"));
			break;
		default:
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] body = reply.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	static void read(String pairs, Map<String, String> form) {
		if (pairs == null || pairs.isEmpty())
			return;
		for (String pair : pairs.split("&")) {
			String[] kv = pair.split("=", 2);
			form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
					kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
	}

	public static synchronized String register(String first, String last, String email, String password,
			String phone) {
		if (email == null || email.isEmpty() || password == null || password.isEmpty())
			return "0P=An email and a password are needed to register.";
		if (byEmail.containsKey(email))
			return "0P=" + email + " is already registered.";
		Account account = new Account();
		account.number = byEmail.size() + 1;
		account.seen = account.number;
		account.password = password;
		byEmail.put(email, account);
		return "1P=Welcome " + first + " " + last + ": account " + account.number + " for " + email
				+ " is ready. Log in with it.";
	}

	static synchronized String login(String email, String password) {
		Account account = byEmail.get(email);
		if (account == null || !account.password.equals(password))
			return "FAILED!";
		byPin.remove(account.pin);
		account.pin = Long.toString(random.nextLong() & Long.MAX_VALUE, 36);
		byPin.put(account.pin, account);
		return "1B=" + account.number + "-k-" + account.pin;
	}

	static synchronized String forgot(String email) {
		if (!byEmail.containsKey(email))
			return "FAILED!";
		return "1P=Your password has been sent to " + email + ".";
	}

	// The accounts registered since this pin's account last checked, as three digits.
	static synchronized String check(String pin) {
		Account account = pin == null ? null : byPin.get(pin);
		if (account == null)
			return "000";
		int fresh = byEmail.size() - account.seen;
		account.seen = byEmail.size();
		return String.format("%03d", fresh);
	}
}
