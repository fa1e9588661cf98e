package com.solsarel.bpm.actionhandler;

import static com.solsarel.bpm.actionhandler.HostRun.process;
import static com.solsarel.bpm.actionhandler.HostRun.run;
import static com.solsarel.bpm.actionhandler.HostRun.variable;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.solsarel.host.RunProcess;
import com.solsarel.host.StandInServer;

class MultipartFormHandlerTest {
	@TempDir
	Path dir;
	StandInServer server;

	private static final String DOCUMENTS = "<variable name=\"customer\">ACME</variable><document name=\"a.pdf\">%PDF a</document>"
			+ "<document name=\"b.png\">PNG</document><folder name=\"sub\"><document name=\"c.txt\">text c</document></folder>";

	@BeforeEach
	void start() throws Exception {
		server = new StandInServer(0, "user", "pass", "client", "secret", 1);
		server.start();
	}

	@AfterEach
	void stop() {
		server.stop();
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getPort() + path;
	}

	private RunProcess send(String multipartJson, String... fields) throws Exception {
		List<String> all = new ArrayList<>(List.of("hostName", url("/forms"), "user", "user", "pass", "pass", "responseVariable", "answer",
				"multipartJson", multipartJson));
		all.addAll(List.of(fields));
		return run(dir, process(DOCUMENTS, "MultipartFormHandler", all.toArray(new String[0])));
	}

	private static JSONArray parts(RunProcess run) {
		return new JSONObject((String) variable(run, "answer")).getJSONArray("parts");
	}

	@Test
	void sendsTextAndDocumentParts() throws Exception {
		RunProcess run = send("[{\"type\":\"text\",\"name\":\"customer\",\"contentType\":\"text/plain\",\"text\":\"${customer}\"},"
				+ "{\"type\":\"doc\",\"name\":\"file$ID$\",\"addAll\":true}]");
		assertEquals("success", variable(run, "SYS.act_status"));
		JSONArray parts = parts(run);
		assertEquals("ACME", parts.getJSONObject(0).getString("text"));
		assertEquals("file0 a.pdf application/pdf", describe(parts.getJSONObject(1)));
		assertEquals("file1 b.png image/png", describe(parts.getJSONObject(2)));
		assertEquals("file2 c.txt text/plain", describe(parts.getJSONObject(3)));
		assertEquals(1, server.received.size());
	}

	private static String describe(JSONObject part) {
		return part.getString("name") + " " + part.getString("fileName") + " " + part.getString("contentType");
	}

	@Test
	void documentSelectionAndSharepoint() throws Exception {
		RunProcess run = send("[{\"type\":\"doc\",\"name\":\"n$ID$\",\"docNames\":[\"a.pdf\"],\"docIds\":[3]},"
				+ "{\"type\":\"doc\",\"name\":\"by$ID$\",\"docName\":\"b.png\",\"contentType\":\"application/octet-stream\"},"
				+ "{\"type\":\"doc\",\"name\":\"id\",\"docId\":1}]",
				"searchByJsonPath", "[{\"path\":\"parts[1].fileName\",\"resultVariable\":\"second\"}]");
		assertEquals("success", variable(run, "SYS.act_status"));
		JSONArray parts = new JSONArray(server.received.get(0).parts);
		assertEquals("n0 a.pdf application/pdf", describe(parts.getJSONObject(0)));
		assertEquals("n1 c.txt text/plain", describe(parts.getJSONObject(1)));
		assertEquals("by$ID$ b.png application/octet-stream", describe(parts.getJSONObject(2)));
		assertEquals("id a.pdf application/pdf", describe(parts.getJSONObject(3)));
		assertEquals("c.txt", variable(run, "second"));

		Files.createDirectories(dir.resolve("sp/d/P"));
		Files.writeString(dir.resolve("sp/d/P/a.pdf"), "from sharepoint");
		HostRun.settings(dir, "sharepoint.acme=true\nsharepoint.folder=" + dir.resolve("sp") + "\n");
		run = send("[{\"type\":\"doc\",\"name\":\"f\",\"docName\":\"a.pdf\"}]");
		assertEquals(15, parts(run).getJSONObject(0).getInt("bytes"));
	}

