/*
 * Builds a delayed mail entity from the handler's configured fields and can attach documents found
 * under the process instance's folder tree. Each text field goes through variable replacement with
 * the process context and the node's variable map before its setter is called. The mail is
 * persisted before attachments are chosen. The selected documents are then copied as new blob
 * documents into a fresh folder linked to that mail. attachAll takes every document; otherwise
 * names listed in docNames and, with attachLast, the newest document are combined.
 */
package com.solsarel.bpm.actionhandler;

import com.solsarel.base.entities.Folder;
import com.solsarel.dms.beans.DocumentManager;
import com.solsarel.dms.entities.BlobDocument;
import com.solsarel.dms.entities.Document;
import com.solsarel.identity.beans.IdentityManager;
import com.solsarel.mail.entities.DelayedMail;
import com.solsarel.util.JNDIHelper;
import com.solsarel.util.VariablesHelper;
import com.solsarel.util.annotations.ActionHandlerDocumentation;
import com.solsarel.util.annotations.ActionHandlerField;
import com.solsarel.util.annotations.enums.ActionHandlerFieldType;

import jakarta.persistence.EntityManager;

import java.sql.Blob;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.naming.Context;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jbpm.context.exe.ContextInstance;
import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.graph.exe.ProcessInstance;

/**
 * Generate a email from specified client. It can include any files from the current folder or only the latest file of that folder.
 * 
 */
@ActionHandlerDocumentation(type = "product", showAllFields = false)
public class SendMailFromDifferentClientHandler implements ActionHandler {

	private static final long serialVersionUID = -5305136179219343333L;

	private static final Log logger = LogFactory.getLog(SendMailFromDifferentClientHandler.class);

	/**
	 * Resolved with process variables, then looked up by the identity manager as a client name;
	 * the result becomes the mail's client.
	 */
	@ActionHandlerField(mandatory = true)
	public String client;
	@ActionHandlerField(mandatory = true)
	public String content;
	@ActionHandlerField(mandatory = true)
	public String subject;
	@ActionHandlerField(renderAs = ActionHandlerFieldType.RADIO_GROUP)
	public boolean isHtml = false;
	@ActionHandlerField(renderAs = ActionHandlerFieldType.RADIO_GROUP)
	public String contentType = "";
	@ActionHandlerField
	public String encoding = "UTF-8";
	@ActionHandlerField(mandatory = true)
	public String to;
	@ActionHandlerField
	public String cc = "";
	@ActionHandlerField
	public String bcc = "";
	@ActionHandlerField
	public String replyTo = "";
	@ActionHandlerField
	public String replyToMsgId = "";
	//attachments
	@ActionHandlerField(renderAs = ActionHandlerFieldType.RADIO_GROUP) private Boolean attachAll = false;
	/**
	 * Only read when attachAll is false; it adds the most recently modified document found,
	 * alongside any matched by docNames.
	 */
	@ActionHandlerField(renderAs = ActionHandlerFieldType.RADIO_GROUP) private Boolean attachLast = false;
	/**
	 * Semicolon-separated exact file names, for example "offer.pdf;terms.pdf"; parts are not
	 * trimmed, so "offer.pdf; terms.pdf" looks for " terms.pdf" with a leading space.
	 */
	@ActionHandlerField private String docNames = "";

