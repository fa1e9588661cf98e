// Stand-in for the platform's token helper. Tokens are kept in memory: Basic-auth session tokens with
// their cookies (fetched with the header "<tokenName>: Fetch"), and OAuth access tokens with their
// refresh tokens, by token URL, client and user.
package com.solsarel.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;

import kong.unirest.core.HttpRequestWithBody;
import kong.unirest.core.HttpResponse;
import kong.unirest.core.Unirest;
import kong.unirest.core.UnirestException;
import kong.unirest.core.json.JSONObject;

public class oAuthHelper {
	private static final Map<String, JSONObject> basicAuthTokens = new ConcurrentHashMap<>();
	private static final Map<String, org.json.JSONObject> oAuthTokens = new ConcurrentHashMap<>();

	private static String key(String... parts) {
		return String.join("|", parts);
	}

	/** The session token and cookies held for this token name, user and host, fetched on first use. */
	public static JSONObject getBasicAuthTokenAndCookies(String tokenName, String tokenUrl, String user, String pass, String hostName) {
		return basicAuthTokens.computeIfAbsent(key(tokenName, user, pass, hostName), k -> {
			HttpResponse<String> response = Unirest.get(tokenUrl).basicAuth(user, pass).header(tokenName, "Fetch").asString();
			if (!response.isSuccess()) {
				throw new UnirestException("Token request to " + tokenUrl + " failed: " + response.getStatus());
			}
			return tokenAndCookies(tokenName, response.getHeaders().get(tokenName), response.getHeaders().get("set-cookie"));
		});
	}

	public static void removeBasicAuthTokenHash(String tokenName, String user, String pass, String hostName) {
		basicAuthTokens.remove(key(tokenName, user, pass, hostName));
	}

	/** Replaces the held session token and cookies by those of a response, where it carries a token. */
	public static void updateAuthTokenAndCookiesFromHeaders(String tokenName, Header[] headers, String user, String pass, String hostName) {
		List<String> tokens = new ArrayList<>();
		List<String> cookies = new ArrayList<>();
		for (Header header : headers) {
			if (header.getName().equalsIgnoreCase(tokenName)) {
				tokens.add(header.getValue());
			} else if (header.getName().equalsIgnoreCase("set-cookie")) {
				cookies.add(header.getValue());
			}
		}
		JSONObject tokenAndCookies = tokenAndCookies(tokenName, tokens, cookies);
		if (tokenAndCookies.has(tokenName)) {
			basicAuthTokens.put(key(tokenName, user, pass, hostName), tokenAndCookies);
		}
	}

	private static JSONObject tokenAndCookies(String tokenName, List<String> tokens, List<String> cookies) {
		JSONObject result = new JSONObject();
		for (String token : tokens) {
			if (!token.equalsIgnoreCase("Fetch") && !token.equalsIgnoreCase("Required")) {
				result.put(tokenName, token);
			}
		}
		List<String> pairs = new ArrayList<>();
		cookies.forEach(cookie -> pairs.add(cookie.split(";")[0].trim()));
		result.put("cookie", String.join("; ", pairs));
		return result;
	}

	/** The access token held for this token URL, client and user, fetched with the access grant on first use. */
	public static String getOAuthAccessToken(String tokenUrl, String grantAccess, boolean basicAuth, String clientId, String clientSecret, String user,
			String pass) {
		org.json.JSONObject token = oAuthTokens.get(key(tokenUrl, clientId, user));
		if (token == null) {
			token = requestToken(tokenUrl, basicAuth, clientId, clientSecret, accessGrant(grantAccess, user, pass, null, null, null, null, null));
			oAuthTokens.put(key(tokenUrl, clientId, user), token);
		}
		return token.getString("access_token");
	}

	/** Replaces the held access token: by the refresh grant where a refresh token is held and accepted, else by the access grant. */
	public static String refreshOAuthAccessToken(String tokenUrl, String grantAccess, String grantRefresh, boolean basicAuth, String clientId,
			String clientSecret, String clientAssertion, String clientAssertionType, String scope, String user, String pass, String additionalFields,
			String audience) {
		org.json.JSONObject held = oAuthTokens.remove(key(tokenUrl, clientId, user));
		org.json.JSONObject token = null;
		if (held != null && held.has("refresh_token")) {
			Map<String, Object> fields = new LinkedHashMap<>();
			fields.put("grant_type", grantRefresh);
			fields.put("refresh_token", held.getString("refresh_token"));
			try {
				token = requestToken(tokenUrl, basicAuth, clientId, clientSecret, fields);
			} catch (UnirestException e) {
				token = null;
			}
		}
		if (token == null) {
			token = requestToken(tokenUrl, basicAuth, clientId, clientSecret,
					accessGrant(grantAccess, user, pass, clientAssertion, clientAssertionType, scope, audience, additionalFields));
		}
		oAuthTokens.put(key(tokenUrl, clientId, user), token);
		return token.getString("access_token");
	}

	private static Map<String, Object> accessGrant(String grant, String user, String pass, String clientAssertion, String clientAssertionType,
			String scope, String audience, String additionalFields) {
		Map<String, Object> fields = new LinkedHashMap<>();
		fields.put("grant_type", grant);
		if ("password".equals(grant)) {
			fields.put("username", user);
			fields.put("password", pass);
		}
		fields.put("client_assertion", clientAssertion);
		fields.put("client_assertion_type", clientAssertionType);
		fields.put("scope", scope);
		fields.put("audience", audience);
		if (StringUtils.isNotBlank(additionalFields)) {
			new org.json.JSONObject(additionalFields).toMap().forEach(fields::put);
		}
		return fields;
	}

	private static org.json.JSONObject requestToken(String tokenUrl, boolean basicAuth, String clientId, String clientSecret, Map<String, Object> fields) {
		Map<String, Object> form = new HashMap<>(fields);
		HttpRequestWithBody request = Unirest.post(tokenUrl);
		if (basicAuth) {
			request.basicAuth(clientId, clientSecret);
		} else {
			form.put("client_id", clientId);
			form.put("client_secret", clientSecret);
		}
		form.values().removeIf(value -> value == null || StringUtils.isBlank(value.toString()));
		HttpResponse<String> response = request.fields(form).asString();
		if (!response.isSuccess()) {
			throw new UnirestException("Token request to " + tokenUrl + " failed: " + response.getStatus() + " " + response.getBody());
		}
		return new org.json.JSONObject(response.getBody());
	}
}
