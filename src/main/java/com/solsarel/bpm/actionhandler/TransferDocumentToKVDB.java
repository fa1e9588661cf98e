package com.solsarel.bpm.actionhandler;

import com.solsarel.DefaultConfiguration;
import com.solsarel.bpm.beans.HttpRestManager;
import com.solsarel.dms.beans.DocumentManager;
import com.solsarel.dms.entities.BlobDocument;
import com.solsarel.dms.entities.Document;
import com.solsarel.identity.beans.IdentityManager;
import com.solsarel.identity.entities.Client;
import com.solsarel.util.JNDIHelper;
import com.solsarel.util.VariablesHelper;
import com.solsarel.util.formating.WordHelper;

import java.sql.Blob;
import java.sql.SQLException;
import java.util.Base64;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import javax.naming.Context;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jbpm.context.exe.ContextInstance;
import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads a document, converted to PDF if needed, to the KVDB service and stores the returned document id
 * in the process variable "kvdbDocId".
 * 
 */
public class TransferDocumentToKVDB implements ActionHandler {

	private static final long serialVersionUID = 7148448219940908200L;
	private static final Log logger = LogFactory.getLog(TransferDocumentToKVDB.class);

	ExecutionContext executionContext = null;
	
	private IdentityManager identityManager;
	private DocumentManager documentManager;
	private HttpRestManager httpRestManager;
	protected Context jndiContext;
	
	private String session_uname = "";
	private String contract_nr = "";
	private String document_type = "";
	private String document_info = "";
	private String doc_file_name = "";
	private String creation_date = "";
	private String created_by = "";
	private String ext_kvdbendpoint;
	private String ext_kvdboauthclientid;
	private String ext_kvdboauthclientsecret;
	private String oAuthTokenUrl;
	private String oAuthTokenBasicAuth = "true";

	private String hostName = "";
	
	private ContextInstance ci = null;
	private Map<String, String> vm = null;

	private String documentId;

	Document piDocumentAsPDF;

	@Override
	public void execute(ExecutionContext executionContext) throws Exception {
		
		jndiContext = JNDIHelper.getJNDIContext(executionContext);
		identityManager = (IdentityManager) JNDIHelper.getJNDIObject(IdentityManager.class, jndiContext);
		documentManager = (DocumentManager) JNDIHelper.getJNDIObject(DocumentManager.class, jndiContext);
		httpRestManager = (HttpRestManager) JNDIHelper.getJNDIObject(HttpRestManager.class, jndiContext);
		
		//get Variables for Replacements
		ci = executionContext.getContextInstance();
		vm = VariablesHelper.fillVariablesMap(executionContext.getProcessInstance());
		
		this.executionContext = executionContext;
		
		Client currentClient = identityManager.getCurrentClient();
		
		// Every setting is read under the current client's name in the property path, so each
		// client needs its own entries.
		ext_kvdbendpoint = VariablesHelper.replaceVariablesFromProperties(DefaultConfiguration.getPropertyValueByPath(new String[] {"ext.kvdbendpoint", currentClient.getName()}), currentClient);
		// The fixed path is appended verbatim, so an endpoint ending in "/" yields a double slash.
		hostName = ext_kvdbendpoint.concat("/kvdb/kvdbowner/contract/document/post");
		
		session_uname = VariablesHelper.replaceVariablesFromProperties(DefaultConfiguration.getPropertyValueByPath(new String[] {"ext.kvdbsessionuname", currentClient.getName()}), currentClient);
		
		oAuthTokenUrl = VariablesHelper.replaceVariablesFromProperties(DefaultConfiguration.getPropertyValueByPath(new String[] {"ext.kvdboauthtokenurl", currentClient.getName()}), currentClient);
		
		ext_kvdboauthclientid = VariablesHelper.replaceVariablesFromProperties(DefaultConfiguration.getPropertyValueByPath(new String[] {"ext.kvdboauthclientid", currentClient.getName()}), currentClient);
		
		ext_kvdboauthclientsecret = VariablesHelper.replaceVariablesFromProperties(DefaultConfiguration.getPropertyValueByPath(new String[] {"ext.kvdboauthclientsecret", currentClient.getName()}), currentClient);
		
		Document document = null;
		// Only a PDF made or found in this run is sent.
		piDocumentAsPDF = null;
		
		if (documentId != null) {
			// documentId may contain variables. The resolved text must be a plain number,
			// otherwise Long.parseLong throws NumberFormatException.
			document = documentManager.getDocument(Long.parseLong(VariablesHelper.replaceVariablesFromProperties(documentId, ci, vm)));
			if (document != null) {
				if (extensionMatchesToBeConverted(document.getName())) {
					piDocumentAsPDF = parseDocumentToPDF(document);
				}
				else if (document.getName().toLowerCase().endsWith("pdf")) {
					piDocumentAsPDF = document;
				}
				doc_file_name = document.getName();
				creation_date = getFormattedDate(document);
				
				// creation_date and created_by come from the source document, not from the
				// converted PDF.
				created_by = document.getCreationUser().getName();				
				
			}
		}
		 
		if (document != null && piDocumentAsPDF == null) {
			logger.warn("TransferDocumentToKVDB: Document " + doc_file_name + " is no PDF and could not be converted to one");
		} else if (document != null) {
			logger.info("TransferDocumentToKVDB: Uploader of document " + doc_file_name + ": " + created_by);
			String documentBase64EncodedString = returnFileAsBase64String();
			transferDocuments(documentBase64EncodedString);
		} else {
			logger.info("TransferDocumentToKVDB: Document not found");
		}
	}
	
