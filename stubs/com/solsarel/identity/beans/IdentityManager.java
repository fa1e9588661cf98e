// Stand-in for the platform's identity manager: users and clients exist by name, and the current
// client is the one of the process instance the host runs.
package com.solsarel.identity.beans;

import java.util.HashMap;
import java.util.Map;

import com.solsarel.identity.entities.Client;
import com.solsarel.identity.entities.User;

public class IdentityManager {
	private final Map<String, User> users = new HashMap<>();
	private final Map<String, Client> clients = new HashMap<>();
	private Client currentClient;

	public User getUserByName(String name) {
		return users.computeIfAbsent(name, User::new);
	}

	public Client getClientByName(String name) {
		return clients.computeIfAbsent(name, Client::new);
	}

	public Client getCurrentClient() {
		return currentClient;
	}

	public void setCurrentClient(Client currentClient) {
		this.currentClient = currentClient;
	}
}
