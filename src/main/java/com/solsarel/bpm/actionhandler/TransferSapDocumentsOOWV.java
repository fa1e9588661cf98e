package com.solsarel.bpm.actionhandler;

import com.solsarel.base.entities.Folder;
import com.solsarel.bpm.beans.HttpRestManager;
import com.solsarel.bpm.exceptions.GenericException;
import com.solsarel.dms.entities.Document;
import com.solsarel.util.VariablesHelper;

import jakarta.activation.MimetypesFileTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kong.unirest.core.Headers;
import kong.unirest.core.HttpResponse;
import kong.unirest.core.Unirest;
import kong.unirest.core.UnirestException;

import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthenticationException;
import org.jbpm.context.exe.ContextInstance;
import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;
import org.json.JSONObject;

/**
 * Posts every document found below the process instance folder to hostName, one request per
 * document. Each request carries the fetched token and cookie headers plus Basic authentication.
 */
public class TransferSapDocumentsOOWV implements ActionHandler {

	private static final long serialVersionUID = -8971629072244297047L;

	/** the complete URL of the SAP system, the placeholder INV_DOK_TYPE is replaced by the document type */
	private String hostName;

	/** the user for Basic Authentication */
	private String user;

	/** the password for Basic Authentication */
	private String pass;

	/** the client_id for oAuth */
	private String oAuthClientId;

	/** the client_secret for oAuth */
	private String oAuthClientSecret;

	/** the token_uri for oAuth */
	private String oAuthTokenUrl;

	/** additional (fixed) headers which should (e.g.) contain the token */
	private String additionalHeaders;

	/** the name of the invoice document (Rechnungsdokument) */
	private String invoiceDoc = "${INV_DOK_NAME}";

	/** the variable where the response body is stored, the http status code is stored in the same name with suffix "_code" */
	private String responseVariable = "";

	/**
	 * These fields are set on each execute. execute also sets the configuration fields to their
	 * expanded values, expanded from the configured values kept here on the first execute.
	 */
	private ExecutionContext executionContext = null;
	private String[] configured;

	MimetypesFileTypeMap mimeMap = null;
	private ContextInstance ci;
	private Map<String, String> vm;
	private static Log logger = LogFactory.getLog(TransferSapDocumentsOOWV.class);

	public static final String TOKEN_NAME_HEADER = "authTokenName";
	public static final String TOKEN_URL_HEADER = "authTokenUrl";

	@Override
	public void execute(ExecutionContext executionContext) throws Exception {
		this.executionContext =executionContext;
		ci = executionContext.getContextInstance();
		vm = VariablesHelper.fillVariablesMap(executionContext.getProcessInstance());
		if (configured == null) {
			configured = new String[] { hostName, user, pass, oAuthClientId, oAuthClientSecret, oAuthTokenUrl, additionalHeaders, responseVariable, invoiceDoc };
		}
		hostName = VariablesHelper.replaceVariablesFromProperties(configured[0], ci, vm);
		user = VariablesHelper.replaceVariablesFromProperties(configured[1], ci, vm);
		pass = VariablesHelper.replaceVariablesFromProperties(configured[2], ci, vm);
		oAuthClientId = VariablesHelper.replaceVariablesFromProperties(configured[3], ci, vm);
		oAuthClientSecret = VariablesHelper.replaceVariablesFromProperties(configured[4], ci, vm);
		oAuthTokenUrl = VariablesHelper.replaceVariablesFromProperties(configured[5], ci, vm);
		additionalHeaders = VariablesHelper.replaceVariablesFromProperties(configured[6], ci, vm);
		// After this, additionalHeaders is a JSON string or null. executeCall requires its
		// "authTokenUrl" key.
		additionalHeaders = convertAdditionalFields(additionalHeaders);
		responseVariable = VariablesHelper.replaceVariablesFromProperties(configured[7], ci, vm);

		invoiceDoc = VariablesHelper.replaceVariablesFromProperties(configured[8], ci, vm);

		mimeMap = new MimetypesFileTypeMap();
		extendMimeTypeMap();

		// There is one retry. A 401 on the first pass (count 0) throws, and the second pass (count
		// 1) starts over with a new token. Documents sent before the 401 are sent again.
		int count = 0;
		try {
			executeCall(count);
		} catch (AuthenticationException e) {
			logger.info("*TransferSapDocumentsOOWV: Unauthorized, new try!");
			count = 1;
			executeCall(count);
		}
	}// execute