	@Test
	void textPartWithNewlineAndNoReplacementSet() throws Exception {
		String xml = process("<variable name=\"multi\">one\ntwo</variable>", "MultipartFormHandler", "hostName", url("/forms"), "user", "user",
				"pass", "pass", "responseVariable", "answer", "multipartJson",
				"[{\"type\":\"text\",\"name\":\"lines\",\"contentType\":\"text/plain\",\"text\":\"Lines: \\u0024{multi}\"}]");
		// the JSON escape keeps the placeholder for the part itself to fill, newline included
		RunProcess run = run(dir, xml);
		assertEquals("success", variable(run, "SYS.act_status"));
		assertEquals("Lines: one\ntwo", parts(run).getJSONObject(0).getString("text"));
	}

	@Test
	void basicWithTokenHeadersRefreshesOnceOnExpiredSession() throws Exception {
		String[] token = { "authMethod", "Basic", "additionalHeaders", "[authTokenName=x-csrf-token;authTokenUrl=" + url("/token") + "]" };
		String part = "[{\"type\":\"text\",\"name\":\"t\",\"contentType\":\"text/plain\",\"text\":\"x\"}]";
		assertEquals("success", variable(send(part, token), "SYS.act_status"));
		// the session served its one request: the held token is refused, fetched anew and the post repeated
		assertEquals("success", variable(send(part, token), "SYS.act_status"));
		assertEquals(List.of("GET /token", "POST /forms", "GET /token", "POST /forms"), requests());
	}

	@Test
	void credentialsStayOutOfTheHeaderLog() throws Exception {
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
		try {
			send("[{\"type\":\"text\",\"name\":\"t\",\"contentType\":\"text/plain\",\"text\":\"x\"}]", "additionalHeaders",
					"[authTokenName=x-csrf-token;authTokenUrl=" + url("/token") + ";X-Api-Key=k3y]");
		} finally {
			System.setErr(err);
		}
		String logged = log.toString(StandardCharsets.UTF_8);
		assertTrue(logged.contains("x-csrf-token: ****") && logged.contains("X-Api-Key: ****") && logged.contains("Host: 127.0.0.1"));
		assertFalse(logged.contains("SESSION=") || logged.contains("k3y"));
	}

	private List<String> requests() {
		List<String> requests = new ArrayList<>();
		server.received.forEach(received -> requests.add(received.method + " " + received.path));
		return requests;
	}

	@Test
	void oAuthSendsBearerAndRefreshesOnceOnExpiredToken() throws Exception {
		String[] oAuth = { "authMethod", "OAuth", "oAuthTokenUrl", url(StandInServer.TOKEN_PATH), "oAuthClientId", "client", "oAuthClientSecret",
				"secret" };
		String part = "[{\"type\":\"text\",\"name\":\"t\",\"contentType\":\"text/plain\",\"text\":\"x\"}]";
		assertEquals("success", variable(send(part, oAuth), "SYS.act_status"));
		assertEquals("success", variable(send(part, oAuth), "SYS.act_status"));
		assertEquals(2, server.received.size());

		RunProcess run = send(part, "authMethod", "oauth", "oAuthTokenUrl", url(StandInServer.TOKEN_PATH), "oAuthClientId", "client",
				"oAuthClientSecret", "wrong");
		assertEquals("error", variable(run, "SYS.act_status"));
	}

	@Test
	void failuresEndInTheErrorOutcome() throws Exception {
		String part = "[{\"type\":\"text\",\"name\":\"t\",\"contentType\":\"text/plain\",\"text\":\"x\"}]";
		RunProcess run = send(part, "method", "GET", "hostName", url("/nothing"));
		assertEquals("error", variable(run, "SYS.act_status"));
		assertTrue(((String) variable(run, "answer")).contains("404"));

		run = send(part, "pass", "wrong");
		assertEquals("error", variable(run, "SYS.act_status"));
		assertTrue(((String) variable(run, "answer")).contains("401"));
	}
}
