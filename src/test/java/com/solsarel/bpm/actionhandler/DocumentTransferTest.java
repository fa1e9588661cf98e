package com.solsarel.bpm.actionhandler;

import static com.solsarel.bpm.actionhandler.HostRun.process;
import static com.solsarel.bpm.actionhandler.HostRun.run;
import static com.solsarel.bpm.actionhandler.HostRun.variable;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.solsarel.host.RunProcess;
import com.solsarel.host.StandInServer;

class DocumentTransferTest {
	@TempDir
	Path dir;
	StandInServer server;

	private void start(int sessionUses) throws Exception {
		server = new StandInServer(0, "user", "pass", "client", "secret", sessionUses);
		server.start();
	}

	@AfterEach
	void stop() {
		server.stop();
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getPort() + path;
	}

	private List<String> requests() {
		List<String> requests = new ArrayList<>();
		server.received.forEach(received -> requests.add(received.method + " " + received.path + " " + received.query + " " + received.contentType));
		return requests;
	}

	private static final String INVOICE = "<variable name=\"INV_DOK_NAME\">invoice.pdf</variable><document name=\"invoice.pdf\">%PDF invoice</document>"
			+ "<folder name=\"more\"><document name=\"delivery.docx\">DOCX</document></folder>";

	private RunProcess toSap(String documents, String additionalHeaders) throws Exception {
		return run(dir, process(documents, "TransferSapDocumentsOOWV", "hostName", url("/sap/documents?type=INV_DOK_TYPE"), "user", "user", "pass",
				"pass", "additionalHeaders", additionalHeaders, "responseVariable", "sapResponse"));
	}

	@Test
	void sapGetsEveryDocumentWithTypeAndToken() throws Exception {
		start(0);
		RunProcess run = toSap(INVOICE, "[authTokenUrl=" + url("/sap/token") + "]");
		assertEquals(List.of("GET /sap/token null null", "POST /sap/documents type=R application/pdf",
				"POST /sap/documents type=A application/vnd.openxmlformats-officedocument.wordprocessingml.document"), requests());
		assertEquals(200, variable(run, "sapResponse_code"));
		assertEquals("type=A", new JSONObject((String) variable(run, "sapResponse")).getString("query"));
		// the platform runs the same handler for the next process instance
		run.processInstance.getContextInstance().setVariable("INV_DOK_NAME", "delivery.docx");
		run.execute();
		assertEquals(List.of("POST /sap/documents type=A application/pdf",
				"POST /sap/documents type=R application/vnd.openxmlformats-officedocument.wordprocessingml.document"), requests().subList(4, 6));
	}

	@Test
	void sapKeepsTheResponseOfARefusedDocument() throws Exception {
		start(0);
		RunProcess run = toSap("<document name=\"broken.pdf\">no pdf</document><document name=\"notes.txt\">notes</document>",
				"[authTokenUrl=" + url("/sap/token") + "]");
		assertEquals(415, variable(run, "sapResponse_code"));
		assertEquals("POST /sap/documents type=A text/plain", requests().get(1));
	}

	@Test
	void sapRefetchesTheTokenOnceOn401() throws Exception {
		start(1);
		RunProcess run = toSap(INVOICE, "{\"authTokenUrl\":\"" + url("/sap/token") + "\"}");
		// each session serves one post: the second post of each pass is refused
		assertEquals(List.of("GET /sap/token null null", "POST /sap/documents type=R application/pdf", "GET /sap/token null null",
				"POST /sap/documents type=R application/pdf"), requests());
		assertEquals(401, variable(run, "sapResponse_code"));
	}

	@Test
	void sapRejectsDocumentNamesLeavingTheTempFolder() throws Exception {
		start(0);
		IOException error = assertThrows(IOException.class,
				() -> toSap("<document name=\"../escape.pdf\">x</document>", "[authTokenUrl=" + url("/sap/token") + "]"));
		assertEquals("Invalid document name: ../escape.pdf", error.getMessage());
	}

	private RunProcess toKvdb(String document) throws Exception {
		HostRun.settings(dir, "ext.kvdbendpoint.acme=" + url("") + "\next.kvdbsessionuname.acme=kvdbuser\next.kvdboauthtokenurl.acme="
				+ url(StandInServer.TOKEN_PATH) + "\next.kvdboauthclientid.acme=client\next.kvdboauthclientsecret.acme=secret\n");
		return run(dir, process("<variable name=\"docId\">1</variable><variable name=\"contract\">4711</variable>" + document, "TransferDocumentToKVDB",
				"documentId", "${docId}", "contract_nr", "${contract}", "document_type", "contract", "document_info", "signed"));
	}

	@Test
	void kvdbGetsTheConvertedDocumentAndGivesAnId() throws Exception {
		start(0);
		RunProcess run = toKvdb("<document name=\"notes.txt\" user=\"alice\" created=\"2024-03-05T09:00:00\">contract notes</document>");
		assertEquals("1001", variable(run, "kvdbDocId"));
		assertEquals("{\"CSBDocId\":\"1001\"}", variable(run, "postDocumentResponse"));
		JSONObject item = new JSONObject(new String(server.received.get(0).body, StandardCharsets.UTF_8)).getJSONArray("items").getJSONObject(0);
		assertEquals("0000004711", item.getString("contract_nr"));
		assertEquals("05.03.2024", item.getString("creation_date"));
		assertEquals("alice", item.getString("created_by"));
		assertEquals("kvdbuser", item.getString("session_uname"));
		assertEquals("notes.txt", item.getString("doc_file_name"));
		assertEquals("contract notes", new String(Base64.getDecoder().decode(item.getString("doc_data")), StandardCharsets.UTF_8));
		assertEquals(StandInServer.KVDB_PATH, server.received.get(0).path);
	}

	@Test
	void kvdbSendsPdfAsItIsAndOnlyLogsAMissingOrUnconvertibleDocument() throws Exception {
		start(0);
		RunProcess run = toKvdb("<document name=\"scan.PDF\">%PDF scan</document>");
		assertEquals("1001", variable(run, "kvdbDocId"));
		assertTrue(new String(server.received.get(0).body, StandardCharsets.UTF_8).contains("\"doc_file_name\":\"scan.PDF\""));

		run = toKvdb("");
		assertNull(variable(run, "kvdbDocId"));
		run = toKvdb("<document name=\"photo.png\">PNG</document>");
		assertNull(variable(run, "kvdbDocId"));
		assertEquals(1, server.received.size());
	}
}
