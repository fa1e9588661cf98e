// Stand-in for the platform's document store: documents in memory with ids, filed in the folders of
// the process instances. convertToPDF is a renderer and is not rebuilt: its plain stand-in returns
// a new document named "<name>.pdf" with the same bytes.
package com.solsarel.dms.beans;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.rowset.serial.SerialBlob;

import org.jbpm.graph.exe.ProcessInstance;

import com.solsarel.base.beans.impl.SystemManagerImpl;
import com.solsarel.base.entities.Folder;
import com.solsarel.bpm.beans.ProcessInstanceManager;
import com.solsarel.dms.entities.BlobDocument;
import com.solsarel.dms.entities.Document;
import com.solsarel.identity.beans.IdentityManager;
import com.solsarel.util.JNDIHelper;

public class DocumentManager {
	private final Map<Long, Document> documents = new HashMap<>();
	private long nextId = 1;

	public <T extends Document> T createBlobDocument(Blob content, String name, String mimeType, String description, Class<T> type) {
		T document;
		try {
			document = type.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException(type.getName(), e);
		}
		Calendar now = Calendar.getInstance();
		document.setId(nextId++);
		document.setName(name);
		document.setMimeType(mimeType);
		document.setContent(content);
		document.setCreationTimeStamp(now);
		document.setLastModificationTimeStamp(now);
		document.setCreationUser(JNDIHelper.getManager(IdentityManager.class).getUserByName(SystemManagerImpl.DEFAULT_ENGINE_USER));
		documents.put(document.getId(), document);
		return document;
	}

	/** Creates the document in the folder of the process instance with that id. */
	public <T extends Document> T createDocumentForEntity(long id, String entity, byte[] content, String name, String mimeType, String description, Class<T> type)
			throws SQLException {
		T document = createBlobDocument(new SerialBlob(content), name, mimeType, description, type);
		document.setParentFolder(JNDIHelper.getManager(ProcessInstanceManager.class).findProcessInstance(id).getParentFolder());
		return document;
	}

	public Document getDocument(long id) {
		return documents.get(id);
	}

	public BlobDocument convertToPDF(BlobDocument document) {
		return createBlobDocument(document.getContent(), document.getName() + ".pdf", "application/pdf", "", BlobDocument.class);
	}

	/** Every document in the folder tree of the process instance, each folder's own first. */
	public List<Document> getDocumentsByEntitySharepointOnline(String entity, Long id, String rootFolderId) {
		List<Document> found = new ArrayList<>();
		ProcessInstance processInstance = JNDIHelper.getManager(ProcessInstanceManager.class).findProcessInstance(id);
		collect(processInstance.getParentFolder(), found);
		return found;
	}

	private void collect(Folder folder, List<Document> found) {
		found.addAll(folder.getDocuments());
		folder.getFolders().forEach(subFolder -> collect(subFolder, found));
	}

	public void getDocumentContent(Long id, OutputStream out) throws IOException {
		Blob content = documents.get(id).getContent();
		try {
			out.write(content.getBytes(1, (int) content.length()));
		} catch (SQLException e) {
			throw new IOException(e);
		}
	}
}
