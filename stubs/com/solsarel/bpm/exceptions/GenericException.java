// Stand-in for the platform's unchecked error, which carries named parameters for its log.
package com.solsarel.bpm.exceptions;

import java.util.LinkedHashMap;
import java.util.Map;

public class GenericException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	private final Map<String, String> parameters = new LinkedHashMap<>();

	public GenericException(String message) {
		super(message);
	}

	public void addParameter(String name, String value) {
		parameters.put(name, value);
	}

	@Override
	public String toString() {
		return parameters.isEmpty() ? super.toString() : super.toString() + " " + parameters;
	}
}
