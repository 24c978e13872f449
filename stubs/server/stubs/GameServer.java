/*
 * Stand-in for the game's server, which can't be had here. The app is pointed at it by the JDK's
 * proxy settings (http.proxyHost=127.0.0.1, http.proxyPort=PORT), so its URLs stay as they are.
 * It answers the app's three requests:
 *   version.cgi?app=...               the published version, given at start
 *   mazeclear.cgi?userid=...&lv=...   "OK", keeping the clear level as USERID.lv
 *   setname.cgi?userid=...&name=...   "OK", keeping the nickname as USERID.name
 * and writes what it keeps to FILE, when one is given, and to standard output.
 * Start: java stubs/server/stubs/GameServer.java PORT VERSION [FILE]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class GameServer implements HttpHandler {
	public final HttpServer server;
	public volatile int version;
	public final Properties received = new Properties();
	final File file;

	public GameServer(int port, int version, File file) throws IOException {
		this.version = version;
		this.file = file;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		URI uri = exchange.getRequestURI();
		Map<String, String> query = new HashMap<>();
		if (uri.getRawQuery() != null) {
			for (String pair : uri.getRawQuery().split("&")) {
				String[] kv = pair.split("=", 2);
				query.put(kv[0], kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
			}
		}
		String path = uri.getPath(), answer = null;
		if (path.endsWith("/version.cgi")) {
			answer = String.valueOf(version);
		} else if (path.endsWith("/mazeclear.cgi")) {
			answer = keep(query.get("userid"), "lv", query.get("lv"));
		} else if (path.endsWith("/setname.cgi")) {
			answer = keep(query.get("userid"), "name", query.get("name"));
		}
		byte[] body = (answer == null ? "Not found" : answer).getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	synchronized String keep(String userid, String what, String value) throws IOException {
		if (userid == null || value == null) return "NG";
		received.setProperty(userid + "." + what, value);
		System.out.println(userid + "." + what + "=" + value);
		if (file != null) {
			try (Writer out = new FileWriter(file, StandardCharsets.UTF_8)) {
				received.store(out, "what the game's server stand-in was sent");
			}
		}
		return "OK";
	}

	public static void main(String[] args) throws IOException {
		new GameServer(Integer.parseInt(args[0]), Integer.parseInt(args[1]),
				args.length > 2 ? new File(args[2]) : null);
		System.out.println("game server stand-in on 127.0.0.1:" + args[0] + ", version " + args[1]);
	}
}