	/**
	 * Return a {@link String} of the creation date of the given {@link Document} formatted as DD.MM.YYYY.
	 * 
	 * @return {@link String}
	 */
	 private String getFormattedDate(Document document) {  
		 Calendar creationTime = document.getCreationTimeStamp(); 
	     int day = creationTime.get(Calendar.DAY_OF_MONTH);
	     int month = creationTime.get(Calendar.MONTH) + 1; // Calendar.MONTH is zero-based
	     int year = creationTime.get(Calendar.YEAR);
	     // Day 5 with MONTH 2 produces "05.03." followed by the year padded to four digits.
	     return String.format("%02d.%02d.%04d", day, month, year);
	 }
	 
	/**
	 * Return the content of the PDF {@link Document} as Base64 encoded string.
	 * 
	 * @return {@link String}
	 */	 
	 public String returnFileAsBase64String(){
		 String docString = null;
		 try { 
			 Blob blob = (Blob) piDocumentAsPDF.getContent();
			 // JDBC Blob positions start at 1, and the int cast limits a single read to contents
			 // whose length fits in an int.
			 byte[] byteArray = blob.getBytes(1, (int) blob.length());
		     docString = Base64.getEncoder().encodeToString(byteArray);
		 } catch (SQLException e) {
		     e.printStackTrace();
		 } 
		return docString;
	}

	/**
	 * Transfer a document to the KVDB service.
	 *
	 * Sends the document data together with its metadata as JSON via OAuth authenticated POST request
	 * and stores the returned document id in the process variable "kvdbDocId".
	 *
	 * @param docData A {@link String} representing document data in Base64 format.
	 */
	private void transferDocuments(String docData) {
		
		String responseVariable = "postDocumentResponse";
		String httpBody = prepareBody(docData);

		logger.info("TransferDocumentToKVDB Info: transferDocuments");
		Map<String, String> pMap = new HashMap<String, String>();
		pMap.put("authMethod", "oauth");
		pMap.put("oAuthTokenUrl", oAuthTokenUrl);
		pMap.put("oAuthClientId", ext_kvdboauthclientid);
		pMap.put("oAuthClientSecret", ext_kvdboauthclientsecret);
		pMap.put("oAuthGrantTypeAccess", "client_credentials");
		pMap.put("oAuthTokenBasicAuth", oAuthTokenBasicAuth);
		pMap.put("responseVariable", responseVariable);
		pMap.put("httpBody", httpBody);
		pMap.put("hostName", hostName);
		pMap.put("method", "POST");
		pMap.put("logRequest", "false");
		pMap.put("logResponse", "true");
		pMap.put("logResponseAsDebug", "false");
		pMap.put("contentType", "application/json");
		JSONObject headers = new JSONObject();
		headers.put("Accept", "application/json");
		String additionalHeaders = headers.toString();
		pMap.put("additionalHeaders", additionalHeaders);
		String response = null;
		// Transport errors are only logged, so the process continues without kvdbDocId.
		try {
			response = httpRestManager.execute(executionContext.getProcessInstance().getRootToken(), pMap);
		} catch (Exception ex){
			logger.warn("TransferDocumentToKVDB Error: ", ex);
		}
		if (response != null  && !response.isEmpty()) {
			try {
				// The reply is expected to be nested: the top-level "response" field holds a JSON
				// string whose "CSBDocId" is the id. A missing or non-string field leaves
				// kvdbDocId unset.
				JSONObject mainObject  = new JSONObject(response);
				String innerJsonString = mainObject.getString("response");
				JSONObject kvdbResponse = new JSONObject(innerJsonString);
				String kvdbDocId = kvdbResponse.getString("CSBDocId");
				executionContext.setVariable("kvdbDocId", kvdbDocId);
				logger.info("TransferDocumentToKVDB kvdbDocId set to: " + kvdbDocId);			
			} catch (JSONException  jex){
				logger.info("TransferDocumentToKVDB CSBDocId not found" + jex.getLocalizedMessage());
			}
		}
		logger.info("TransferDocumentToKVDB Response: " + response);
		
	}
	
