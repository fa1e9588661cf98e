// Stand-in for the platform's client (tenant) entity.
package com.solsarel.identity.entities;

public class Client {
	private final String name;

	public Client(String name) {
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
