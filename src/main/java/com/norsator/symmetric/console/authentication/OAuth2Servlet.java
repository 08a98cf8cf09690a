/*
 * Completes an OpenID Connect login for the console at the sso endpoint. service resolves the
 * engine for the request and loads the client id and secret, decrypting enc: values. For sso,
 * handleSsoEndpoint checks the state saved in the session and exchanges the authorization code at
 * the token endpoint through callback. It then decodes the ID token claims, copies selected claims
 * and roles into the session and redirects to /app. service is synchronized because the engine,
 * parameter service and client credentials are held in instance fields that callback reads later
 * in the same request.
 */
package com.norsator.symmetric.console.authentication;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;

import org.json.JSONObject;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.service.IParameterService;
import org.norsator.symmetric.web.ServletUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

public class OAuth2Servlet extends HttpServlet
{
	private static final long serialVersionUID = 1L;
	IParameterService parameterService;
	ISymmetricEngine engine;
	private String oAuth2ClientID;
	private String oAuth2ClientSecret;
  final Logger log = LoggerFactory.getLogger(getClass());
  @Override
  protected synchronized void service(HttpServletRequest request, HttpServletResponse response) throws IOException
  {
    engine = ServletUtils.findEngine(request, getServletContext());
    parameterService = engine.getParameterService();   
    
    oAuth2ClientID = parameterService.getString("console.auth.oauth2.client.id");
    // Only the enc: form is decrypted here; any other value is used exactly as stored.
    if (oAuth2ClientID != null && oAuth2ClientID.startsWith("enc:")) {
      oAuth2ClientID = engine.getSecurityService().decrypt(oAuth2ClientID.substring("enc:".length()));
    }
    oAuth2ClientSecret = parameterService.getString("console.auth.oauth2.client.secret");
    if (oAuth2ClientSecret != null && oAuth2ClientSecret.startsWith("enc:")) {
      oAuth2ClientSecret = engine.getSecurityService().decrypt(oAuth2ClientSecret.substring("enc:".length()));
    }
    String endpointName = ServletUtils.getEndpointNameFromUrl(request);
    // Requests for any other endpoint name get no handling and no redirect.
    if (endpointName != null && endpointName.equals("sso")) {
      handleSsoEndpoint(request, response, engine);     
    }   
  }
  
  /**
   * Posts an authorization_code grant as form data and returns the decoded claims JSON text from
   * the returned ID token.
   */
  private String callback(String code, HttpServletRequest request) {
    RestTemplate restTemplate = new RestTemplate();
    MultiValueMap<String, String> tokenRequest = new LinkedMultiValueMap<>();
    tokenRequest.add("code", code);
    tokenRequest.add("client_id", oAuth2ClientID);           
    tokenRequest.add("client_secret", oAuth2ClientSecret);           

    // The redirect URI is derived from the engine sync URL. For example, a URL ending in
    // /sync/node1 becomes .../openid/node1/sso, which routes the provider back to this servlet's
    // sso endpoint.
    String redirectUri = engine.getSyncUrl().replace("/sync/", "/openid/") + "/sso";    
    tokenRequest.add("redirect_uri", redirectUri);
    tokenRequest.add("grant_type", "authorization_code");

    HttpHeaders headers = new HttpHeaders();
    headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
    headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
    HttpEntity<MultiValueMap<String, String>> tokenEntity = new HttpEntity<>(tokenRequest, headers);

    String tokenURL = parameterService.getString("console.auth.oauth2.token.endpoint");
    ResponseEntity<String> tokenResponse = restTemplate.exchange(tokenURL, HttpMethod.POST, tokenEntity, String.class);
    String tokenResponseBody = tokenResponse.getBody();
    JSONObject jsonResponse = new JSONObject(tokenResponseBody);
    String idToken = jsonResponse.getString("id_token");
    // The raw ID token is kept in the session alongside the individual claims copied later.
    request.getSession().setAttribute("id_token", idToken);
    // The claims are the base64url-encoded middle part of the JWT
    String[] parts = idToken.split("\\.");
    String json = new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8);   

    return json;
  }
  
  /**
   * The claim name defaults to "roles" when the parameter is null or blank, and the claim must be
   * a JSON array. For example, claim "groups" holding ["admin","ops"] stores
   * String[]{"admin","ops"} under the session attribute "groups". When the claim is absent,
   * nothing is stored.
   */
  private void setRoles(JsonObject callback, HttpServletRequest request) {
    String[] roles = null;
    String claim = parameterService.getString("console.auth.oauth2.role.claim.attribute");
    claim = claim == null || claim.isBlank() ? "roles" : claim;
    if (callback.get(claim) != null) {
        JsonArray jsonRoles = callback.get(claim).getAsJsonArray();
        roles = new String[jsonRoles.size()];
        for (int i = 0; i < jsonRoles.size(); i++) {
            roles[i] = jsonRoles.get(i).getAsString();
        }
    }
    if (roles != null) {
        request.getSession().setAttribute(claim, roles);
    }
  }

  /**
   * Copies one claim into the session under its own name as a string, but only when the claim is
   * present.
   */
  private void setSessionAttribute(JsonObject callback, HttpServletRequest request, String name) {
    if (callback.get(name) != null) {
        String value = callback.get(name).getAsString();
        request.getSession().setAttribute(name, value);
    }    
  }

  private void handleSsoEndpoint(HttpServletRequest request, HttpServletResponse response, ISymmetricEngine engine) throws IOException {
    Object state = request.getSession().getAttribute("state");
    // The state is removed before it is checked, so each login request's state can be used only
    // once. A missing or mismatched state logs an error and returns without a redirect.
    request.getSession().removeAttribute("state");
    if (state == null || !state.equals(ServletUtils.getParameter(request, "state"))) {
      log.error("The state returned from the OAuth 2.0/OpenID Connect Provider does not match the login request.");
      return;
    }
    String decodedAuthorizationCode = ServletUtils.getParameter(request, "code");
    if (decodedAuthorizationCode == null) {
        // A missing code is sent to the token endpoint as the text "null" rather than being left
        // out.
        decodedAuthorizationCode = "null";
    }    
    String providerCallbackString = callback(decodedAuthorizationCode, request);
    if (providerCallbackString == null) {
      log.error("No token was returned from the OAuth 2.0/OpenID Connect Provider.");
      return;
    }

    JsonObject providerCallbackJson = JsonParser.parseString(providerCallbackString).getAsJsonObject();
    setSessionAttribute(providerCallbackJson, request, "aud");
    setSessionAttribute(providerCallbackJson, request, "exp");
    setSessionAttribute(providerCallbackJson, request, "sub");
    setSessionAttribute(providerCallbackJson, request, "iss");
    setRoles(providerCallbackJson, request);
    // The username is taken from the first claim present among preferred_username, email and name.
    // If none is present, null is stored.
    String username = null;
    if (providerCallbackJson.get("preferred_username") != null) {
      username = providerCallbackJson.get("preferred_username").getAsString();
    } else if (providerCallbackJson.get("email") != null) {
      username = providerCallbackJson.get("email").getAsString();
    } else if (providerCallbackJson.get("name") != null) {
      username = providerCallbackJson.get("name").getAsString();
    }
    request.getSession().setAttribute("username", username);
    // The redirect is skipped when the response has already been committed.
    if (!response.isCommitted()) {
      response.sendRedirect(request.getContextPath() + "/app");            
    }          
  }
  
}
