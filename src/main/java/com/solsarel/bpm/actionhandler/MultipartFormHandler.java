/*
 * Sends a multipart HTTP request from a jBPM action and writes the outcome into process variables.
 * MultipartFormHandler.execute copies its configured fields into a string map. ModRestHandler
 * merges that map over its own defaults, substitutes process variables into it, and builds a
 * request whose parts come from the multipartJson array: text parts with substituted text, and doc
 * parts carrying the process instance's stored documents or a local file. A request interceptor
 * adds the configured headers and Basic, header-token or OAuth bearer authentication, while the
 * response handler stores the body, JSON-path extracts and a success marker in the process
 * context, or throws for other statuses. HTTP error responses can get one credential refresh and
 * repeat inside ModRestHandler.execute; other non-IO failures are repeated by the outer execute,
 * and unless faultTolerance is 0 a final failure writes error into the status variable.
 */
package com.solsarel.bpm.actionhandler;

import com.solsarel.DefaultConfiguration;
import com.solsarel.bpm.exceptions.GenericException;
import com.solsarel.dms.SharepointHelper;
import com.solsarel.dms.beans.DocumentManager;
import com.solsarel.dms.entities.Document;
import com.solsarel.identity.beans.IdentityManager;
import com.solsarel.util.JNDIHelper;
import com.solsarel.util.VariablesHelper;
import com.solsarel.util.oAuthHelper;
import com.jayway.jsonpath.JsonPath;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.naming.NamingException;

import kong.unirest.core.UnirestException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpOptions;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.jbpm.context.exe.ContextInstance;
import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.graph.exe.ProcessInstance;
import org.jbpm.graph.exe.Token;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

/**
 * Each execute call copies the current field values into a fresh parameter map and builds a new
 * ModRestHandler. onErrorRepetition is the only field the shown code changes besides the setters,
 * and it only grows, so its retry budget is shared by every later execute call on the same
 * instance.
 */
public class MultipartFormHandler implements ActionHandler {
	
	private static final long serialVersionUID = 312659825376624585L;
	private static final Log logger = LogFactory.getLog(MultipartFormHandler.class);
	
	private String hostName;
	private String method = "POST";
	private String getParameter;
	private String responseVariable;
	private String user;
	private String pass;
	private String authMethod;
	private String oAuthGrantTypeAccess;
	private String oAuthGrantTypeRefresh;
	private String oAuthClientId;
	private String oAuthClientSecret;
	private String oAuthTokenUrl;
	private Boolean oAuthTokenBasicAuth = false;
	/**
	 * Alternative spellings for the client id, secret and token URL. execute falls back to each
	 * one only when the matching camelCase field is null, so when both are set the camelCase value
	 * is sent as oAuthClientId, oAuthClientSecret or oAuthTokenUrl.
	 */
	private String oauth_client_id;
	private String oauth_client_secret;
	private String oauth_token_url;
	/**
	 * Both additionalFields and additionalHeaders accept either the bracket form
	 * [key1=val1;key2=val2] or a JSON object text, and ModRestHandler.convertAdditionalFields
	 * turns either into JSON. The headers are added to every request, while the fields reach
	 * oAuthHelper only through the token refresh after a failed response.
	 */
	private String additionalFields;
	private String additionalHeaders;
	/**
	 * A JSON array of objects, each with a path and a resultVariable. When it is non-blank, each
	 * path is read from a successful response body and stored, and responseVariable is then not
	 * written.
	 */
	private String searchByJsonPath;
	/**
	 * A JSON array of part descriptions, each with type text or doc and a name. Process variables
	 * in the whole text are replaced before it is parsed, and the request body is the multipart
	 * entity built from these parts.
	 */
	private String multipartJson;
	/**
	 * Sent only when set, so otherwise the ModRestHandler default applies; the value false turns
	 * the newline replacement off in createDataFromBody.
	 */
	private String newLineReplacement;
	/**
	 * These Boolean flags go through Boolean.toString, which unboxes them, so they must stay
	 * non-null. ModRestHandler reads them back with Boolean.parseBoolean.
	 */
	private Boolean urlEncoding = true;
	/**
	 * Read once per instance from the log-response property; Boolean.valueOf gives false for null
	 * and for any value other than true in any case.
	 */
	private Boolean logResponse = Boolean.valueOf(DefaultConfiguration.getPropertyValue("log-response"));
	private Boolean logRequest = true;
	
	private int faultTolerance = 1; // 1 is with exception handling, 0 is no exception handling
	/**
	 * Counts repeats started by executeOnError. A failure is repeated while the counter is 0 or 1,
	 * so a call that keeps failing with a non-IO exception runs three times in all before the
	 * error is recorded: 0 becomes 1, 1 becomes 2, and then 2 fails the test.
	 */
	private int onErrorRepetition = 0;
	private Boolean isRestCallButton = false;
	
    /**
     * Raises the counter before re-entering execute, so the test in execute's catch block sees the
     * new value; each failed repeat nests one level deeper on the stack.
     */
    public void executeOnError(ExecutionContext executionContext) throws Exception {
    	onErrorRepetition++;
        execute(executionContext);
    }
	
	@Override
	public void execute(ExecutionContext executionContext) throws Exception {
		// Status variable name: for example, an action named upload gives SYS.upload_status, and
		// without an action the fixed name is used. With a token, ModRestHandler clears it first
		// and sets success after a 2xx response, and the catch below sets error.
		String resultErrorVariable; 	
    	if (executionContext.getAction() != null) {
    		resultErrorVariable = "SYS." + executionContext.getAction().getName() + "_status";
    	} else {
    		resultErrorVariable = "SYS.HttpRestHandler_status";
    	}	
		
		// Keys must match those ModRestHandler.execute reads, and every entry put here overrides
		// the default of the same key. Keys not put here, such as contentType, addNote or
		// httpBody, keep the ModRestHandler default or read as null.
		Map<String, String> parameterMap = new HashMap<>();
		parameterMap.put("hostName", 				hostName);
		parameterMap.put("method", 					method);
		parameterMap.put("getParameter", 			getParameter);
		parameterMap.put("additionalFields", 		additionalFields);
		parameterMap.put("additionalHeaders", 		additionalHeaders);
		parameterMap.put("responseVariable", 		responseVariable);
		parameterMap.put("user", 					user);
		parameterMap.put("pass", 					pass);
		parameterMap.put("searchByJsonPath", 		searchByJsonPath);
		// A null value still replaces the default in overwriteDefaultParameterMap. Keys that have
		// defaults (authMethod, grant types, newLineReplacement) are therefore only added when set. hostName,
		// responseVariable and the others are always added, so their defaults never apply here.
		if (this.authMethod != null) parameterMap.put("authMethod", 		this.authMethod);		
		if (this.oAuthGrantTypeAccess != null) parameterMap.put("oAuthGrantTypeAccess",	this.oAuthGrantTypeAccess);	
		if (this.oAuthGrantTypeRefresh != null) parameterMap.put("oAuthGrantTypeRefresh",	this.oAuthGrantTypeRefresh);	
		if (this.oAuthClientId != null) parameterMap.put("oAuthClientId",		this.oAuthClientId);	
		else if (this.oauth_client_id != null) parameterMap.put("oAuthClientId",		this.oauth_client_id);
		if (this.oAuthClientSecret != null) parameterMap.put("oAuthClientSecret",	this.oAuthClientSecret);	
		else if (this.oauth_client_secret != null) parameterMap.put("oAuthClientSecret",	this.oauth_client_secret);
		if (this.oAuthTokenUrl != null) parameterMap.put("oAuthTokenUrl",		this.oAuthTokenUrl);	
		else if (this.oauth_token_url != null) parameterMap.put("oAuthTokenUrl",		this.oauth_token_url);
		parameterMap.put("oAuthTokenBasicAuth",		Boolean.toString(this.oAuthTokenBasicAuth));
		parameterMap.put("urlEncoding", 			Boolean.toString(urlEncoding));
		if (this.newLineReplacement != null) parameterMap.put("newLineReplacement", 		this.newLineReplacement);
		parameterMap.put("logResponse", 			Boolean.toString(logResponse));
		parameterMap.put("logRequest", 				Boolean.toString(logRequest));
		parameterMap.put("resultErrorVariable",		resultErrorVariable);	
		parameterMap.put("isRestCallButton",		Boolean.toString(isRestCallButton));	
		// Always put, even when null; ModRestHandler parses it as a JSON array before opening any
		// connection.
		parameterMap.put("multipartJson",			multipartJson);
		
		// Built once per execution; its constructor looks up the document and identity managers
		// through JNDI for the doc parts.
		ModRestHandler modRestHandler = new ModRestHandler(executionContext);
		
		logger.debug("Making HttpRestRequest via Actionhandler to " + hostName);
		try {
			// Only RuntimeExceptions arrive here wrapped in a plain Exception. Checked exceptions,
			// including the IOException subclasses used for HTTP status errors, arrive as thrown.
			modRestHandler.handleRequest(executionContext.getToken(), parameterMap);
		} catch (Exception e) {
			// With faultTolerance 0 any failure ends the action with a GenericException carrying
			// the message, and neither the repeat nor the status variable applies.
			if (faultTolerance == 0) { throw new GenericException(MultipartFormHandler.class.getSimpleName() + ": ERROR " + e.getMessage()); }
			else if (!IOException.class.isAssignableFrom(e.getClass()) && (onErrorRepetition <= 1)) {
				logger.error(MultipartFormHandler.class.getSimpleName() + ": Calling again");
				executeOnError(executionContext);
			}  else {
				if (StringUtils.isNotBlank(responseVariable)) {
					// Keeps only the first two lines of the stack trace text, which with
					// ExceptionUtils.getStackFrames are the exception line with its message and
					// the top frame.
					String error = ExceptionUtils.getStackFrames(e)[0] + "\n" + ExceptionUtils.getStackFrames(e)[1];
					executionContext.getContextInstance().setVariable(responseVariable, error);
				}
				// Written after the response variable, so a process that checks the status finds
				// the stack trace text already stored.
				executionContext.getContextInstance().setVariable(resultErrorVariable, "error");				
			}
		}
	}
	
	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public String getResponseVariable() {
		return responseVariable;
	}

