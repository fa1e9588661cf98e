package com.solsarel.bpm.actionhandler;

import static com.solsarel.bpm.actionhandler.HostRun.load;
import static com.solsarel.bpm.actionhandler.HostRun.process;
import static com.solsarel.bpm.actionhandler.HostRun.run;
import static com.solsarel.bpm.actionhandler.HostRun.variable;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jbpm.graph.exe.ProcessInstance;
import org.jbpm.jpdl.exe.MilestoneInstance;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.solsarel.base.beans.GenericEntityManager;
import com.solsarel.bpm.beans.ProcessInstanceManager;
import com.solsarel.bpm.exceptions.GenericException;
import com.solsarel.dms.entities.Document;
import com.solsarel.host.RunProcess;
import com.solsarel.mail.entities.DelayedMail;
import com.solsarel.util.JNDIHelper;

class PlatformJobsTest {
	@TempDir
	Path dir;

	private static final String MILESTONES = "<variable name=\"which\">Delivery</variable><variable name=\"when\">2024-06-30</variable>"
			+ "<milestone name=\"Delivery\"/><milestone name=\"Invoice\"/><milestone name=\"Delivery\"/>";

	private static String date(RunProcess run, int node) {
		MilestoneInstance milestone = (MilestoneInstance) run.processInstance.getNodeInstances().get(node);
		return milestone.getMilestoneDate() == null ? null : new SimpleDateFormat("yyyy-MM-dd").format(milestone.getMilestoneDate().getTime());
	}

	@Test
	void milestonesOfTheNameGetTheDateAndCpmIsRequested() throws Exception {
		RunProcess run = run(dir, process(MILESTONES, "SetMilestoneDateByVariable", "mileStoneName", "${which}", "mileStoneDate", "${when}",
				"mileStoneDateFormat", "yyyy-MM-dd", "callCPMCalculation", "true"));
		assertEquals("2024-06-30", date(run, 0));
		assertNull(date(run, 1));
		assertEquals("2024-06-30", date(run, 2));
		assertEquals(2, JNDIHelper.getManager(GenericEntityManager.class).getMerged().size());
		assertEquals(List.of(1L), JNDIHelper.getManager(ProcessInstanceManager.class).getCpmRequests());
	}

	@Test
	void cpmOnlyWhenAMilestoneChangedAndAsked() throws Exception {
		run(dir, process(MILESTONES, "SetMilestoneDateByVariable", "mileStoneName", "Unknown", "mileStoneDate", "${when}", "mileStoneDateFormat",
				"yyyy-MM-dd", "callCPMCalculation", "true"));
		assertTrue(JNDIHelper.getManager(ProcessInstanceManager.class).getCpmRequests().isEmpty());
		run(dir, process(MILESTONES, "SetMilestoneDateByVariable", "mileStoneName", "Delivery", "mileStoneDate", "${when}", "mileStoneDateFormat",
				"yyyy-MM-dd"));
		assertTrue(JNDIHelper.getManager(ProcessInstanceManager.class).getCpmRequests().isEmpty());
	}

	@Test
	void dateNotFittingThePatternThrowsBeforeAnyChange() throws Exception {
		RunProcess run = load(dir, process(MILESTONES, "SetMilestoneDateByVariable", "mileStoneName", "Delivery", "mileStoneDate", "30.06.2024",
				"mileStoneDateFormat", "yyyy-MM-dd", "callCPMCalculation", "true"));
		assertThrows(ParseException.class, run::execute);
		assertNull(date(run, 0));
		assertTrue(JNDIHelper.getManager(GenericEntityManager.class).getMerged().isEmpty());
	}

	private static final String FAMILY = "<variable name=\"processInstanceId\">2</variable><variable name=\"status\">done</variable>"
			+ "<variable name=\"secret\">s</variable><variable name=\"skip\">secret</variable>"
			+ "<main-process name=\"Parent\"><variable name=\"processInstanceId\">1</variable><variable name=\"x\">1</variable></main-process>"
			+ "<sub-process name=\"Child1\"/><sub-process name=\"Child2\"/>";

	private static Map<String, Object> variables(RunProcess run, String name) {
		return run.processInstances.stream().filter(instance -> instance.getName().equals(name)).findFirst().get().getContextInstance().getVariables();
	}

	@Test
	void transferUpwardsSelectsAndIndexesByName() throws Exception {
		RunProcess run = run(dir, process(FAMILY, "TransferProcessVariableHandler", "transferDirection", "upwards", "excludedVariables", "${skip}"));
		Map<String, Object> parent = variables(run, "Parent");
		assertEquals(Map.of("processInstanceId", "1", "x", "1", "status", "done", "skip", "secret"), parent);
		ProcessInstance main = run.processInstance.getMainProcess();
		assertEquals(Map.of("status", "done", "skip", "secret"), main.getVariableIndex());

		run = run(dir, process(FAMILY, "TransferProcessVariableHandler", "transferDirection", "UPWARDS", "includedVariables", "status,secret",
				"excludedVariables", "secret"));
		assertEquals(Map.of("processInstanceId", "1", "x", "1", "status", "done"), variables(run, "Parent"));
	}

