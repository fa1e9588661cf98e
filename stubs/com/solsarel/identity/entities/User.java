// Stand-in for the platform's user entity.
package com.solsarel.identity.entities;

public class User {
	private final String name;

	public User(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}
}
