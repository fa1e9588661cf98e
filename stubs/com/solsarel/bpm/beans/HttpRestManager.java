// Stand-in for the platform's REST manager: it sends httpBody with method, contentType and the
// additionalHeaders JSON to hostName, with the OAuth bearer token when authMethod is oauth, keeps the
// body in responseVariable and answers {"status": code, "response": "<body>"}.
package com.solsarel.bpm.beans;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.jbpm.graph.exe.Token;
import org.json.JSONObject;

import com.solsarel.util.oAuthHelper;

import kong.unirest.core.HttpRequestWithBody;
import kong.unirest.core.HttpResponse;
import kong.unirest.core.Unirest;

public class HttpRestManager {
	public String execute(Token token, Map<String, String> parameters) {
		HttpRequestWithBody request = Unirest.request(parameters.get("method"), parameters.get("hostName"));
		request.header("Content-Type", parameters.get("contentType"));
		if (StringUtils.isNotBlank(parameters.get("additionalHeaders"))) {
			JSONObject headers = new JSONObject(parameters.get("additionalHeaders"));
			headers.keySet().forEach(name -> request.header(name, headers.getString(name)));
		}
		if ("oauth".equalsIgnoreCase(parameters.get("authMethod"))) {
			String accessToken = oAuthHelper.getOAuthAccessToken(parameters.get("oAuthTokenUrl"), parameters.get("oAuthGrantTypeAccess"),
					Boolean.parseBoolean(parameters.get("oAuthTokenBasicAuth")), parameters.get("oAuthClientId"), parameters.get("oAuthClientSecret"),
					parameters.get("user"), parameters.get("pass"));
			request.header("Authorization", "Bearer " + accessToken);
		}
		HttpResponse<String> response = request.body(parameters.get("httpBody")).asString();
		if (StringUtils.isNotBlank(parameters.get("responseVariable"))) {
			token.getProcessInstance().getContextInstance().setVariable(parameters.get("responseVariable"), response.getBody());
		}
		return new JSONObject().put("status", response.getStatus()).put("response", response.getBody()).toString();
	}
}