	@Override
	public void execute(ExecutionContext executionContext) throws Exception {
		Context jndiContext = JNDIHelper.getJNDIContext(executionContext);
		EntityManager entityManager = JNDIHelper.getEntityManager();
		IdentityManager identityManager = (IdentityManager) JNDIHelper.getJNDIObject(IdentityManager.class, jndiContext);
		DocumentManager documentManager = (DocumentManager) JNDIHelper.getJNDIObject(DocumentManager.class, jndiContext);
		
		ProcessInstance processInstance = executionContext.getProcessInstance();
		ContextInstance context = processInstance.getContextInstance();
		Map<String, String> varMap = VariablesHelper.fillVariablesMap(executionContext.getNodeInstance());
		
		DelayedMail dm = new DelayedMail();

		// Mandatory fields pass optional=false and are set even when replacement yields a blank
		// string.
		setVarIfFilled(content, dm::setContent, false, context, varMap);
		// Subjects longer than 255 characters are cut: a 300-character subject keeps only its
		// first 255.
		setVarIfFilled(subject, str -> dm.setSubject(str.length() > 255 ? str.substring(0, 255) : str), false, context, varMap);
		dm.setInHtml(isHtml);
		setVarIfFilled(contentType, dm::setContentType, true, context, varMap);
		setVarIfFilled(encoding, dm::setEncoding, true, context, varMap);
		setVarIfFilled(to, dm::setMailTo, false, context, varMap);
		setVarIfFilled(cc, dm::setMailCc, true, context, varMap);
		setVarIfFilled(bcc, dm::setMailBcc, true, context, varMap);
		setVarIfFilled(replyTo, dm::setReplyTo, true, context, varMap);
		setVarIfFilled(replyToMsgId, dm::setReplyToMsgId, true, context, varMap);
		
		dm.setClient(identityManager.getClientByName(VariablesHelper.replaceVariablesFromProperties(client, context, varMap)));

		// On failure every field is logged and the exception is rethrown, so execution stops
		// before any attachment search.
		try {
			entityManager.persist(dm);
		} catch (Exception e) {
			logger.error("Error saving Mail");
			logger.error("Message info:");
			logger.error("Client: " + dm.getClient());
			logger.error("Subject: " + dm.getSubject());
			logger.error("Content: " + dm.getContent());
			logger.error("isHtml: " + dm.isInHtml());
			logger.error("ContentType: " + dm.getContentType());
			logger.error("Encoding: " + dm.getEncoding());
			logger.error("To: " + dm.getMailTo());
			logger.error("CC: " + dm.getMailCc());
			logger.error("BCC: " + dm.getMailBcc());
			logger.error("ReplyTo: " + dm.getReplyTo());
			logger.error("ReplyToMessage: " + dm.getReplyToMsgId());
			throw e;
		}
        
        /* file attachments */
        List<Document> attachedDocuments = new ArrayList<>();
		// Depth-first collection: each folder's own documents come before those of its subfolders.
		// A null parent folder leaves the list empty, so nothing is attached.
		addDocumentsRecursive(executionContext.getProcessInstance().getParentFolder(), attachedDocuments);
		var hasDocumentsAttached = !attachedDocuments.isEmpty();
		var iterList = new ArrayList<>(attachedDocuments);
		if(hasDocumentsAttached) {
			Set<Document> commitSet = new HashSet<>();
			// When attachAll is true, docNames and attachLast are not consulted.
			if(attachAll) {
				commitSet.addAll(attachedDocuments);
			} else {
				if(StringUtils.isNotBlank(docNames)) {
					Set<String> docSet = Arrays.stream(docNames.split(";")).collect(Collectors.toSet());
					for(Document doc : iterList) {
						if(docSet.contains(doc.getName()))
							commitSet.add(doc);
					}
				}
				if(attachLast) {
					// Reading element 0 is possible because this branch needs a non-empty list.
					// Only a strictly later timestamp replaces the candidate, so if two documents
					// share the newest time, the first one found is kept.
					Calendar last = iterList.get(0).getLastModificationTimeStamp();
					Document newestDoc = iterList.get(0);
					for(Document doc : iterList) {
						if(doc.getLastModificationTimeStamp().after(last)) {
							last = doc.getLastModificationTimeStamp();
							newestDoc = doc;
						}
					}
					commitSet.add(newestDoc);
				}
			}
			// With nothing selected, no folder is created and the mail keeps none.
			if(commitSet.size() > 0) {
				boolean isSharepointOnline = false;
				if(!isSharepointOnline) {
					Folder folder = new Folder();
					entityManager.persist(folder);
					// dm is managed after persist, so within the same persistence context this
					// link is tracked without another persist call.
					dm.setFolder(folder);
					for (Iterator<Document> it = commitSet.iterator(); it.hasNext();) {
						final Document doc = it.next();
						final Blob blob = (Blob) doc.getContent();
						// Each selected document's blob content becomes a new blob document under
						// the mail's folder.
						BlobDocument blobDoc = documentManager.createBlobDocument(blob, doc.getName(), "", "mail attachment", BlobDocument.class);
						blobDoc.setParentFolder(folder);
					}
				}
			}
		}
	}

	/**
	 * Resolves placeholders in var, then calls the setter unless optional is true and the result
	 * is blank; a cc that resolves to "  " is not set.
	 */
	private void setVarIfFilled(String var, Consumer<String> setterFunc, boolean optional, ContextInstance context, Map<String, String> varMap) {
		String replacedVar = VariablesHelper.replaceVariablesFromProperties(var, context, varMap);
		if (!optional || !replacedVar.isBlank()) {
			setterFunc.accept(replacedVar);
		}
	}
	
	/**
	 * Only appends to docList and never clears it.
	 */
	private void addDocumentsRecursive(Folder folder, List<Document> docList) {
		if(folder == null || docList == null) {
			if(folder == null) { logger.info("Folder was null"); }
			if(docList == null) { logger.info("docList was null"); }
			return;
		}
		logger.info("looking for files in folder: " + folder.getName());
		logger.info("found: " + folder.getDocuments().size() + " files and " + folder.getFolders().size() + " folders.");
		if(folder.getDocuments() != null && folder.getDocuments().size() > 0) {
			docList.addAll(folder.getDocuments());
		}
		if(folder.getFolders() != null && folder.getFolders().size() > 0) {
			Iterator<Folder> folderIter = folder.getFolders().iterator();
			while(folderIter.hasNext()){
				addDocumentsRecursive(folderIter.next(), docList);
			}
		}
	}
}
