// Stand-in for the platform's configuration: the settings come from the properties file that the
// system property "bpm.settings" names, read anew on each call; without it every setting is unset.
package com.solsarel;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

public class DefaultConfiguration {
	public static final String SETTINGS_PROPERTY = "bpm.settings";

	public static String getPropertyValue(String key) {
		String file = System.getProperty(SETTINGS_PROPERTY);
		if (file == null) {
			return null;
		}
		Properties properties = new Properties();
		try (Reader reader = Files.newBufferedReader(Paths.get(file), StandardCharsets.UTF_8)) {
			properties.load(reader);
		} catch (IOException e) {
			throw new IllegalStateException("Settings file " + file + " can't be read", e);
		}
		return properties.getProperty(key);
	}

	/** The one entry under the whole path, its parts joined by dots: {"a", "b", "c"} reads "a.b.c". */
	public static String getPropertyValueByPath(String[] path) {
		return getPropertyValue(String.join(".", path));
	}
}
