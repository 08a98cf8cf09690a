/*
 * Validates an OpenID Connect login held in the Vaadin session and maps its role claim to a
 * console role. authenticate decrypts the client ID into the oAuth2ClientID field and requires all
 * six OAuth settings. It then has validateToken verify the RS256 signature of the session's
 * id_token against the provider's JWKS. Next it compares the issuer, audience and expiry stored as
 * separate session attributes, and checks the enabled flag last. getRole reads role names from a
 * session attribute and returns the role mapped to the first configured group found.
 */
package com.norsator.symmetric.console.service.impl;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.norsator.symmetric.console.authentication.ConsoleAuthenticationException;
import com.norsator.symmetric.console.model.ConsoleUser;
import com.norsator.symmetric.console.service.IConsoleUserAuthentication;
import com.norsator.symmetric.console.service.IConsoleUserService;
import com.vaadin.flow.server.VaadinSession;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.norsator.properties.TypedProperties;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.io.data.CsvUtils;
import org.norsator.symmetric.service.IParameterService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

/*
 * UserAuthenticationOAUTH2 performs OAUTH2 authentication functions. It validates a token against a specified identity provider.
 */

public class UserAuthenticationOAUTH2 implements IConsoleUserAuthentication {
    final Logger log = LoggerFactory.getLogger(getClass());
    /**
     * Set on each authenticate call after decryption and used for the audience check, so it holds
     * the value from the most recent call.
     */
    private String oAuth2ClientID;

    @Override
    public AuthenticationStatus authenticate(String user, String password,
            ISymmetricEngine engine) {
        IParameterService parameterService = engine.getParameterService();
        oAuth2ClientID = parameterService.getString("console.auth.oauth2.client.id");
        // An "enc:" prefix marks an encrypted value; the remainder is decrypted before use.
        if (oAuth2ClientID != null && (oAuth2ClientID.startsWith("enc:"))) {
            oAuth2ClientID = engine.getSecurityService().decrypt(
                    oAuth2ClientID.substring("enc:".length()));
        }
        // Any empty setting raises ConsoleAuthenticationException before the user or session is
        // looked at.
        checkParameters(parameterService.getString("console.auth.oauth2.client.id"),
                    parameterService.getString("console.auth.oauth2.client.secret"),
                    parameterService.getString("console.auth.oauth2.authorization.endpoint"),
                    parameterService.getString("console.auth.oauth2.token.endpoint"), 
                    parameterService.getString("console.auth.oauth2.discovery.jwks.uri"),
                    parameterService.getString("console.auth.oauth2.issuer")
                );
        IConsoleUserService userService = engine.getExtensionService()
                .getExtensionPoint(IConsoleUserService.class);
        ConsoleUser currUser = userService.findConsoleUser(user);
        // Without a current Vaadin session there is no token to check, and the method returns null
        // rather than a status.
        VaadinSession session = VaadinSession.getCurrent();
        if (session != null) {
            // The signature is checked first, and a failing token returns INVALID before any claim
            // is compared.
            AuthenticationStatus tokenValidity = validateToken(oAuth2ClientID,
                    parameterService.getString("console.auth.oauth2.discovery.jwks.uri"),
                    session.getSession().getAttribute("id_token").toString());
            if (!tokenValidity.equals(AuthenticationStatus.VALID)){
                return tokenValidity;
            }
            // Issuer and audience come from session attributes and are compared ignoring case.
            String iss =  session.getSession().getAttribute("iss").toString();
            if(!iss.equalsIgnoreCase(parameterService.getString("console.auth.oauth2.issuer"))) {
                log.warn("OIDC token's issuer does not match configured issuer.");
                return AuthenticationStatus.INVALID;
            }
            String aud = session.getSession().getAttribute("aud").toString();
            if(!aud.equalsIgnoreCase(oAuth2ClientID)) {
                log.warn("OIDC token's audience does not match configured client ID.");
                return AuthenticationStatus.INVALID;
            }
            // exp is in seconds, so the clock is divided by 1000; the token counts as expired from
            // its exp second onward, so exp 1700 with now at 1700 s gives INVALID.
            long exp = Long.valueOf(session.getSession().getAttribute("exp").toString());
            if(System.currentTimeMillis()/1000 >= exp ) {
                log.warn("OIDC token is expired."); 
                return AuthenticationStatus.INVALID;
            }
            // The enabled flag is checked only after every token check has passed, so DISABLED is
            // reported only for an otherwise valid login.
            if (!currUser.isEnabled()) {
                return AuthenticationStatus.DISABLED;
            }
            return AuthenticationStatus.VALID;
        } else {
            return null;
        }
    }

