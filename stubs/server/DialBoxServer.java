/*
 * Stand-in for the MyDialBox web API server, which can't be had here. Users come from a file, a
 * line "name password phone" each; the account "card" is the public one. Form in, JSON out.
 * Run: java stubs/server/DialBoxServer.java [port] [users file]
 */
package server;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class DialBoxServer {

	/** name -> {password, phone} */
	private Map<String, String[]> users = new HashMap<>();
	/** token -> name */
	private Map<String, String> tokens = new HashMap<>();

	public static void main(String[] args) throws IOException {
		HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
				args.length > 1 ? args[1] : "stubs/users.txt");
		System.out.println("web API on http://localhost:" + server.getAddress().getPort() + "/api");
	}

	/** Serves /api on localhost, from one thread; port 0 takes a free one. */
	public static HttpServer start(int port, String usersFile) throws IOException {
		DialBoxServer api = new DialBoxServer();
		for (String line : Files.readAllLines(Paths.get(usersFile))) {
			String[] fields = line.trim().split("\\s+");
			if (fields.length == 3) {
				api.users.put(fields[0], new String[] { fields[1], fields[2] });
			}
		}
		HttpServer server = HttpServer.create(
				new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/api", api::serve);
		server.start();
		return server;
	}

	private void serve(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<>();
		for (String pair : new String(exchange.getRequestBody().readAllBytes(), UTF_8).split("&")) {
			String[] kv = pair.split("=", 2);
			form.put(URLDecoder.decode(kv[0], UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "");
		}
		String host = exchange.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
		byte[] reply = handle(form, host).getBytes(UTF_8);
		exchange.sendResponseHeaders(200, reply.length);
		exchange.getResponseBody().write(reply);
		exchange.close();
	}

	private String handle(Map<String, String> form, String host) {
		String user = tokens.get(form.getOrDefault("token", ""));
		String action = form.getOrDefault("action", "");
		if (action.equals("login")) {
			String name = form.getOrDefault("name", "");
			name = users.containsKey(name) ? name : byPhone(name);
			if (name == null || !users.get(name)[0].equals(form.get("password"))) {
				return reply("401", "Wrong user name or password");
			}
			String token = UUID.randomUUID().toString();
			tokens.put(token, name);
			return reply("200", "OK", "token", token);
		} else if (action.equals("getProvision")) {
			String account = user != null ? user : "card";
			return reply("200", "OK", "sip_account", account, "sip_password",
					users.get(account)[0], "sip_domain", host);
		} else if (action.equals("changePassword")) {
			String password = form.getOrDefault("password", "");
			if (user == null || password.isEmpty()) {
				return reply("401", "Please log in again");
			}
			users.get(user)[0] = password;
			return reply("200", "Password changed");
		} else if (action.equals("sendSms")) {
			String phone = form.getOrDefault("phone", "");
			String name = byPhone(phone);
			if (name == null) {
				return reply("404", "Unknown phone number");
			}
			System.out.println("SMS to " + phone + ": your MyDialBox password is " + users.get(name)[0]);
			return reply("200", "Your password has been sent to you by SMS");
		}
		return reply("400", "Unknown action");
	}

	private String byPhone(String phone) {
		for (Map.Entry<String, String[]> user : users.entrySet()) {
			if (user.getValue()[1].equals(phone)) {
				return user.getKey();
			}
		}
		return null;
	}

	/** A JSON object of return_code, return_reason and the given key/value pairs. */
	private static String reply(String code, String reason, String... pairs) {
		StringBuilder json = new StringBuilder("{\"return_code\":\"" + code
				+ "\",\"return_reason\":\"" + reason + "\"");
		for (int i = 0; i < pairs.length; i += 2) {
			json.append(",\"").append(pairs[i]).append("\":\"")
					.append(pairs[i + 1].replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
		}
		return json.append('}').toString();
	}
}
