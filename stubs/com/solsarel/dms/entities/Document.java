// Stand-in for the platform's document entity: name, content as a Blob, creator and timestamps.
package com.solsarel.dms.entities;

import java.sql.Blob;
import java.util.Calendar;

import com.solsarel.base.entities.Folder;
import com.solsarel.identity.entities.User;

public class Document {
	private Long id;
	private String name;
	private String mimeType;
	private Blob content;
	private Calendar creationTimeStamp;
	private Calendar lastModificationTimeStamp;
	private User creationUser;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public Blob getContent() {
		return content;
	}

	public void setContent(Blob content) {
		this.content = content;
	}

	public Calendar getCreationTimeStamp() {
		return creationTimeStamp;
	}

	public void setCreationTimeStamp(Calendar creationTimeStamp) {
		this.creationTimeStamp = creationTimeStamp;
	}

	public Calendar getLastModificationTimeStamp() {
		return lastModificationTimeStamp;
	}

	public void setLastModificationTimeStamp(Calendar lastModificationTimeStamp) {
		this.lastModificationTimeStamp = lastModificationTimeStamp;
	}

	public User getCreationUser() {
		return creationUser;
	}

	public void setCreationUser(User creationUser) {
		this.creationUser = creationUser;
	}

	/** Files the document in the folder. */
	public void setParentFolder(Folder folder) {
		folder.getDocuments().add(this);
	}

	@Override
	public String toString() {
		try {
			return "#" + id + " " + name + " (" + mimeType + ", " + content.length() + " bytes)";
		} catch (java.sql.SQLException e) {
			return "#" + id + " " + name;
		}
	}
}
