// Stand-in for the platform's generic entity manager: it records each merge.
package com.solsarel.base.beans;

import java.util.ArrayList;
import java.util.List;

public class GenericEntityManager {
	private final List<Object> merged = new ArrayList<>();

	public Object merge(Object entity) {
		merged.add(entity);
		return entity;
	}

	public List<Object> getMerged() {
		return merged;
	}
}