	/**
	 * executes sending the documents to the SAP system
	 * 
	 * @throws SQLException
	 * @throws UnirestException
	 * @throws IOException
	 * @throws AuthenticationException
	 */
	public void executeCall(int count) throws SQLException, UnirestException, IOException, AuthenticationException {

		JSONObject additionalHeadersJSON = new JSONObject(additionalHeaders);

		// getAuthToken
		String tokenUrl = additionalHeadersJSON.getString(TOKEN_URL_HEADER);
		logger.info("*TransferSapDocumentsOOWV: Removing Token Hash!");
		// The token is fetched again on every call, so the retry uses a new token and cookie.
		JSONObject tokenAuthHeaders = getAuthToken(tokenUrl, "x-csrf-token");
		logger.info("*TransferSapDocumentsOOWV: Got Headers from getAuthToken: " + tokenAuthHeaders.keySet());

		// collect all documents below the process instance folder
		List<Document> piDocs = new ArrayList<Document>();
		addDocumentsRecursive(executionContext.getProcessInstance().getParentFolder(), piDocs);

		// create a client and set the timeout
		OkHttpClient client = new OkHttpClient.Builder().connectTimeout(20, TimeUnit.SECONDS).writeTimeout(45, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build();

		// Every document gets "A" except the one whose name equals invoiceDoc, which gets "R".
		String docType = "A";
		// The response to a document refused with a failure status is kept: later documents are
		// still sent, but don't overwrite it.
		boolean failureStored = false;

		// iterate over all documents of the process instance
		for (Document doc : piDocs) {

			logger.info("*TransferSapDocumentsOOWV: Transfering document: " + doc.getName());

			// get the binary input stream
			final Blob blob = (Blob) doc.getContent();
			// write data to temporary file
			File tmpDir = new File(System.getProperty("jboss.server.temp.dir") + File.separator);
			File tmpFile = new File(System.getProperty("jboss.server.temp.dir") + File.separator + doc.getName());
			// The document name becomes a file name. Names that resolve outside the temp
			// directory, such as "../x", are rejected.
			if (!isInsideFolder(tmpDir, tmpFile)) {
				throw new IOException("Invalid document name: " + doc.getName());
			}

			try (OutputStream out = new FileOutputStream(tmpFile)) {
				// The whole blob is read into memory. Blob positions start at 1, and the length is
				// cast to int.
				byte[] buff = blob.getBytes(1, (int) blob.length());
				out.write(buff);
			}

			// The content type comes from the file extension, using the entries added in
			// extendMimeTypeMap.
			MediaType fileContentType = MediaType.parse(mimeMap.getContentType(tmpFile));

			logger.info("*TransferSapDocumentsOOWV: mimeMap Result: " + mimeMap.getContentType(tmpFile));
			logger.info("*TransferSapDocumentsOOWV: fileContentType: " + fileContentType);
			RequestBody requestBody = RequestBody.create(fileContentType, tmpFile);

			// default docType
			docType = "A";

			logger.info("*TransferSapDocumentsOOWV: invoice doc variable: " + invoiceDoc.replace(".pdf.pdf", ".pdf"));
			logger.info("*TransferSapDocumentsOOWV: invoice doc name: " + doc.getName());

			// is the document the Rechnungsdokument?
			if (invoiceDoc.replace(".pdf.pdf", ".pdf").equals(doc.getName())) {
				docType = "R";
			}

			// create a request
			Request.Builder requestBuilder = new Request.Builder().url(hostName.replace("INV_DOK_TYPE", docType));

			// add the auth headers
			if (tokenAuthHeaders != null) {
				// The keys here are "cookie" and "x-csrf-token". Blank values are not sent.
				for (String headerName : tokenAuthHeaders.keySet()) {
					String headerValue = tokenAuthHeaders.getString(headerName);
					if (StringUtils.isNotBlank(headerValue)) {
						requestBuilder.header(headerName, headerValue);
					}
				}
			}

			String credential = Credentials.basic(user, pass);
			requestBuilder.header("Authorization", credential);

			// set the file content type and the accepted return type
			requestBuilder.header("Content-Type", mimeMap.getContentType(tmpFile));
			requestBuilder.header("Accept", "application/json");

			logger.info("*TransferSapDocumentsOOWV: requestBuilder: " + requestBuilder);

			Request request = requestBuilder.post(requestBody).build();

			// The header values hold the credentials, session cookie and token: only their names are logged.
			logger.info("*TransferSapDocumentsOOWV: request: " + request.method() + " " + request.url() + ", headers " + request.headers().names());

			// execute the request and retrieve the response
			Response response = client.newCall(request).execute();
			String responseBody = response.body().string();

			logger.info("*TransferSapDocumentsOOWV: Transfering document response " + doc.getName() + ": " + response);
			logger.info("*TransferSapDocumentsOOWV: Transfering document response body " + doc.getName() + ": " + responseBody);

			// Only a 401 on the first pass throws, after deleting the temp file. On the retry, a
			// 401 is stored like any other failure.
			if (response.code() == HttpStatus.SC_UNAUTHORIZED && count == 0) {
				logger.info("*TransferSapDocumentsOOWV: Transfering document Unauthorized, throwing exception!");
				tmpFile.delete();
				throw new AuthenticationException("Unexpected code " + response);
			} else {
				// set the variables, unless an earlier document's failure is stored
				if (!failureStored) {
					executionContext.setVariable(responseVariable, responseBody);
					executionContext.setVariable(responseVariable + "_code", response.code());
					failureStored = !response.isSuccessful();
				}
				response.close();
			}

			// delete the temporary file
			tmpFile.delete();
		}// for piDocs

	}// executeCall

	private boolean isInsideFolder(File folder, File file) throws IOException {
		String base = folder.getCanonicalPath();
		// The trailing separator keeps a sibling such as "/tmp/dirX/f" from passing as inside
		// "/tmp/dir".
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}

	/**
	 * Collects documents depth-first, with a folder's own documents before those of its
	 * subfolders. A null folder or list adds nothing.
	 */
	private void addDocumentsRecursive(Folder folder, List<Document> docList) {
		if (folder == null || docList == null) {
			return;
		}
		if (folder.getDocuments() != null && folder.getDocuments().size() > 0) {
			for (Document document : folder.getDocuments()) {
				docList.add(document);
			}
		}
		if (folder.getFolders() != null && folder.getFolders().size() > 0) {
			for (Folder f : folder.getFolders()) {
				addDocumentsRecursive(f, docList);
			}
		}
	}

	/**
	 * Accepts either "[k1=v1;k2=v2]" or a JSON object and returns a JSON string with placeholders
	 * in the values expanded. Blank input returns null.
	 */
	private String convertAdditionalFields(String additionalFields) {
		String res = null;
		if (StringUtils.isNotBlank(additionalFields)) {
			JSONObject addFields = new JSONObject();
			if (additionalFields.startsWith("[") && additionalFields.endsWith("]")) {
				Map<String, String> addFieldsMap = createMapFromQueryString(additionalFields);
				for (Map.Entry<String, String> entry : addFieldsMap.entrySet()) {
					addFields.put(entry.getKey(), entry.getValue());
				}
				res = addFields.toString();
			} else {
				addFields = new JSONObject(additionalFields);
			}
			// replace variables if given
			Iterator<String> fields = addFields.keys();
			while (fields.hasNext()) {
				String field = fields.next();
				String value = addFields.get(field).toString();
				addFields.put(field, VariablesHelper.replaceVariablesFromProperties(value, null, null, null, false));
			}
			res = addFields.toString();
		}
		return res;
	}

	private Map<String, String> createMapFromQueryString(String queryString) {
		Map<String, String> vMap = new HashMap<String, String>();
		if (queryString.startsWith("[") && queryString.endsWith("]")) {
			String queryParam = queryString.substring(1, queryString.length() - 1);
			String[] keyValPairs = queryParam.split(";");
			for (String pair : keyValPairs) {
				// The key is the text before the first "=" and the value is everything after it,
				// so "a=b=c" gives "a" -> "b=c". A pair without "=" uses the whole pair as both
				// key and value.
				String key = pair.split("=")[0];
				String val = pair.substring(pair.indexOf("=") + 1);
				vMap.put(key, val);
			}
		} else {
			throw new GenericException(HttpRestManager.class.getSimpleName() + ": ERROR parsing the given customVariables parameters. Please provide the parameter in the following format: customVariables=[key1=val1;key2=val2]");
		}
		return vMap;
	}

	/**
	 * getAuthToken for Session-Token
	 * 
	 * @param url
	 * @param tokenName
	 * @return
	 * @throws UnirestException
	 */
	private JSONObject getAuthToken(String url, String tokenName) throws UnirestException {
		String tokenValue = null;
		String cookieValue = null;
		List<String> tokenHeaders = new ArrayList<String>();
		List<String> cookieHeaders = new ArrayList<String>();
		JSONObject jsonData = new JSONObject();

		// This changes Unirest's global configuration. The cookies are read from "set-cookie" and
		// passed on by hand. Once Unirest's client is built its configuration can't change, so the
		// setting is made only before that: from the second run on it would throw.
		if (!Unirest.config().isRunning()) Unirest.config().enableCookieManagement(false);
		HttpResponse<String> response;
		Headers headers;

		// The token is requested by sending the value "Fetch" in the token header.
		response = Unirest.get(url).basicAuth(user, pass).header(tokenName, "Fetch").asString();

		headers = response.getHeaders();
		cookieHeaders = headers.get("set-cookie");
		tokenHeaders = headers.get(tokenName);

		// get the Token
		for (String val : tokenHeaders) {
			// The last value other than "Fetch" or "Required" wins. If there is none, the token
			// stays null.
			if (!val.equalsIgnoreCase("Fetch") && !val.equalsIgnoreCase("Required")) {
				tokenValue = val;
			}
		}

		// get the SessionCookie
		for (String cookie : cookieHeaders) {
			if (cookieValue == null) {
				cookieValue = cookie + "; ";
			} else {
				cookieValue += cookie + "; ";
			}

		}

		// trim the last space
		if (cookieValue != null) {
			cookieValue = cookieValue.trim();
		}

		jsonData.put("cookie", cookieValue);
		jsonData.put(tokenName, tokenValue);

		return jsonData;
	}

	/**
	 * extend the mime type map with the common Document file types
	 * 
	 */
	private void extendMimeTypeMap() {
		// Each entry has the form "type extension" and is added on top of the map's default
		// entries.
		mimeMap.addMimeTypes("application/msword doc");
		mimeMap.addMimeTypes("application/msword dot");
		mimeMap.addMimeTypes("application/vnd.openxmlformats-officedocument.wordprocessingml.document docx");
		mimeMap.addMimeTypes("application/vnd.openxmlformats-officedocument.wordprocessingml.template dotx");
		mimeMap.addMimeTypes("application/vnd.ms-word.document.macroEnabled.12 docm");
		mimeMap.addMimeTypes("application/vnd.ms-word.template.macroEnabled.12 dotm");
		mimeMap.addMimeTypes("application/vnd.ms-excel xls");
		mimeMap.addMimeTypes("application/vnd.ms-excel xlt");
		mimeMap.addMimeTypes("application/vnd.ms-excel xla");
		mimeMap.addMimeTypes("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet xlsx");
		mimeMap.addMimeTypes("application/vnd.openxmlformats-officedocument.spreadsheetml.template xltx");
		mimeMap.addMimeTypes("application/vnd.ms-excel.sheet.macroEnabled.12 xlsm");
		mimeMap.addMimeTypes("application/vnd.ms-excel.template.macroEnabled.12 xltm");
		mimeMap.addMimeTypes("application/vnd.ms-excel.addin.macroEnabled.12 xlam");
		mimeMap.addMimeTypes("application/vnd.ms-excel.sheet.binary.macroEnabled.12 xlsb");
		mimeMap.addMimeTypes("application/vnd.ms-powerpoint ppt");
		mimeMap.addMimeTypes("application/vnd.ms-powerpoint pot");
		mimeMap.addMimeTypes("application/vnd.ms-powerpoint pps");
		mimeMap.addMimeTypes("application/vnd.ms-powerpoint ppa");
		mimeMap.addMimeTypes("application/vnd.openxmlformats-officedocument.presentationml.presentation pptx");
		mimeMap.addMimeTypes("application/vnd.openxmlformats-officedocument.presentationml.template potx");
		mimeMap.addMimeTypes("application/vnd.openxmlformats-officedocument.presentationml.slideshow ppsx");
		mimeMap.addMimeTypes("application/vnd.ms-powerpoint.addin.macroEnabled.12 ppam");
		mimeMap.addMimeTypes("application/vnd.ms-powerpoint.presentation.macroEnabled.12 pptm");
		mimeMap.addMimeTypes("application/vnd.ms-powerpoint.template.macroEnabled.12 potm");
		mimeMap.addMimeTypes("application/vnd.ms-powerpoint.slideshow.macroEnabled.12 ppsm");
		mimeMap.addMimeTypes("application/vnd.ms-access mdb");
		mimeMap.addMimeTypes("application/pdf pdf");
		mimeMap.addMimeTypes("text/richtext rtx");
		mimeMap.addMimeTypes("text/plain csv");
		mimeMap.addMimeTypes("application/x-vnd.oasis.opendocument.spreadsheet ods");
		mimeMap.addMimeTypes("image/png png");
		mimeMap.addMimeTypes("application/zip zip");
		mimeMap.addMimeTypes("application/x-tar tar");
	}
}