	public void setResponseVariable(String responseVariable) {
		this.responseVariable = responseVariable;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPass() {
		return pass;
	}

	public void setPass(String pass) {
		this.pass = pass;
	}
	
	public String getAuthMethod() {
		return authMethod;
	}
	public void setAuthMethod(String authMethod) {
		this.authMethod = authMethod;
	}	
	public String getoAuthGrantTypeAccess() {
		return oAuthGrantTypeAccess;
	}
	public void setoAuthGrantTypeAccess(String oAuthGrantTypeAccess) {
		this.oAuthGrantTypeAccess = oAuthGrantTypeAccess;
	}
	public String getoAuthGrantTypeRefresh() {
		return oAuthGrantTypeRefresh;
	}
	public void setoAuthGrantTypeRefresh(String oAuthGrantTypeRefresh) {
		this.oAuthGrantTypeRefresh = oAuthGrantTypeRefresh;
	}
	public String getoAuthClientId() {
		return oAuthClientId;
	}
	public void setoAuthClientId(String oAuthClientId) {
		this.oAuthClientId = oAuthClientId;
	}
	public String getoAuthClientSecret() {
		return oAuthClientSecret;
	}
	public void setoAuthClientSecret(String oAuthClientSecret) {
		this.oAuthClientSecret = oAuthClientSecret;
	}
	public String getoAuthTokenUrl() {
		return oAuthTokenUrl;
	}
	public void setoAuthTokenUrl(String oAuthTokenUrl) {
		this.oAuthTokenUrl = oAuthTokenUrl;
	}
	
	public Boolean getoAuthTokenBasicAuth() {
		return oAuthTokenBasicAuth;
	}
	public void setoAuthTokenBasicAuth(Boolean oAuthTokenBasicAuth) {
		this.oAuthTokenBasicAuth = oAuthTokenBasicAuth;
	}
	
	public Boolean getRestCallButton() {
		return isRestCallButton;
	}

	public void setRestCallButton(Boolean restCallButton) {
		this.isRestCallButton = restCallButton;
	}

	/**
	 * Performs the call for one execution. execute keeps the current token, variable map, newline
	 * replacement and JSON flag in fields so that the TextPart and DokPart inner classes, built
	 * while the entity is assembled, can read them through ModRestHandler.this.
	 */
	private class ModRestHandler {
		private final static Log logger = LogFactory.getLog(ModRestHandler.class);

		/**
		 * getSimpleName gives ModRestHandler, so the default variable names become
		 * SYS.ModRestHandler_response, SYS.ModRestHandler_xml_response and
		 * SYS.ModRestHandler_status.
		 */
		private final static String RESPONSE_VARIABLE_PREFIX = "SYS." + ModRestHandler.class.getSimpleName();
		private final static String CUSTOM_VARIABLE_PARAM = "customVariables";
		
		public final static String AUTH_METHOD_OAUTH = "oauth";
		public final static String AUTH_METHOD_BASIC = "basic";
		public final static String TOKEN_NAME_HEADER = "authTokenName";
		public final static String TOKEN_URL_HEADER = "authTokenUrl";
		public final static String TOKEN_FETCH_VALUE = "Fetch";
		
		/**
		 * Fixed JSON used in place of the body when contentEncodingTest is true;
		 * createDataFromBody then drops the configured body text entirely.
		 */
		private final static String ENCODING_TESTSTRING = "{\"id\": 0,\"eMailAddress\": \"test@mail.example\",\"firstName\": \"äöü\",\"lastName\": \"ÄÖÜ ß\",\"loginName\": \"test12345678\"}";
		private final static String MULTIPART_NAME = "name";
		private final static String MULTIPART_DOK = "doc";
		private final static String MULTIPART_TEXT = "text";
		private final static String MULTIPART_TYPE = "type";
		private final static String MULTIPART_CONTENT_TYPE = "contentType";
		
		/**
		 * Keys of the JSON object the response handler builds when voidResponse is false: result,
		 * status, response and response-xml.
		 */
		private final static String resultField = "result";
		private final static String statusField = "status";
		private final static String responseField = "response";
		private final static String responseXMLField = "response-xml";
		
		/**
		 * Applied unless the outer handler supplies its own grant types. The access grant goes to
		 * the interceptor's token request, and both grants go to the refresh after a failed
		 * response.
		 */
		private final static String oAuthGrantTypeAccessDefault = "password";
		private final static String oAuthGrantTypeRefreshDefault = "refresh_token";

		/**
		 * Inside ModRestHandler these static defaults hide the outer handler's fields of the same
		 * names, so a bare hostName or method here means the default. execute reads the effective
		 * values from the merged map into locals.
		 */
		private final static String hostName = "http://localhost:8080/loom-portal/dummy/";
		private final static String method = "POST";
		private final static String authMethod = AUTH_METHOD_BASIC;
		private final static String xmlResponse = RESPONSE_VARIABLE_PREFIX + "_xml_response";
		private final static String responseVariable = RESPONSE_VARIABLE_PREFIX + "_response";
		private static String resultErrorVariable = RESPONSE_VARIABLE_PREFIX + ("_" + statusField);
		private final static String contentType = ContentType.APPLICATION_JSON.getMimeType();
		/**
		 * A backslash followed by a newline. Used as a replaceAll replacement, the backslash
		 * escapes the next character, so each newline in the body is written back as a single
		 * newline character.
		 */
		private final static String newLineReplacement_DEFAULT = "\\\n";
		private final static String urlEncoding = Boolean.toString(true);
		private final static String contentEncodingTest = Boolean.toString(false);
		private final static String convertBodyToJson_DEFAULT = Boolean.toString(false);
		private final static String addNote = Boolean.toString(false);
		private final static String addAllDocuments = Boolean.toString(false);
		private final static String addLocalDocument = null;
		private final static String logResponse = DefaultConfiguration.getPropertyValue("log-response"); // Gibt an, ob die Antwortkörper von REST-Anfragen protokolliert werden sollen
		private final static String logRequest = Boolean.toString(true);  // Gibt an, ob die Request-Kopfzeilen protokolliert werden sollen		
		
		/**
		 * Set by the JNDI lookups in the constructor and left null if they fail; only DokPart uses
		 * them, for the document list, the content and the Sharepoint check.
		 */
		private DocumentManager documentManager;
		private IdentityManager identityManager;
		/**
		 * Per-call state written by execute before the entity is built; a repeated execute
		 * overwrites it.
		 */
		Map<String, String> variableMap;
		Token token;
		String newLineReplacement;
		Boolean convertBodyToJson;
		
		/**
		 * A NamingException is only printed, so construction never fails when a manager cannot be
		 * looked up.
		 */
		public ModRestHandler(ExecutionContext executionContext) {
			try {
				documentManager = (DocumentManager) JNDIHelper.getJNDIObject(DocumentManager.class, JNDIHelper.getJNDIContext(executionContext));	
				identityManager = (IdentityManager) JNDIHelper.getJNDIObject(IdentityManager.class, JNDIHelper.getJNDIContext(executionContext));	
			} catch (NamingException e) {		
				e.printStackTrace();
			}
		}
		
		/**
		 * Entry point for the outer handler. It merges the supplied map over the defaults, then
		 * runs execute with repetition count 0 and voidResponse true, so the response reaches the
		 * process only through variables. Wrapping RuntimeExceptions in Exception lets the outer
		 * handler tell them apart from IOExceptions.
		 */
		public void handleRequest(Token token, Map<String, String> parameterMap) throws Exception {
			try {
				Map<String, String> allParameters = overwriteDefaultParameterMap(parameterMap);
				execute(token, allParameters, 0, true);
			} catch (RuntimeException e) {
				throw new Exception(e);
			}
		}

		/**
		 * Runs one request and returns the handler's text or the Base64 body. repetitionCount
		 * limits the credential refresh to one repeat: the recursive call passes 1, and its own
		 * HTTP failure is then rethrown.
		 */
		private String execute(Token token, Map<String, String> pMap, int repetitionCount, boolean voidResponse) throws Exception {
			// Stored before the parts are built because TextPart and DokPart read the token
			// through this field, not through the argument.
			this.token = token;
			String res = null;
					
			// Runs before interpolation, so the response and status variables it clears are named
			// by the raw map values. Calls without a token take their variables from the
			// customVariables parameter instead.
			variableMap = createVariableMap(token, pMap);
			// Returns the same map, changed in place, so the values read below are already
			// interpolated, and a repeated execute works on this interpolated map.
			pMap = interpolateFieldsFromVariableMap(pMap, variableMap, token);
			
			// httpBody is neither among the keys MultipartFormHandler supplies nor in the
			// defaults, so it is null here. The same holds for client_assertion,
			// client_assertion_type, oAuthScope, audience and the Sharepoint, debug-logging and
			// noErrorLogging flags, which read as null or false.
			String httpBody = pMap.get("httpBody");
			
			String method = pMap.get("method");		
						
			String responseVariable = pMap.get("responseVariable");
			String oAuthTokenUrl = pMap.get("oAuthTokenUrl");
			String oAuthGrantTypeAccess = pMap.get("oAuthGrantTypeAccess");
			String oAuthGrantTypeRefresh = pMap.get("oAuthGrantTypeRefresh");
			boolean oAuthTokenBasicAuth = Boolean.parseBoolean(pMap.get("oAuthTokenBasicAuth"));
			String oAuthClientId = pMap.get("oAuthClientId");
			String oAuthClientSecret = pMap.get("oAuthClientSecret");
			String clientAssertion = pMap.get("client_assertion");
			String clientAssertionType = pMap.get("client_assertion_type");
			String scope = pMap.get("oAuthScope");
			String user = pMap.get("user");
			String pass = pMap.get("pass");
			String hostName = pMap.get("hostName");
			String getParameter = pMap.get("getParameter");
			
			// Boolean.parseBoolean returns true only for true in any case, so a missing or
			// misspelt flag counts as false.
			boolean urlEncoding = Boolean.parseBoolean(pMap.get("urlEncoding"));
			convertBodyToJson = Boolean.parseBoolean(pMap.get("convertBodyToJson"));
			boolean contentEncodingTest = Boolean.parseBoolean(pMap.get("contentEncodingTest"));
			newLineReplacement = pMap.get("newLineReplacement");			
			String contentType = pMap.get("contentType");
			boolean logResponse = Boolean.parseBoolean(pMap.get("logResponse"));
			boolean logRequest = Boolean.parseBoolean(pMap.get("logRequest"));
			boolean addNote = Boolean.parseBoolean(pMap.get("addNote"));
			String xmlResponse = pMap.get("xmlResponse");
			String resultErrorVariable = pMap.get("resultErrorVariable");
			String authMethod = pMap.get("authMethod");	
			// Both are normalised to JSON object text or null, which the interceptor, the response
			// handler, HeadLogger and the refresh branch each parse again.
			String additionalFields = convertAdditionalFields(pMap.get("additionalFields"));	
			String additionalHeaders = convertAdditionalFields(pMap.get("additionalHeaders"));
			String searchByJsonPath = pMap.get("searchByJsonPath");
			Boolean documentUploadToSharepoint = Boolean.parseBoolean(pMap.get("documentUploadToSharepoint"));
			Boolean logResponseAsDebug = Boolean.parseBoolean(pMap.get("logResponseAsDebug"));
			Boolean documentDownloadFromSharepoint = Boolean.parseBoolean(pMap.get("documentDownloadFromSharepoint"));
			Boolean noErrorLogging = Boolean.parseBoolean(pMap.get("noErrorLogging"));
			Boolean isRestCallButton = Boolean.parseBoolean(pMap.get("isRestCallButton"));
			String audience = pMap.get("audience");
			
			// Parsed before any client is built, so malformed multipartJson throws a
			// JSONException, a RuntimeException, which handleRequest wraps and the outer handler
			// repeats.
			JSONArray multipartArray = new JSONArray(pMap.get("multipartJson"));
			
			if (!documentUploadToSharepoint) {
				httpBody = loadRequestBody(httpBody, "", contentType);
			}

			// A new client per call, closed in the finally block. The interceptor and handler
			// capture this call's settings, so a repeat builds both again.
			HttpClientBuilder httpClientBuilder = HttpClientBuilder.create();
			httpClientBuilder.addInterceptorLast(createRequestInterceptor(oAuthTokenUrl, oAuthGrantTypeAccess, oAuthTokenBasicAuth, oAuthClientId, oAuthClientSecret, user, pass, hostName, additionalHeaders, additionalFields, logRequest, authMethod, logResponseAsDebug));

			CloseableHttpClient client = httpClientBuilder.build();
			ResponseHandler<String> handler = createResponseHandler(token, responseVariable, searchByJsonPath, oAuthTokenUrl, oAuthClientId, oAuthClientSecret, user, pass, hostName, additionalHeaders, additionalFields, method, logResponse, addNote, xmlResponse, resultErrorVariable, authMethod, voidResponse, logResponseAsDebug);

			String finalUrl = getFinalUrl(hostName, getParameter, urlEncoding);
			// Gives null for a method name outside the seven that getRequestMethod knows.
			HttpRequestBase httpMethod = getRequestMethod(finalUrl, method);

			if (logResponseAsDebug) {
				logger.debug("http " + method + " call to: " + finalUrl);
			} else {
				logger.info("http " + method + " call to: " + finalUrl);
			}
						
			// data serves only the error log below, since the entity comes from the multipart
			// array. With httpBody unset by the outer handler it stays null, and no request text
			// is logged.
			String data = httpBody;
			if (!documentUploadToSharepoint && !isRestCallButton) {
				data = createDataFromBody(variableMap, token, httpBody, convertBodyToJson, contentEncodingTest, newLineReplacement);				
			} 
			
			try {
				// Always returns an entity, possibly with no parts; building it loads the selected
				// documents even when the method cannot carry a body.
				HttpEntity httpEntity = createHttpEntity(httpMethod, method, this.token, multipartArray);

					if (httpEntity != null) {
						// POST, PUT and PATCH can carry the entity. For GET, DELETE, HEAD and
						// OPTIONS the multipart body is dropped with only an info log.
						if (HttpEntityEnclosingRequestBase.class.isAssignableFrom(httpMethod.getClass())) {
							((HttpEntityEnclosingRequestBase) httpMethod).setEntity(httpEntity);
						} else {
							logger.info("httpBody cannot be used with http Method: " + method);
						}
					}

					// None of the outer handler's keys set documentDownloadFromSharepoint, so
					// calls from MultipartFormHandler take the handler path. The other path
					// returns the raw body Base64-encoded without checking the status or writing
					// variables.
					if (!documentDownloadFromSharepoint) {
						res = client.execute(httpMethod, handler);
					} else {
						HttpResponse response = client.execute(httpMethod);
						res = Base64.getEncoder().encodeToString(EntityUtils.toByteArray(response.getEntity()));
					}	
			} catch (HttpResponseException httpResponseException) {
				// Every HttpResponseException from the response handler lands here, including 404
				// and 5xx, not only 401/403. With repetitionCount 0 and OAuth, or Basic with token
				// headers, credentials are refreshed and the request is made once more; the
				// recursive call passes 1, so a second failure is rethrown, as is every other one.
				if (repetitionCount == 0 && StringUtils.isNotBlank(authMethod)) {
						logger.info("repeating request with auth refresh due to: " + httpResponseException.getMessage());

						// Compared ignoring case, as in the interceptor and the response handler. A
						// failure that is not retried is rethrown.
						if (authMethod.equalsIgnoreCase(AUTH_METHOD_OAUTH)) {
							// Refreshes through oAuthHelper with both grant types and the extra
							// fields, then repeats; the new client's interceptor asks oAuthHelper
							// for the bearer token again.
							oAuthHelper.refreshOAuthAccessToken(oAuthTokenUrl, oAuthGrantTypeAccess, oAuthGrantTypeRefresh, oAuthTokenBasicAuth, oAuthClientId, oAuthClientSecret, clientAssertion, clientAssertionType, scope, user, pass, additionalFields, audience);
							repetitionCount = repetitionCount + 1;
							res = execute(token, pMap, repetitionCount, voidResponse);
						} else if (authMethod.equalsIgnoreCase(AUTH_METHOD_BASIC)){
							// Parsed from the normalised header JSON, which still holds
							// authTokenName and authTokenUrl because the interceptor removes them
							// only from its own parsed copy.
							JSONObject additionalHeaderJson = additionalHeaders!=null
									? new JSONObject(additionalHeaders) 
									: null;
							if (additionalHeaderJson != null && additionalHeaderJson.has(TOKEN_NAME_HEADER) && additionalHeaderJson.has(TOKEN_URL_HEADER)) {
								// Calls oAuthHelper.removeBasicAuthTokenHash for this token name,
								// user, password and host before repeating, so the repeat's
								// interceptor asks oAuthHelper for the token and cookies again.
								oAuthHelper.removeBasicAuthTokenHash(
										additionalHeaderJson.getString(TOKEN_NAME_HEADER), user, pass, hostName);
								repetitionCount = repetitionCount + 1;								
								res = execute(token, pMap, repetitionCount, voidResponse);
							} else {
								throw httpResponseException;
							}
						} else {
							throw httpResponseException;
						}
				} else {
					httpResponseException.printStackTrace();
					throw httpResponseException;
				}			
			} catch (Exception e) {
				if (!noErrorLogging)  {
					e.printStackTrace();
					if (StringUtils.isNotBlank(data))
						logger.info("exception occured while performing this request: \n" + data);
					throw e;
				}
			} finally {
				// Runs after any repeat has returned, so each nested call closes its own client
				// and this one is closed last.
				if (client != null) {
					try {
						client.close();
					} catch (Exception e) {
						logger.warn("Failed to close HttpClient");
					}
				}
			}

			return res;
		}	
		
	
		/**
		 * Builds the interceptor that decorates each request of this call's client: configured
		 * headers first, then Basic with an optional header token or an OAuth bearer header, then
		 * the header log. authMethod is compared ignoring case, and any value other than basic or
		 * oauth adds no authentication.
		 */
		private HttpRequestInterceptor createRequestInterceptor(String oAuthTokenUrl, String oAuthGrantType,  boolean oAuthTokenBasicAuth, String oAuthClientId, String oAuthClientSecret, 
				final String user, final String pass, 
				final String hostName, final String additionalHeaders, String additionalFields, boolean logRequest, final String authMethod, boolean logResponseAsDebug) {
			return new HttpRequestInterceptor() {
				@Override
				public void process(HttpRequest request, HttpContext context) throws ClientProtocolException, IOException, AuthenticationException {
					
					String tokenNameHeader = null;
					String tokenUrlHeader = null;

					// Add additional headers from parameters in first place (so that custom Authorization Headers can be added)
					if (additionalHeaders != null) {
						// Parsed again for each request, so removing the token keys below never
						// changes the additionalHeaders string that the response handler and
						// HeadLogger see.
						JSONObject additionalHeadersJSON = new JSONObject(additionalHeaders);
						
						// authTokenName and authTokenUrl are control entries, not headers, and are
						// taken out before the rest are added. For example,
						// {"authTokenName":"X-Token","authTokenUrl":"default","Accept":"text/plain"}
						// sends only Accept from this loop.
						if (additionalHeadersJSON.has(TOKEN_NAME_HEADER)) {
							tokenNameHeader = additionalHeadersJSON.getString(TOKEN_NAME_HEADER);
							additionalHeadersJSON.remove(TOKEN_NAME_HEADER);
						} else {
							logger.debug("No authorization token name set.");	
						}
						if (additionalHeadersJSON.has(TOKEN_URL_HEADER)) {
							tokenUrlHeader = additionalHeadersJSON.getString(TOKEN_URL_HEADER);
							additionalHeadersJSON.remove(TOKEN_URL_HEADER);
						} else {
							logger.debug("No authorization token URL set.");	
						}
						
						// Added with addHeader, so a configured Authorization header stays in
						// front of the one generated below instead of being replaced.
						additionalHeadersJSON.keySet().forEach(keyStr ->
							request.addHeader(keyStr, additionalHeadersJSON.getString(keyStr))
						);
					}
					
					// Basic authentication needs a non-blank user; with authMethod basic and a
					// blank user no authentication header is added.
					if (AUTH_METHOD_BASIC.equalsIgnoreCase(authMethod) && StringUtils.isNotBlank(user)) {
						String requestMethod = request.getRequestLine().getMethod();
						// Header token handling applies only when both control entries were given.
						if (tokenNameHeader!=null && tokenUrlHeader!=null) {
							try {
								// Non-GET requests carry the token and cookies returned by
								// oAuthHelper. A GET instead sends the token header with the value
								// Fetch, and the response handler passes the returned headers to
								// oAuthHelper.
								if (!StringUtils.equalsIgnoreCase(requestMethod, HttpGet.METHOD_NAME)) {
									// The value default, in any case, uses the request host name
									// without the query string as the token URL; any other value
									// is used as given.
									String tokenUrl = tokenUrlHeader.equalsIgnoreCase("default") ? hostName : tokenUrlHeader;
									kong.unirest.core.json.JSONObject tokenAuthHeaders = oAuthHelper.getBasicAuthTokenAndCookies(
											tokenNameHeader, tokenUrl, user, pass, hostName);
									// Only non-blank values become headers, so an empty token or
									// cookie entry is skipped.
									if (tokenAuthHeaders!=null) {
										for (String headerName : tokenAuthHeaders.keySet()) {
											String headerValue = tokenAuthHeaders.getString(headerName);
											if (StringUtils.isNotBlank(headerValue)) {
												request.addHeader(headerName, headerValue);
											}
										}
									}
								} else {
									request.addHeader(tokenNameHeader, TOKEN_FETCH_VALUE);
								}
							} catch (UnirestException e) {
								e.printStackTrace();
								// Rethrown as AuthenticationException, so a failed token request
								// stops this request before it is sent.
								throw new AuthenticationException(e.getMessage());
							}
						}
						// The Basic header is added even when header tokens were added, so such
						// servers receive both. The UTF-8 scheme encodes user and password as
						// UTF-8 before Base64.
						UsernamePasswordCredentials creds = new UsernamePasswordCredentials(user, pass);
						Header header = new BasicScheme(StandardCharsets.UTF_8).authenticate(creds, request, null);
						request.addHeader(header);
					} else if (AUTH_METHOD_OAUTH.equalsIgnoreCase(authMethod)) {
						// The bearer token held for this token URL and client, fetched with the
						// access grant on first use.
						request.addHeader("Authorization", "Bearer " + oAuthHelper.getOAuthAccessToken(
								oAuthTokenUrl, oAuthGrantType, oAuthTokenBasicAuth, oAuthClientId, oAuthClientSecret, user, pass));
					}
					// Logs the headers after those added here. Response headers are logged by the
					// response handler regardless of logRequest.
					if (logRequest) HeadLogger.log(request, logResponseAsDebug, additionalHeaders);
				}
			};
		}

		/**
		 * Builds the handler that turns a response into process variables and a return value, or
		 * into an exception the catch blocks in execute sort by type: an HttpResponseException may
		 * lead to a credential refresh, while a ClientProtocolException never does.
		 */
		private ResponseHandler<String> createResponseHandler(final Token token, final String responseVariable, final String searchByJsonPath, String oAuthTokenUrl, String oAuthClientId, String oAuthClientSecret, 
				final String user, final String pass, 
				final String hostName, final String additionalHeaders, String additionalFields, final String method, boolean logResponse, boolean addNote, final String xmlResponse, final String resultErrorVariable, final String authMethod, boolean voidResponse, boolean logResponseAsDebug) {
			
		    ResponseHandler<String> handler = new ResponseHandler<String>() {
				
				@Override
				public String handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
					// The body is read once, as UTF-8 whatever charset the response declares, and
					// reused for logging, the JSON paths and the variables; a response without an
					// entity gives an empty string.
					String responseStr = "";
					if (response.getEntity() != null)
						responseStr = IOUtils.toString(response.getEntity().getContent(), "UTF-8");
					HeadLogger.log(response, logResponseAsDebug, additionalHeaders);
					if (logResponse) 
						if (logResponseAsDebug)
							logger.debug("\n" + responseStr);
						else
							logger.info("\n" + responseStr);
	
					String originalResponse = null;
					String responseContentType = null;
					if (response.getEntity() != null && response.getEntity().getContentType() != null){
						// Keeps only the media type before any parameters: for example,
						// application/json; charset=utf-8 becomes application/json, so the
						// comparisons below ignore the charset.
						responseContentType = response.getEntity().getContentType().getValue().split(";")[0];
					}
					/*** With token authentication configured in the headers,
					 *   GET responses update the stored token and cookies.
					 */
					 
					boolean tokenAuthenticationUsed = false;
					
					// Any configured authTokenName marks token authentication, which later lets a
					// 401 or 403 under Basic raise HttpResponseException and so reach the refresh
					// in execute.
					if (additionalHeaders != null) {
						JSONObject additionalHeadersJson = new JSONObject(additionalHeaders);
						if (additionalHeadersJson.has(TOKEN_NAME_HEADER)) {
							tokenAuthenticationUsed = true;
							String authTokenName = additionalHeadersJson.getString(TOKEN_NAME_HEADER);
							// Uses the method the call was configured with. After a GET, which the
							// interceptor sent with Fetch, the response headers are handed to
							// oAuthHelper for the later non-GET calls.
							if (authTokenName != null && method.equalsIgnoreCase(HttpGet.METHOD_NAME)) {
								oAuthHelper.updateAuthTokenAndCookiesFromHeaders(
										authTokenName, response.getAllHeaders(), user, pass, hostName);
							}
						}						
					}
					// 200 to 207 count as success; other 2xx codes and all 3xx codes fall to the
					// error branches below.
					if (response.getStatusLine().getStatusCode() >= HttpStatus.SC_OK && response.getStatusLine().getStatusCode() <= HttpStatus.SC_MULTI_STATUS) {
						JSONObject requestResponse = new JSONObject();
						
						// handleRequest always passes voidResponse true. The returned JSON is
						// then just "{}" and originalResponse stays null, so the XML variable is
						// not written.
						if (voidResponse == false) {
							requestResponse.put(statusField, response.getStatusLine().getStatusCode());
							
							// A JSON body is embedded as an array or object, depending on its
							// first character; any other text goes in as a string, and
							// response-xml gets none.
							if (ContentType.APPLICATION_JSON.getMimeType().equalsIgnoreCase(responseContentType)) {
								originalResponse = "none";
								if (responseStr.startsWith("["))
									requestResponse.put(responseField, new JSONArray(responseStr));
								else if (responseStr.startsWith("{"))
									requestResponse.put(responseField, new JSONObject(responseStr));
								else
									requestResponse.put(responseField, responseStr);
								requestResponse.put(responseXMLField, originalResponse);
							} else if (ContentType.TEXT_XML.getMimeType().equalsIgnoreCase(responseContentType) 
									|| ContentType.APPLICATION_XML.getMimeType().equalsIgnoreCase(responseContentType)) {
								originalResponse = responseStr;
								
								// XML bodies are converted with org.json's XML.toJSONObject, and
								// the raw text is kept for the XML response variable.
								requestResponse.put(responseField, XML.toJSONObject(responseStr));
								
								requestResponse.put(responseXMLField, responseStr);
							} else {
								requestResponse.put(responseField, responseStr);
								requestResponse.put(responseXMLField, responseStr);
							}
							
							requestResponse.put(resultField, "success");
						}
						
						// Without a token nothing is written to the process, and only the returned
						// JSON text carries the result.
						if (token != null) {
							ProcessInstance pi = token.getProcessInstance();
							// For example, [{"path":"order.id","resultVariable":"orderId"}] reads
							// $.order.id from the body and stores its text form, so a number 42 is
							// stored as "42".
							if (StringUtils.isNotBlank(searchByJsonPath)) {
								JSONArray jsonPaths = new JSONArray(searchByJsonPath);
								for (int i=0; i<jsonPaths.length(); i++) {
									JSONObject object = jsonPaths.getJSONObject(i);
									String value = JsonPath.read(responseStr, "$." + object.getString("path")) + "";
									pi.getContextInstance().setVariable(object.getString("resultVariable"), value);
								}
							} else if (StringUtils.isNotBlank(responseVariable)) {
								pi.getContextInstance().setVariable(responseVariable, responseStr);
								if (StringUtils.isNotBlank(originalResponse))
									pi.getContextInstance().setVariable(xmlResponse, originalResponse);
							}
							// Written after the result variables on every success with a token;
							// the outer handler writes error into the same variable on a final
							// failure.
							pi.getContextInstance().setVariable(resultErrorVariable, "success");
						}
						return requestResponse.toString(4);
						
					} else if ((StringUtils.isNotBlank(authMethod) && authMethod.equalsIgnoreCase(AUTH_METHOD_OAUTH)) 
							&& (response.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED || response.getStatusLine().getStatusCode() == HttpStatus.SC_FORBIDDEN)) {
						throw new HttpResponseException(response.getStatusLine().getStatusCode(), response.getStatusLine().getReasonPhrase());
					}else if ((StringUtils.isNotBlank(authMethod) &&  authMethod.equalsIgnoreCase(AUTH_METHOD_BASIC)) 
							&& tokenAuthenticationUsed && (response.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED || response.getStatusLine().getStatusCode() == HttpStatus.SC_FORBIDDEN)) {
						throw new HttpResponseException(response.getStatusLine().getStatusCode(), response.getStatusLine().getReasonPhrase());
					} else if (response.getStatusLine().getStatusCode() >= HttpStatus.SC_NOT_FOUND) {
						throw new HttpResponseException(response.getStatusLine().getStatusCode(), response.getStatusLine().getReasonPhrase() + " - " + responseStr);
					} else {
						// Reached for 1xx, 208 to 399, and 400 to 403 when no branch above
						// applies. For example, a plain Basic 401 gives "Bad Status Code: 401"
						// with the body, and execute never refreshes this exception type.
						throw new ClientProtocolException("Bad Status Code:  " + response.getStatusLine().getStatusCode() + " - " + responseStr);
					}
				}
			};
			
			return handler;
		}

		/**
		 * Chooses the substitution source: with a token, the process instance's variables after
		 * the result variables are cleared; otherwise the customVariables parameter turned into
		 * ${key} entries. With neither, it returns null.
		 */
		private Map<String, String> createVariableMap(Token token, Map<String, String> parameterMap) {
		
			Map<String, String> variableMap = null;
			String customVariables = parameterMap.get(CUSTOM_VARIABLE_PARAM);
			
			if (token != null) {
				variableMap = createVariableMapPIScope(token, parameterMap);
			} else if (StringUtils.isNotBlank(customVariables)) {
				variableMap = createMapFromQueryString(customVariables);
				variableMap = extendMapToVariableMap(variableMap);
			}
			
			return variableMap;
		}
	
		/**
		 * Starts from a fresh default map on each call, so the supplied map is left unchanged;
		 * keys missing from the defaults, such as multipartJson, are simply added.
		 */
		private Map<String, String> overwriteDefaultParameterMap(Map<String, String> parameterMap) {
			Map<String, String> resultMap = getDefaultParameterMap();
			
            for(Map.Entry<String, String> entry : parameterMap.entrySet()) {
            	resultMap.put(entry.getKey(), entry.getValue());
            }
			
            return resultMap;
		}
		
		/**
		 * All values are strings, booleans included, because every parameter travels as text
		 * through interpolation and is parsed back in execute.
		 */
		private Map<String, String> getDefaultParameterMap() {
			Map<String, String> parameterMap = new HashMap<>();
			
			parameterMap.put("hostName", 			hostName);
			parameterMap.put("method", 				method);
			parameterMap.put("authMethod", 			authMethod);	
			parameterMap.put("xmlResponse",			xmlResponse);
			parameterMap.put("responseVariable", 	responseVariable);
			parameterMap.put("resultErrorVariable",	resultErrorVariable);
			parameterMap.put("contentType",			contentType);
			parameterMap.put("newLineReplacement", 	newLineReplacement_DEFAULT);
			parameterMap.put("urlEncoding",			urlEncoding);
			parameterMap.put("contentEncodingTest", contentEncodingTest);
			parameterMap.put("convertBodyToJson", 	convertBodyToJson_DEFAULT);
			parameterMap.put("addNote", 			addNote);
			parameterMap.put("addAllDocuments", 	addAllDocuments);
			parameterMap.put("addLocalDocument", 	addLocalDocument);
			parameterMap.put("logResponse", 		logResponse);
			parameterMap.put("logRequest", 			logRequest); 
			parameterMap.put("oAuthGrantTypeAccess", oAuthGrantTypeAccessDefault);
			parameterMap.put("oAuthGrantTypeRefresh", oAuthGrantTypeRefreshDefault);	
						
			return parameterMap;
		}

		/**
		 * Rewrites the values of the given map in place; putting a new value under an existing key
		 * is not a structural change to the HashMap, so the loop can put while iterating.
		 */
		private Map<String, String> interpolateFieldsFromVariableMap(Map<String, String> pMap, Map<String, String> vMap, Token token) {
			/** Interpolate all fields of the parameter map with values
			 *	from the variableMap and the process context.
			 * 
			 * Example: contentType: ${contentType}
			 * ${contentType} is replaced with the contentType value from the variableMap
			 */
			ContextInstance ctxtInstance = null;
			if (token != null) ctxtInstance = token.getProcessInstance().getContextInstance();
			
			for (Map.Entry<String, String> entry : pMap.entrySet()) {
				String key = entry.getKey();

				// With documentUploadToSharepoint true, the body text is left exactly as given,
				// without substitution.
				if (key.equalsIgnoreCase("httpBody") && Boolean.parseBoolean(pMap.get("documentUploadToSharepoint")))
					continue;

				String replaced = VariablesHelper.replaceVariablesFromProperties(entry.getValue(), ctxtInstance, vMap, true);
				pMap.put(key, replaced);
			}
			
			return pMap;
		}
		
		/**
		 * Returns the body as given; templatePath and contentType do not affect the result.
		 */
		public String loadRequestBody(String httpBody, String templatePath, String contentType) {
			return httpBody;
		}

		/**
		 * Returns the process variables for substitution and first resets the result variables to
		 * the empty string, so a value left from an earlier run is not taken for this run's
		 * result. The response variable is reset only when it is named; the XML and status
		 * variables are always reset.
		 */
		private Map<String, String> createVariableMapPIScope(Token token, Map<String, String> pMap) {
			String responseVariable = pMap.get("responseVariable");
			String xmlResponse = pMap.get("xmlResponse");
			String resultErrorVariable = pMap.get("resultErrorVariable");
			
			Map<String, String> variablesMap = VariablesHelper.fillVariablesMap(token);
			ContextInstance ctxtInstance = token.getProcessInstance().getContextInstance();
			
			if (StringUtils.isNotBlank(responseVariable))
				ctxtInstance.setVariable(responseVariable, "");
			
			ctxtInstance.setVariable(xmlResponse, "");
			ctxtInstance.setVariable(resultErrorVariable, "");
			
			return variablesMap;
		}

		/**
		 * Parses the bracket form: [a=1;b=x=y] gives a→1 and b→x=y, since the value is everything
		 * after the first equals sign. A pair without one maps to itself, so [flag] gives
		 * flag→flag, and [] gives an empty key with an empty value. Values cannot contain a
		 * semicolon, and text without both brackets throws GenericException.
		 */
		private Map<String, String> createMapFromQueryString(String queryString) {
			Map<String, String> vMap = new HashMap<>();
			
			if (queryString.startsWith("[") && queryString.endsWith("]")) {
				String queryParam = queryString.substring(1, queryString.length() - 1);
				String[] keyValPairs = queryParam.split(";");
				
				for (String pair : keyValPairs) {
					String key = pair.split("=")[0];
					String val = pair.substring(pair.indexOf("=") + 1);
					vMap.put(key, val);
				}
			} else {
				throw new GenericException(ModRestHandler.class.getSimpleName() + ": ERROR parsing the given customVariables parameters. Please provide the parameter in the following format: customVariables=[key1=val1;key2=val2]");
			}
			return vMap;
		}

		/**
		 * Wraps each key in ${ and }: for example, id→7 becomes ${id}→7, matching placeholders as
		 * they appear in the text.
		 */
		private Map<String, String> extendMapToVariableMap(Map<String, String> map) {
			Map<String, String> vMap = new HashMap<>();
			
			for (Map.Entry<String, String> entry : map.entrySet()) {
				String key =  "${" + entry.getKey() + "}";
				vMap.put(key, entry.getValue());
			}
			
			return vMap;
		}
		
		/**
		 * Returns JSON object text, or null for blank input. Both accepted forms end up as a
		 * JSONObject whose values pass through VariablesHelper without a context or a map.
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
				}else { 
					// Any text not in brackets must be a JSON object; anything else throws a
					// JSONException.
					addFields = new JSONObject(additionalFields);
				}
				
				// replace variables in additional values
				Iterator<String> fields = addFields.keys();
				// Only existing keys are put back, which does not change the key set, so the
				// iterator stays valid.
				while (fields.hasNext()) {
					String field = fields.next();
					// Each value, of any JSON type, is replaced by the string form it has after
					// substitution, so a number 5 comes back as the string "5".
					String value = addFields.get(field).toString();					
					addFields.put(field, VariablesHelper.replaceVariablesFromProperties(value, null, null, null, false));
				}
								
				res = addFields.toString();
			}
			
			
			return res;
		}
		
		/**
		 * Appends the query and, when urlEncoding is on, rebuilds the URL through the
		 * multi-argument URI constructor, which quotes characters illegal in each component and
		 * always quotes %; toASCIIString then escapes non-ASCII characters. For example, the query
		 * q=a b becomes q=a%20b, while an already encoded %20 becomes %2520, so values must be
		 * given unencoded.
		 */
		private String getFinalUrl(String hostName, String getParameter, boolean urlEncoding) {
			String finalUrl = hostName;
			
			if (StringUtils.isNotBlank(getParameter)) {
				finalUrl += "?" + getParameter;	
			} 
			
			if (urlEncoding) {
				try {
					URL url = new URL(finalUrl);		
					URI uri = new URI(url.getProtocol(), url.getUserInfo(),
				            url.getHost(), url.getPort(), url.getPath(),
				            url.getQuery(), url.getRef());
					finalUrl = uri.toASCIIString();
					// Square brackets are legal in a URI query and survive the constructor, so
					// they are replaced here: ids=[1,2] becomes ids=%5B1,2%5D.
					finalUrl = finalUrl.replace("[", "%5B").replace("]", "%5D");
				} catch (MalformedURLException | URISyntaxException e) {
					e.printStackTrace();
				}
			}
			
			return finalUrl;
		}

		/**
		 * Matches the method name ignoring case; a name outside these seven gives null.
		 */
		private HttpRequestBase getRequestMethod(String finalUrl, String method) {
			HttpRequestBase m = null;
			
			switch (method.toLowerCase()) {
				case "delete":
					m = new HttpDelete(finalUrl);
					break;
				case "get":
					m = new HttpGet(finalUrl);
					break;
				case "head":
					m = new HttpHead(finalUrl);
					break;
				case "options":
					m = new HttpOptions(finalUrl);
					break;
				case "patch":
					m = new HttpPatch(finalUrl);
					break;
				case "post":
					m = new HttpPost(finalUrl);
					break;
				case "put":
					m = new HttpPut(finalUrl);
					break;
				default:
					break;
			}
			
			return m;
		}
		

		/**
		 * Common base of the two part kinds; each subclass reads its settings from one
		 * multipartJson object when constructed and then adds itself to the builder.
		 */
		private abstract class ArrayPart {
			String name;

			public abstract void addPartToBuilder(MultipartEntityBuilder builder);

			public ArrayPart(String name) {
				this.name = name;
			}

			// Factory method to initialize subclasses
			public static ArrayPart getArrayPart(JSONObject object, ModRestHandler handler) {
				String type = object.getString(MULTIPART_TYPE);
				switch (type) {
				case MULTIPART_TEXT:
					return handler.new TextPart(object);
				case MULTIPART_DOK:
					return handler.new DokPart(object);

				default:
					throw new IllegalArgumentException(
							"Unexpected value for type of Multipart: " + type + " ,allowed values are " + MULTIPART_TEXT
									+ " or " + MULTIPART_DOK);
				}
			}
		}
		/**
		 * A text part whose name, contentType and text keys are all required.
		 */
		private class TextPart extends ArrayPart {
			String text;
			ContentType contentType;

			public TextPart(JSONObject object) {
				super(object.getString(MULTIPART_NAME));
				contentType = ContentType.create(object.getString(MULTIPART_CONTENT_TYPE));
				// The text gets the same substitution, JSON conversion and newline handling as a
				// request body, using the map, token and settings that execute stored for this
				// call; the encoding test is always off for parts.
				text = createDataFromBody(ModRestHandler.this.variableMap, ModRestHandler.this.token, object.getString(MULTIPART_TEXT),
						ModRestHandler.this.convertBodyToJson, false, ModRestHandler.this.newLineReplacement);
			}

			@Override
			public void addPartToBuilder(MultipartEntityBuilder builder) {
				builder.addTextBody(name, text, contentType);
			}

		}

		/**
		 * A group of parts carrying documents of the current process instance, picked by addAll,
		 * docNames, docIds, docName or docId, or carrying a local file when none of these is
		 * given.
		 */
		private class DokPart extends ArrayPart {

			Boolean addAll;
			Set<String> docNames;
			Set<Long> docIds;
			String docName;
			Long docId;
			String addLocalDocument;
			ContentType contentType;

			public DokPart(JSONObject object) {
				super(object.getString(MULTIPART_NAME));

				try {
					// contentType is optional; when the key is missing, each document's type is
					// worked out from its own name instead.
					contentType = ContentType.create(object.getString(MULTIPART_CONTENT_TYPE));
				} catch (JSONException e) {
					contentType = null;
				}
				
				addAll = object.optBoolean("addAll", false);
				JSONArray docs = object.optJSONArray("docNames");
				if (docs != null) {
					docNames = new HashSet<>();
					for (int i = 0; i < docs.length(); i++) {
						docNames.add(docs.getString(i));
					}
				} else {
					docNames = null;
				}
				JSONArray docIdsJson = object.optJSONArray("docIds");
				if (docIdsJson != null) {
					docIds = new HashSet<>();
					for (int i = 0; i < docIdsJson.length(); i++) {
						docIds.add(docIdsJson.getLong(i));
					}
				} else {
					docIds = null;
				}
				docName = object.optString("docName", null);
				// -1 marks an absent docId, and any value of zero or less counts as no id selector
				// below.
				docId = object.optLong("docId", -1L);
				addLocalDocument = object.optString("addLocalDocument", null);
			}

			@Override
			public void addPartToBuilder(MultipartEntityBuilder builder) {
				List<Document> attachedDocuments = null;
				boolean hasDocumentsAttached = false;
				if (ModRestHandler.this.token != null) {
					Long piId = ModRestHandler.this.token.getProcessInstance().getId();

					attachedDocuments = ModRestHandler.this.documentManager
							.getDocumentsByEntitySharepointOnline(
									ProcessInstance.class.getSimpleName(),
									piId,
									ModRestHandler.this.token.getProcessInstance().getSharepointOnlineRootFolderId());
					hasDocumentsAttached = !attachedDocuments.isEmpty();
				}
				if (hasDocumentsAttached) {

					List<Document> iterList = new ArrayList<>(attachedDocuments);

					// With no selector at all, only addLocalDocument is used, sent as
					// application/octet-stream under the part name; without it, the group adds
					// nothing.
					if (!addAll && (docNames == null) && (docIds == null) && (docName == null) && (docId <= 0)) {
						if (addLocalDocument != null) {
							File file = new File(addLocalDocument);
							FileBody fileBody = new FileBody(file, ContentType.DEFAULT_BINARY);
							builder.addPart(name, fileBody);
						}

					} else {
						int docCounter = 0;
						for (Document doc : iterList) {

							// A document joins when any selector matches; names are compared
							// exactly and ids as Long values. A document matched by several
							// selectors is still added only once per pass.
							if (addAll || (docNames != null && docNames.contains(doc.getName())) || (docIds != null && docIds.contains(doc.getId()))
									|| (doc.getId().equals(docId)) || (doc.getName().equals(docName))) {

								byte[] fileBytes = null;
								// SharepointHelper.checkIfSharepoint decides where content is read
								// from: the document manager's stored content, or a download from
								// the folder made of process definition name, a slash and process
								// instance name. A failed read is only printed, and that document
								// is skipped.
								if (!SharepointHelper.checkIfSharepoint(ModRestHandler.this.identityManager)) {//DB Content
									Long idDocument = doc.getId();
									ByteArrayOutputStream bos= new ByteArrayOutputStream();
									try {
										ModRestHandler.this.documentManager.getDocumentContent(idDocument, bos);
										fileBytes = bos.toByteArray();
										bos.close();
									} catch (IOException e) {
										e.printStackTrace();
									}
								} else {//Sharepoint
									String pdName = ModRestHandler.this.token.getProcessInstance().getProcessDefinition().getName();
									String piName = ModRestHandler.this.token.getProcessInstance().getName();
									String pdpiFolder = pdName + "/" + piName;
									try {
										fileBytes = SharepointHelper.downloadDocument(doc.getName(), pdpiFolder);
									} catch (Exception e) {
										e.printStackTrace();
									}

								}

								
								if (fileBytes != null) {
									// Without a given type, each document's type is guessed from
									// its own name.
									ContentType docContentType = contentType;
									if (docContentType == null) {
										String ctTmp = URLConnection.guessContentTypeFromName(doc.getName());
										if (ctTmp != null) {
											docContentType = ContentType.create(ctTmp);
										} else {
											// A name whose extension URLConnection does not
											// recognise gets application/octet-stream.
											docContentType = ContentType.DEFAULT_BINARY;
										}
									}
									
									ContentBody cd = new ByteArrayBody(fileBytes, docContentType, doc.getName());
									String finalName = name;

									// Only documents chosen by addAll, docNames or docIds number
									// the part name: $ID$ becomes 0, 1, 2 in list order, counting
									// only documents whose content was read. For example, name
									// file$ID$ with docNames [a.pdf, b.pdf] gives parts file0 and
									// file1; a document chosen only by docName or docId keeps the
									// name as written.
									if (addAll || (docNames != null && docNames.contains(doc.getName()))
											|| (docIds != null && docIds.contains(doc.getId()))) {
										finalName = finalName.replaceAll("\\$ID\\$", Integer.toString(docCounter));
										docCounter++;
									}

									builder.addPart(finalName, cd);
									
								}
							}
						}
					}
				}

			}
		}

		/**
		 * Builds one multipart entity from all part descriptions in order. An element that is not
		 * a JSON object fails the cast, and an unknown type throws IllegalArgumentException, both
		 * before anything is sent.
		 */
		private HttpEntity createHttpEntity(HttpRequestBase httpMethod, String method, Token token,
				JSONArray multipartArray) throws IOException, Exception {
			MultipartEntityBuilder builder = MultipartEntityBuilder.create();

			builder.setMode(HttpMultipartMode.STRICT);

			for (Object part : multipartArray) {
				ArrayPart partOBJ = ArrayPart.getArrayPart((JSONObject) part, this);
				partOBJ.addPartToBuilder(builder);
			}

			// Build entity to set in request;
			return builder.build();
		}

		/**
		 * Turns a body template into the text to send: substitution, optional form-to-JSON
		 * conversion, then either the encoding test text or carriage-return removal and newline
		 * replacement. Blank input returns null.
		 */
		private String createDataFromBody(Map<String, String> variablesMap, Token token, String httpBody, boolean convertBodyToJson, boolean contentEncodingTest, String newLineReplacement) {
			String data = null;
			
			if (StringUtils.isNotBlank(httpBody)) {
				ContextInstance ctxtInstance = null;
				if (token != null) ctxtInstance = token.getProcessInstance().getContextInstance();

				// A body starting with a placeholder gets a first pass through the VariablesHelper
				// overload that takes the map before the context, ahead of the general pass below.
				if (httpBody.trim().startsWith("${")) {
		            httpBody = VariablesHelper.replaceVariablesFromProperties(httpBody, variablesMap, ctxtInstance, false);
				}				
				
	            httpBody = httpBody.replaceAll("\n", " "); // filter for cases where a json parser reports a missing comma
	            // Newlines were turned into spaces before this pass, so any newline left for the
	            // replacement below comes from substituted values.
	            data = VariablesHelper.replaceVariablesFromProperties(httpBody, ctxtInstance, variablesMap);
	            
	            // Treats the text as form fields: a=1&b=x=y&c becomes {"a":"1","b":"x=y","c":""}.
	            // Keys and values are not URL-decoded, and a repeated key keeps its last value.
	            if (convertBodyToJson) {
		            String[] dataArray = data.split("&");
		            
		            JSONObject jsonObject = new JSONObject();
					for (String param : dataArray) {
						String[] split = param.split("=", 2);
			            String key = split.length >= 1 ? split[0] : "";
			            String val = split.length >= 2 ? split[1] : "";
			            jsonObject.put(key, val);
					}
		            
		            data = jsonObject.toString();  
	            }     
	            
				if (contentEncodingTest) {
					data = ENCODING_TESTSTRING;
				} else {
					data = data.replaceAll("\r", "");
					// The value false, in any case, keeps newlines. Any other value is regex
					// replacement text, where a backslash escapes the next character and $ refers
					// to a group.
					if (! ("false".equalsIgnoreCase(newLineReplacement)) ) {
						data = data.replaceAll("\n", newLineReplacement);
					}
				} 					
			}
			
			return data;		
		}
		
		/**
		 * Writes the status and headers of a request or response at info or debug level. The
		 * interceptor calls it when logRequest is on, and the response handler calls it for every
		 * response.
		 */
		private static final class HeadLogger {

			/**
			 * obj must be an HttpRequest or an HttpResponse; anything else fails the cast.
			 * additionalHeaders is the JSON of the configured headers, or null.
			 */
			public static void log(Object obj, boolean logResponseAsDebug, String additionalHeaders) {
				Header[] headers;
				if (obj instanceof HttpRequest) {
					if (logResponseAsDebug)
						logger.debug("*** Request headers ***");
					else
						logger.info("*** Request headers ***");
					headers = ((HttpRequest)obj).getAllHeaders();
				} else {
	   				if (logResponseAsDebug) {
		   				logger.debug("HTTP Status: " + ((HttpResponse) obj).getStatusLine().getStatusCode());
		   				logger.debug("*** Response headers ***");
		   			} else {
		   				logger.info("HTTP Status: " + ((HttpResponse) obj).getStatusLine().getStatusCode());
		   				logger.info("*** Response headers ***");
		   			}
					headers = ((HttpResponse)obj).getAllHeaders();
				}
				
				// credentials are not written to the log: the authorization and cookie headers, the
				// session token header and the configured headers are logged by name alone
				Set<String> hidden = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
				// The set compares names without regard to case, so authorization or set-cookie
				// are masked too.
				hidden.addAll(Arrays.asList("Authorization", "Cookie", "Set-Cookie"));
				if (additionalHeaders != null) {
					JSONObject additionalHeadersJSON = new JSONObject(additionalHeaders);
					// Masks every configured header key, the authTokenName and authTokenUrl
					// control entries included, and through optString the header named by
					// authTokenName, for example X-Token. Without authTokenName, optString adds an
					// empty name that matches no header.
					hidden.addAll(additionalHeadersJSON.keySet());
					hidden.add(additionalHeadersJSON.optString(TOKEN_NAME_HEADER));
				}
				for (Header header : headers) {
					Object logged = hidden.contains(header.getName())
							? header.getName() + ": ****"
							: header;
					if (logResponseAsDebug)
						logger.debug(logged);
					else
						logger.info(logged);
				}

				if (logResponseAsDebug)
					logger.debug("***********************");
				else
					logger.info("***********************");
			}

		}
	}	
	
}
