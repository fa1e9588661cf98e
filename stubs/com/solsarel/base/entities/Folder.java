// Stand-in for the platform's folder entity: documents and subfolders.
package com.solsarel.base.entities;

import java.util.ArrayList;
import java.util.List;

import com.solsarel.dms.entities.Document;

public class Folder {
	private String name;
	private final List<Document> documents = new ArrayList<>();
	private final List<Folder> folders = new ArrayList<>();

	public Folder() {
	}

	public Folder(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public List<Document> getDocuments() {
		return documents;
	}

	public List<Folder> getFolders() {
		return folders;
	}

	@Override
	public String toString() {
		return "Folder " + documents;
	}
}