	@Test
	void transferDownwardsPullsOrPushes() throws Exception {
		RunProcess run = run(dir, process(FAMILY, "TransferProcessVariableHandler", "transferDirection", "downwards", "transferType", "pull"));
		assertEquals("1", variables(run, "P").get("x"));
		assertEquals("2", variables(run, "P").get("processInstanceId"));

		run = run(dir, process(FAMILY, "TransferProcessVariableHandler", "transferDirection", "downwards", "includedVariables", "status"));
		assertEquals(Map.of("status", "done"), variables(run, "Child1"));
		assertEquals(Map.of("status", "done"), variables(run, "Child2"));
		assertEquals(Map.of("processInstanceId", "1", "x", "1"), variables(run, "Parent"));
	}

	@Test
	void transferWithoutMainOrSubProcessOnlyLogs() throws Exception {
		String alone = "<variable name=\"status\">done</variable>";
		run(dir, process(alone, "TransferProcessVariableHandler", "transferDirection", "upwards"));
		run(dir, process(alone, "TransferProcessVariableHandler", "transferDirection", "downwards", "transferType", "pull"));
		RunProcess run = run(dir, process(alone, "TransferProcessVariableHandler", "transferDirection", "downwards"));
		assertEquals(1, run.processInstances.size());
	}

	@Test
	void attachFileAsDocument() throws Exception {
		Files.writeString(dir.resolve("note.txt"), "hello file");
		RunProcess run = run(dir, process("<variable name=\"dir\">" + dir + "</variable>", "AttachDocumentFromFilesystem", "documentPath",
				"${dir}/note.txt"));
		Document document = run.processInstance.getParentFolder().getDocuments().get(0);
		assertEquals("note.txt", document.getName());
		assertEquals("text/plain", document.getMimeType());
		assertEquals("hello file", new String(document.getContent().getBytes(1, 10)));
		// the platform runs the same handler for the next process instance
		Files.createDirectories(dir.resolve("next"));
		Files.writeString(dir.resolve("next/note.txt"), "next file!");
		run.processInstance.getContextInstance().setVariable("dir", dir.resolve("next").toString());
		run.execute();
		assertEquals("next file!", new String(run.processInstance.getParentFolder().getDocuments().get(1).getContent().getBytes(1, 10)));
	}

	@Test
	void attachMissingOrEmptyPathThrows() throws Exception {
		GenericException missing = assertThrows(GenericException.class,
				() -> run(dir, process("", "AttachDocumentFromFilesystem", "documentPath", dir + "/none.txt")));
		assertEquals("Path / File not existing!", missing.getMessage());
		GenericException empty = assertThrows(GenericException.class,
				() -> run(dir, process("", "AttachDocumentFromFilesystem", "documentPath", "${unset}")));
		assertEquals("No file given!", empty.getMessage());
	}

	private static final String MAIL_DOCUMENTS = "<variable name=\"sender\">billing</variable><variable name=\"customer\">ACME</variable>"
			+ "<document name=\"a.pdf\" created=\"2024-01-01T10:00:00\">A</document>"
			+ "<folder name=\"sub\"><document name=\"b.pdf\" created=\"2024-02-01T10:00:00\">BB</document></folder>"
			+ "<document name=\"c.txt\" created=\"2023-01-01T10:00:00\">CCC</document>";

	private static DelayedMail mail() {
		return (DelayedMail) JNDIHelper.getPersisted().get(0);
	}

	private static List<String> attachments() {
		return mail().getFolder().getDocuments().stream().map(Document::getName).sorted().collect(Collectors.toList());
	}

	@Test
	void mailIsQueuedWithResolvedFields() throws Exception {
		run(dir, process(MAIL_DOCUMENTS, "SendMailFromDifferentClientHandler", "client", "${sender}", "to", "info@example.org", "subject",
				"Invoice for ${customer} " + "x".repeat(300), "content", "Dear ${customer}", "cc", " ", "replyTo", "${customer}@example.org",
				"isHtml", "true", "attachAll", "true"));
		DelayedMail mail = mail();
		assertEquals("billing", mail.getClient().getName());
		assertEquals(255, mail.getSubject().length());
		assertTrue(mail.getSubject().startsWith("Invoice for ACME x"));
		assertEquals("Dear ACME", mail.getContent());
		assertEquals("info@example.org", mail.getMailTo());
		assertEquals("ACME@example.org", mail.getReplyTo());
		assertNull(mail.getMailCc());
		assertEquals("UTF-8", mail.getEncoding());
		assertTrue(mail.isInHtml());
		assertEquals(List.of("a.pdf", "b.pdf", "c.txt"), attachments());
		assertEquals(mail.getFolder(), JNDIHelper.getPersisted().get(1));
	}

	@Test
	void mailAttachmentSelection() throws Exception {
		run(dir, process(MAIL_DOCUMENTS, "SendMailFromDifferentClientHandler", "client", "x", "to", "t", "subject", "s", "content", "c",
				"docNames", "c.txt;a.pdf"));
		assertEquals(List.of("a.pdf", "c.txt"), attachments());
		run(dir, process(MAIL_DOCUMENTS, "SendMailFromDifferentClientHandler", "client", "x", "to", "t", "subject", "s", "content", "c",
				"docNames", "c.txt", "attachLast", "true"));
		assertEquals(List.of("b.pdf", "c.txt"), attachments());
		run(dir, process(MAIL_DOCUMENTS, "SendMailFromDifferentClientHandler", "client", "x", "to", "t", "subject", "s", "content", "c",
				"docNames", "none.pdf"));
		assertNull(mail().getFolder());
		run(dir, process("", "SendMailFromDifferentClientHandler", "client", "x", "to", "t", "subject", "s", "content", "c", "attachAll",
				"true"));
		assertNull(mail().getFolder());
		assertEquals(1, JNDIHelper.getPersisted().size());
	}
}
