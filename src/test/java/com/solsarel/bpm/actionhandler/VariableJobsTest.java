package com.solsarel.bpm.actionhandler;

import static com.solsarel.bpm.actionhandler.HostRun.process;
import static com.solsarel.bpm.actionhandler.HostRun.run;
import static com.solsarel.bpm.actionhandler.HostRun.variable;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;
import java.time.format.DateTimeParseException;

import org.jbpm.context.exe.variableinstances.StringInstance;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.solsarel.host.RunProcess;

class VariableJobsTest {
	@TempDir
	Path dir;

	@Test
	void dateFormatGivesStartOfDayInTheTimezone() throws Exception {
		RunProcess run = run(dir, process("<variable name=\"received\">2024-03-05T10:20:30Z</variable>", "DateFormatHandler",
				"inputDate", "${received}", "outputDateVariable", "dueDate"));
		assertEquals("2024-03-05T00:00:00+01:00", variable(run, "dueDate"));
		assertEquals("2024-03-05T00:00:00+01:00", run.processInstance.getVariableIndex().get("dueDate"));
		// the platform runs the same handler for the next process instance
		run.processInstance.getContextInstance().setVariable("received", "2024-04-01T08:00:00Z");
		run.execute();
		assertEquals("2024-04-01T00:00:00+02:00", variable(run, "dueDate"));
	}

	@Test
	void unixTimestampFromInstantOrFormat() throws Exception {
		RunProcess run = run(dir, process("<variable name=\"at\">2024-03-05T10:20:30Z</variable>", "CalculateUnixTimestampHandler",
				"inputDate", "${at}", "outputVariable", "millis"));
		assertEquals("1709634030000", variable(run, "millis"));
		assertEquals("1709634030000", run.processInstance.getVariableIndex().get("millis"));

		run = run(dir, process("", "CalculateUnixTimestampHandler", "inputDate", "05.03.2024 10:20 +0000", "formatString", "dd.MM.yyyy HH:mm Z",
				"outputVariable", "millis"));
		assertEquals("1709634000000", variable(run, "millis"));
	}

	@Test
	void unparsableDateThrowsUnlessTold() throws Exception {
		assertThrows(DateTimeParseException.class,
				() -> run(dir, process("", "CalculateUnixTimestampHandler", "inputDate", "yesterday", "outputVariable", "millis")));
		RunProcess run = run(dir, process("", "CalculateUnixTimestampHandler", "inputDate", "yesterday", "outputVariable", "millis",
				"throwExeption", "false"));
		assertNull(variable(run, "millis"));
	}

	@Test
	void parseJsonSinglePathsListsAndDepth() throws Exception {
		String payload = "<variable name=\"payload\">{\"id\":7,\"names\":[\"x\",\"y\"],"
				+ "\"items\":[{\"tags\":[{\"v\":\"a\"},{\"v\":\"b\"}]},{\"tags\":[{\"v\":\"c\"}]}]}</variable>";
		RunProcess run = run(dir, process(payload, "ParseJsonActionHandler", "jsonText", "${payload}", "jsonPath",
				"[{\"path\":\"id\",\"resultVariable\":\"orderId\"}]"));
		assertEquals("7", variable(run, "orderId"));
		assertEquals("7", run.processInstance.getVariableIndex().get("orderId"));
		StringInstance instance = (StringInstance) run.processInstance.getContextInstance().getVariableInstances().get("orderId");
		assertEquals("engine", instance.getUserInChargeOfChange().getName());

		run = run(dir, process(payload, "ParseJsonActionHandler", "jsonText", "${payload}", "saveMultiVariable", "true", "jsonPath",
				"[{\"path\":\"names\",\"resultVariable\":\"name\"},{\"path\":\"items[*].tags[*].v\",\"resultVariable\":\"tag\",\"depth\":true}]"));
		assertEquals("x", variable(run, "name[0]"));
		assertEquals("y", variable(run, "name[1]"));
		assertEquals("b", variable(run, "tag[0][1]"));
		assertEquals("c", variable(run, "tag[1][0]"));
		assertNull(variable(run, "tag[1][1]"));
		assertEquals("c", run.processInstance.getVariableIndex().get("tag[1][0]"));
	}

	@Test
	void parseJsonDepthPathEndingInList() throws Exception {
		RunProcess run = run(dir, process("<variable name=\"payload\">{\"lines\":[{\"tags\":[\"red\",\"big\"]},{\"tags\":[\"blue\"]}]}</variable>",
				"ParseJsonActionHandler", "jsonText", "${payload}", "saveMultiVariable", "true", "jsonPath",
				"[{\"path\":\"lines[*].tags[*]\",\"resultVariable\":\"tag\",\"depth\":true}]"));
		assertEquals("red", variable(run, "tag[0][0]"));
		assertEquals("big", variable(run, "tag[0][1]"));
		assertEquals("blue", variable(run, "tag[1][0]"));
	}

	@Test
	void buildJsonRendersBlocksAndCleansUp() throws Exception {
		String variables = "<variable name=\"customer\">ACME</variable><variable name=\"items[0]\">bolt</variable>"
				+ "<variable name=\"items[1]\">nut</variable><variable name=\"price\">1,5</variable><variable name=\"size\">1,2 m</variable>"
				+ "<variable name=\"qty[0]\">1</variable><variable name=\"qty[1]\">2</variable>";
		RunProcess run = run(dir, process(variables, "BuildOowvJsonHandler", "outputVariable", "json", "jsonTemplate",
				"{\"customer\":\"${customer}\",\"price\":${price},\"size\":\"${size}\",\"note\":\"${missing}\","
						+ "\"items\":[$${items,i,{\"n\":\"${items[${i}]}\"}$}],\"qty\":[$${qty,j,${qty[${j}]}$}]}"));
		String expected = "{\"customer\":\"ACME\",\"price\":1.5,\"size\":\"1,2 m\",\"items\":[{\"n\":\"bolt\"},{\"n\":\"nut\"}],\"qty\":[1,2]}";
		assertEquals(expected, variable(run, "json"));
		assertEquals(expected, run.processInstance.getVariableIndex().get("json"));
	}

	@Test
	void buildJsonTemplateFromSettingsByDefinitionAndClient() throws Exception {
		HostRun.settings(dir, "EXT.orderTemplate.d.acme={\"who\":\"${customer}\"}\n");
		RunProcess run = run(dir, process("<variable name=\"customer\">ACME</variable>", "BuildOowvJsonHandler", "outputVariable", "json",
				"jsonTemplate", "${EXT.orderTemplate}"));
		assertEquals("{\"who\":\"ACME\"}", variable(run, "json"));
	}

	@Test
	void buildJsonTemplateFromProcessVariable() throws Exception {
		RunProcess run = run(dir, process("<variable name=\"tmpl\">{\"shop\":\"${shop}\"}</variable><variable name=\"shop\">West</variable>",
				"BuildOowvJsonHandler", "outputVariable", "json", "jsonTemplate", "${tmpl}"));
		assertEquals("{\"shop\":\"West\"}", variable(run, "json"));
	}
}
