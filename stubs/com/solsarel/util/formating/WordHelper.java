// Stand-in for the platform's office file type checks: the usual extensions of each kind.
package com.solsarel.util.formating;

import java.util.Set;

import org.apache.commons.io.FilenameUtils;

public class WordHelper {
	private static boolean hasExtension(String fileName, Set<String> extensions) {
		return fileName != null && extensions.contains(FilenameUtils.getExtension(fileName).toLowerCase());
	}

	public static boolean isWordRelatedExtension(String fileName) {
		return hasExtension(fileName, Set.of("doc", "docx", "docm", "dot", "dotx", "dotm", "odt", "rtf"));
	}

	public static boolean isExcelRelatedExtension(String fileName) {
		return hasExtension(fileName, Set.of("xls", "xlsx", "xlsm", "xlsb", "xlt", "xltx", "xltm", "ods"));
	}

	public static boolean isPowerPointRelatedExtension(String fileName) {
		return hasExtension(fileName, Set.of("ppt", "pptx", "pptm", "pps", "ppsx", "pot", "potx", "odp"));
	}

	public static boolean isCsvRelatedExtension(String fileName) {
		return hasExtension(fileName, Set.of("csv"));
	}

	public static boolean isTxtRelatedExtension(String fileName) {
		return hasExtension(fileName, Set.of("txt"));
	}
}