    /**
     * Checks only the signature of the compact JWT header.payload.signature, without reading
     * payload claims. Any failure, such as a missing header field, an unreachable JWKS URI or a
     * bad signature, is caught, logged and turned into INVALID.
     */
    private AuthenticationStatus validateToken(String clientID, String jwksURI, String idToken) {
        try {
            // Splitting on "." must give exactly three segments; a token ending in "." gives two,
            // because split drops trailing empty strings.
            String[] jwtParts = idToken.split("\\.");
            if (jwtParts.length != 3) {
                throw new IllegalArgumentException("Invalid JWT format");
            }

            String headerJson = new String(Base64.getUrlDecoder().decode(jwtParts[0]));
            byte[] signature = Base64.getUrlDecoder().decode(jwtParts[2]);
            JsonObject header = JsonParser.parseString(headerJson).getAsJsonObject();
            String kid = header.get("kid").getAsString();
            String alg = header.get("alg").getAsString();

            // Only RS256 is accepted, which matches the SHA256withRSA verifier below; any other
            // alg is refused before the key set is fetched.
            if (!"RS256".equals(alg)) {
                throw new IllegalArgumentException("Unsupported algorithm: " + alg);
            }

            RestTemplate restTemplate = new RestTemplate();
            // The key set is fetched on every call, and the key is then chosen by the header's
            // kid.
            ResponseEntity<String> jwksResponse = restTemplate.getForEntity(jwksURI, String.class);
            JsonObject jwks = JsonParser.parseString(jwksResponse.getBody()).getAsJsonObject();

            JsonObject jwk = null;
            JsonArray keys = jwks.getAsJsonArray("keys");
            for (JsonElement keyElement : keys) {
                JsonObject key = keyElement.getAsJsonObject();
                if (kid.equals(key.get("kid").getAsString())) {
                    jwk = key;
                    break;
                }
            }

            if (jwk == null) {
                throw new IllegalArgumentException("Key with kid " + kid + " not found");
            }

            String n = jwk.get("n").getAsString();
            String e = jwk.get("e").getAsString();
            // The JWK n and e fields are base64url big-endian bytes; signum 1 keeps the modulus
            // positive even when its top bit is set.
            BigInteger modulus = new BigInteger(1, Base64.getUrlDecoder().decode(n));
            BigInteger exponent = new BigInteger(1, Base64.getUrlDecoder().decode(e));

            // Create RSA public key
            RSAPublicKeySpec spec = new RSAPublicKeySpec(modulus, exponent);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PublicKey publicKey = keyFactory.generatePublic(spec);

            // Verify signature
            Signature rsa = Signature.getInstance("SHA256withRSA");
            rsa.initVerify(publicKey);
            // The signed input is the first two segments joined by "." exactly as received, not
            // the decoded JSON.
            rsa.update((jwtParts[0] + "." + jwtParts[1]).getBytes());
            
            if (!rsa.verify(signature)) {
                throw new SecurityException("Invalid JWT signature");
            }

            return AuthenticationStatus.VALID;
        } catch (Exception e) {
            log.error(e.toString());
            return AuthenticationStatus.INVALID;
        }
    }

    private void checkParameters(
            String clientId, 
            String clientSecret, 
            String authEndpoint,
            String tokenEndpoint, 
            String jwksURI,
            String issuer
            ) {
        if (StringUtils.isEmpty(clientId)) {
            throw new ConsoleAuthenticationException("OAuth 2.0/OIDC client ID is not configured.");
        }
        if (StringUtils.isEmpty(clientSecret)) {
            throw new ConsoleAuthenticationException("OAuth 2.0/OIDC client secret is not configured.");
        }
        if (StringUtils.isEmpty(authEndpoint)) {
            throw new ConsoleAuthenticationException("OAuth 2.0/OIDC authorization endpoint is not configured.");
        }
        if (StringUtils.isEmpty(tokenEndpoint)) {
            throw new ConsoleAuthenticationException("OAuth 2.0/OIDC token endpoint is not configured.");
        }
        if (StringUtils.isEmpty(jwksURI)) {
            throw new ConsoleAuthenticationException("OAuth 2.0/OIDC jwks URI is not configured.");
        }
        if (StringUtils.isEmpty(issuer)) {
            throw new ConsoleAuthenticationException("OAuth 2.0/OIDC issuer is not configured.");
        }
    }

    public String getRole(ISymmetricEngine engine) {
        return getRole(engine, null);
    }

    /**
     * Returns the role of the first group, in configured order, that appears among the role claim
     * values. For example, map "admins==admin,users==viewer" with roles [users, admins] gives
     * "admin". Roles are read from the session only when attributeMap is null.
     */
    public String getRole(ISymmetricEngine engine, Map<String, List<String>> attributeMap) {
        IParameterService parameterService = engine.getParameterService();
        TypedProperties allProperties = parameterService.getAllParameters();

        String roleMapString = allProperties.getProperty("console.auth.oauth2.role.map");

        if (StringUtils.isBlank(roleMapString)) {
            return null;
        }

        Map<String, String> roleGroupMap = new LinkedHashMap<String, String>();
        for (String roleGroupEntryString : CsvUtils.tokenizeCsvData(roleMapString)) {
            String[] roleGroup = roleGroupEntryString.split("==");
            if (roleGroup.length == 2) {
                roleGroupMap.put(roleGroup[0], roleGroup[1]);
            }
        }

        if (roleGroupMap.isEmpty()) {
            return null;
        }
        String[] roles = new String[0];
        // The claim name defaults to "roles", and the session attribute under that name is cast to
        // a String array.
        String roleClaimAttribute = allProperties.getProperty("console.auth.oauth2.role.claim.attribute");
        if (StringUtils.isBlank(roleClaimAttribute)) {
            roleClaimAttribute="roles";
        }
        if (attributeMap == null) {
            VaadinSession session = VaadinSession.getCurrent();
            if (session == null) {
                return null;
            }
            roles = (String[]) session.getSession().getAttribute(roleClaimAttribute);
        }
        for (String groupName : roleGroupMap.keySet()) {
            // A null or empty roles array matches nothing and ends in null.
            if (roles != null) {
                for (String role : roles) {
                    if (role.equals(groupName)) {
                        return roleGroupMap.get(groupName);
                    }
                }
            }
        }
        return null;
    }
}
