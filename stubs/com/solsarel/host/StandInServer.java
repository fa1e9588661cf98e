// Stand-in for the outside servers the handlers talk to (SAP, the KVDB service, a REST endpoint):
// one small HTTP server on loopback. It hands out session tokens with a cookie on a GET with a header
// valued "Fetch", OAuth tokens on /oauth/token, answers 401 without valid Basic, bearer or token and
// cookie credentials, 415 to a body sent as application/pdf that is no PDF, and otherwise keeps what
// it received and answers from it (a GET with the last request that reached its path, else 404). A
// session or access token serves sessionUses requests (0: no limit), after which it has expired.
// Usage: StandInServer <port> <user> <password> <client id> <client secret> [sessionUses]
package com.solsarel.host;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.fileupload.MultipartStream;
import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class StandInServer {
	public static final String TOKEN_PATH = "/oauth/token";
	public static final String KVDB_PATH = "/kvdb/kvdbowner/contract/document/post";

	/** What one request brought: its method, path, query, content type, body and multipart parts. */
	public static class Received {
		public String method;
		public String path;
		public String query;
		public String contentType;
		public byte[] body;
		public List<JSONObject> parts = new ArrayList<>();
	}

	private final HttpServer server;
	private final String basicCredentials;
	private final String clientCredentials;
	private final String clientId;
	private final String clientSecret;
	private final String user;
	private final String pass;
	private final int sessionUses;
	private final Map<String, int[]> sessions = new HashMap<>();
	private final Map<String, int[]> accessTokens = new HashMap<>();
	private final Set<String> refreshTokens = new HashSet<>();
	private final Set<String> tokenHeaderNames = new HashSet<>();
	private final AtomicInteger documentIds = new AtomicInteger(1000);
	public final List<Received> received = new ArrayList<>();

	public StandInServer(int port, String user, String pass, String clientId, String clientSecret, int sessionUses) throws IOException {
		this.user = user;
		this.pass = pass;
		this.clientId = clientId;
		this.clientSecret = clientSecret;
		this.sessionUses = sessionUses;
		basicCredentials = basic(user, pass);
		clientCredentials = basic(clientId, clientSecret);
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
	}

	private static String basic(String name, String secret) {
		return "Basic " + Base64.getEncoder().encodeToString((name + ":" + secret).getBytes(StandardCharsets.UTF_8));
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		Headers request = exchange.getRequestHeaders();
		byte[] body = exchange.getRequestBody().readAllBytes();
		String path = exchange.getRequestURI().getPath();
		if (path.equals(TOKEN_PATH)) {
			issueAccessToken(exchange, form(new String(body, StandardCharsets.UTF_8)));
			return;
		}
		String fetchHeader = null;
		for (Map.Entry<String, List<String>> header : request.entrySet()) {
			if (header.getValue().contains("Fetch")) {
				fetchHeader = header.getKey();
			}
		}
		if (fetchHeader != null && basicCredentials.equals(request.getFirst("Authorization"))) {
			String token = UUID.randomUUID().toString();
			String session = UUID.randomUUID().toString();
			sessions.put(token + "|" + session, new int[] { sessionUses });
			tokenHeaderNames.add(fetchHeader.toLowerCase());
			exchange.getResponseHeaders().add(fetchHeader, token);
			exchange.getResponseHeaders().add("Set-Cookie", "SESSION=" + session + "; Path=/");
		} else if (!authorized(request)) {
			send(exchange, 401, new JSONObject().put("error", "unauthorized"));
			return;
		}
		if (fetchHeader == null && exchange.getRequestMethod().equals("GET")) {
			answerFromReceived(exchange, path);
			return;
		}
		if ("application/pdf".equals(request.getFirst("Content-Type")) && !new String(body, StandardCharsets.ISO_8859_1).startsWith("%PDF")) {
			send(exchange, 415, new JSONObject().put("error", "the content is no PDF"));
			return;
		}
		Received received = new Received();
		received.method = exchange.getRequestMethod();
		received.path = path;
		received.query = exchange.getRequestURI().getQuery();
		received.contentType = request.getFirst("Content-Type");
		received.body = body;
		readParts(received);
		this.received.add(received);
		if (path.endsWith(KVDB_PATH)) {
			send(exchange, 200, new JSONObject().put("CSBDocId", Integer.toString(documentIds.incrementAndGet())));
		} else {
			send(exchange, 200, account(received));
		}
	}

	private static JSONObject account(Received received) {
		return new JSONObject().put("method", received.method).put("path", received.path).put("query", received.query).put("contentType", received.contentType)
				.put("bytes", received.body.length).put("parts", new JSONArray(received.parts));
	}

	/** A GET answers with the account of the last request that reached that path, or 404. */
	private void answerFromReceived(HttpExchange exchange, String path) throws IOException {
		for (int i = received.size() - 1; i >= 0; i--) {
			if (received.get(i).path.equals(path)) {
				send(exchange, 200, account(received.get(i)));
				return;
			}
		}
		send(exchange, 404, new JSONObject().put("error", "nothing received at " + path));
	}

	/** A session token with its cookie where one is sent, else a bearer token, else Basic credentials. */
	private boolean authorized(Headers request) {
		for (String name : tokenHeaderNames) {
			String token = request.getFirst(name);
			if (token != null) {
				Matcher cookie = Pattern.compile("SESSION=([^;]+)").matcher(String.valueOf(request.getFirst("Cookie")));
				return cookie.find() && use(sessions.get(token + "|" + cookie.group(1)));
			}
		}
		String authorization = String.valueOf(request.getFirst("Authorization"));
		if (authorization.startsWith("Bearer ")) {
			return use(accessTokens.get(authorization.substring(7)));
		}
		return basicCredentials.equals(authorization);
	}

	private boolean use(int[] usesLeft) {
		if (usesLeft == null || (sessionUses > 0 && usesLeft[0] == 0)) {
			return false;
		}
		usesLeft[0]--;
		return true;
	}

	private void issueAccessToken(HttpExchange exchange, Map<String, String> form) throws IOException {
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		boolean client = clientCredentials.equals(authorization)
				|| (clientId.equals(form.get("client_id")) && clientSecret.equals(form.get("client_secret")));
		String grant = String.valueOf(form.get("grant_type"));
		boolean granted = grant.equals("client_credentials") || (grant.equals("password") && user.equals(form.get("username")) && pass.equals(form.get("password")))
				|| (grant.equals("refresh_token") && refreshTokens.remove(form.get("refresh_token")));
		if (!client || !granted) {
			send(exchange, client ? 400 : 401, new JSONObject().put("error", client ? "invalid_grant" : "invalid_client"));
			return;
		}
		String accessToken = UUID.randomUUID().toString();
		String refreshToken = UUID.randomUUID().toString();
		accessTokens.put(accessToken, new int[] { sessionUses });
		refreshTokens.add(refreshToken);
		send(exchange, 200, new JSONObject().put("access_token", accessToken).put("token_type", "Bearer").put("expires_in", 3600).put("refresh_token",
				refreshToken));
	}

	private static Map<String, String> form(String body) {
		Map<String, String> form = new HashMap<>();
		for (String pair : body.split("&")) {
			String[] nameAndValue = pair.split("=", 2);
			if (nameAndValue.length == 2) {
				form.put(URLDecoder.decode(nameAndValue[0], StandardCharsets.UTF_8), URLDecoder.decode(nameAndValue[1], StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	private static void readParts(Received received) throws IOException {
		Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(String.valueOf(received.contentType));
		if (!String.valueOf(received.contentType).startsWith("multipart/") || !boundary.find()) {
			return;
		}
		MultipartStream stream = new MultipartStream(new ByteArrayInputStream(received.body), boundary.group(1).getBytes(StandardCharsets.ISO_8859_1), 4096,
				null);
		for (boolean next = stream.skipPreamble(); next; next = stream.readBoundary()) {
			String headers = stream.readHeaders();
			ByteArrayOutputStream content = new ByteArrayOutputStream();
			stream.readBodyData(content);
			JSONObject part = new JSONObject().put("bytes", content.size());
			Matcher name = Pattern.compile("(?i)\\b(name|filename)=\"([^\"]*)\"").matcher(headers);
			while (name.find()) {
				part.put(name.group(1).toLowerCase().equals("name") ? "name" : "fileName", name.group(2));
			}
			Matcher type = Pattern.compile("(?im)^Content-Type:\\s*(.+?)\\s*$").matcher(headers);
			if (type.find()) {
				part.put("contentType", type.group(1));
			}
			if (!part.has("fileName")) {
				part.put("text", content.toString(StandardCharsets.UTF_8));
			}
			received.parts.add(part);
		}
	}

	private static void send(HttpExchange exchange, int status, JSONObject answer) throws IOException {
		byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 5) {
			System.err.println("usage: StandInServer <port> <user> <password> <client id> <client secret> [sessionUses]");
			System.exit(2);
		}
		StandInServer server = new StandInServer(Integer.parseInt(args[0]), args[1], args[2], args[3], args[4],
				args.length > 5 ? Integer.parseInt(args[5]) : 0);
		server.start();
		System.out.println("stand-in server on http://127.0.0.1:" + server.getPort());
	}
}