	/**
     * 
     * This method extend a string with leading zeros to a length of 10 characters.
     * 
     * @param contract_nr: {@link String}
     * 
     * @return the padded {@link String}
     */
	
	private String extendContractNumberWithLeadingZeros(String contract_nr) {
	    // "123" becomes "0000000123"; values of 10 or more characters are returned unchanged.
	    while(contract_nr.length() < 10) {
	    	contract_nr = "0" + contract_nr; 
	    }
	    return contract_nr;
	}
	
	/**
	 * 
	 * This method prepare a JSONObject for the request.
	 * 
	 * @param doc_data: {@link String}
	 * 
	 * @return the request body as {@link String}
	 */
	
	private String prepareBody(String doc_data) {
		JSONObject jsonBody = new JSONObject();
		jsonBody.put("session_uname", session_uname);
		jsonBody.put("contract_nr", extendContractNumberWithLeadingZeros(VariablesHelper.replaceVariablesFromProperties(contract_nr, ci, vm)));
		jsonBody.put("document_type", VariablesHelper.replaceVariablesFromProperties(document_type, ci, vm));
		jsonBody.put("document_info", VariablesHelper.replaceVariablesFromProperties(document_info, ci, vm));		
		jsonBody.put("doc_file_name", doc_file_name);
		jsonBody.put("creation_date", creation_date);
		jsonBody.put("created_by", created_by);
		jsonBody.put("doc_data", doc_data);
		JSONObject upper = new JSONObject();
		// The document is sent as the only element of the "items" array.
		JSONArray array = new JSONArray().put(jsonBody);
		upper.put("items", array);
		return upper.toString();
	}
	
	/**
     * Checks if the file name extension matches any extension that should be converted.
     *
     * @param name the file name.
     */

	private boolean extensionMatchesToBeConverted(String name) {
		boolean res = false;
		if (WordHelper.isWordRelatedExtension(name) || WordHelper.isExcelRelatedExtension(name) || WordHelper.isPowerPointRelatedExtension(name) ||
				WordHelper.isCsvRelatedExtension(name) || WordHelper.isTxtRelatedExtension(name)) {
							res = true;
		}
		return res;
	}
	
	/**
     * Converts a {@link Document} to a BlobDocument in PDF format if its extension matches to be converted.
     * @param doc the document to be processed.
     */
	private Document parseDocumentToPDF(Document doc) {
		BlobDocument pdfDoc = null;
		if (extensionMatchesToBeConverted(doc.getName())) {
			try {
				// Only BlobDocument instances can be converted. Any other type fails the cast, is
				// caught, and null is returned.
				pdfDoc = documentManager.convertToPDF((BlobDocument) doc);
				if (pdfDoc != null) {
					// The converted copy keeps the source creation timestamp.
					pdfDoc.setCreationTimeStamp(doc.getCreationTimeStamp());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} 
		
		return pdfDoc;
	}
}
