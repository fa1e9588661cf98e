package com.solsarel.bpm.actionhandler;

import java.nio.file.Files;
import java.nio.file.Path;

import com.solsarel.DefaultConfiguration;
import com.solsarel.host.RunProcess;

/** Writes process and settings files and runs them the way the host's part does. */
final class HostRun {
	private HostRun() {
	}

	/** A process instance "P" of definition "d" and client "acme" with the given elements and action. */
	static String process(String elements, String handler, String... fields) {
		StringBuilder xml = new StringBuilder("<process-instance name=\"P\" definition=\"d\" client=\"acme\">").append(elements);
		xml.append("<action name=\"act\" class=\"com.solsarel.bpm.actionhandler.").append(handler).append("\">");
		for (int i = 0; i < fields.length; i += 2) {
			xml.append('<').append(fields[i]).append('>').append(fields[i + 1].replace("&", "&amp;").replace("<", "&lt;")).append("</")
					.append(fields[i]).append('>');
		}
		return xml.append("</action></process-instance>").toString();
	}

	/** Runs with the settings file of that folder, an empty one unless settings() wrote it. */
	static RunProcess load(Path dir, String xml) throws Exception {
		if (!Files.exists(dir.resolve("settings.properties"))) {
			settings(dir, "");
		}
		System.setProperty(DefaultConfiguration.SETTINGS_PROPERTY, dir.resolve("settings.properties").toString());
		Path file = dir.resolve("process.xml");
		Files.writeString(file, xml);
		return RunProcess.load(file.toFile());
	}

	static RunProcess run(Path dir, String xml) throws Exception {
		RunProcess run = load(dir, xml);
		run.execute();
		return run;
	}

	static void settings(Path dir, String properties) throws Exception {
		Path file = dir.resolve("settings.properties");
		Files.writeString(file, properties);
	}

	static Object variable(RunProcess run, String name) {
		return run.processInstance.getContextInstance().getVariable(name);
	}
}
