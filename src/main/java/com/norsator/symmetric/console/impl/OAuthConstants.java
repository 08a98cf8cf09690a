/*
 * String constants for OAuth 2.0 and OpenID Connect login: JWT claim and header names,
 * token-request parameter names, the RS256 algorithm name, the JWK Set field, and user-facing
 * error messages. The claim, parameter and header values are the standard wire names that identity
 * providers send and expect, so changing one breaks matching against real tokens and responses.
 */
package com.norsator.symmetric.console.impl;

/**
 * Central location for all constants related to OAuth processing
 */
public class OAuthConstants {
    // JWT claim keys
    public static final String audienceClaim = "aud";
    /**
     * Under the JWT standard this claim holds seconds since the epoch, not milliseconds.
     */
    public static final String expiryClaim = "exp";
    public static final String subjectClaim = "sub";
    public static final String issuerClaim = "iss";

    // OAuth parameter keys
    public static final String codeParam = "code";
    /**
     * client_id and client_secret are the credentials sent with an authorization-code exchange.
     */
    public static final String clientIdParam = "client_id";
    public static final String clientSecretParam = "client_secret";
    public static final String redirectUriParam = "redirect_uri";
    /**
     * Field of an OIDC token response that carries the signed JWT.
     */
    public static final String idTokenParam = "id_token";

    // Common user claim keys
    public static final String preferredUsernameClaim = "preferred_username";
    public static final String emailClaim = "email";
    public static final String nameClaim = "name";
    public static final String usernameClaim = "username";
    public static final String rolesClaim = "roles"; // Common role/group claim

    // OIDC grant type parameters
    public static final String grantTypeParam = "grant_type";
    /**
     * The grant_type value used when exchanging an authorization code for tokens.
     */
    public static final String authorizationCodeGrant = "authorization_code";

    // JWT header keys
    public static final String kidHeader = "kid"; // Key ID
    public static final String algHeader = "alg"; // Algorithm

    // JWT algorithm names
    public static final String rs256Algorithm = "RS256";
    
    // JWK Set JSON field names
    public static final String keysField = "keys";

    // Error messages
    public static final String issuerMismatchMessage = "OIDC token's issuer does not match configured issuer.";
    public static final String audienceMismatchMessage = "OIDC token's audience does not match configured client ID.";
    public static final String tokenExpiredMessage = "OIDC token is expired.";
    public static final String invalidJwtFormatMessage = "Invalid JWT format";
    public static final String invalidJwtSignatureMessage = "Invalid JWT signature";
    /**
     * Ends with a space so that an algorithm name can be appended.
     */
    public static final String unsupportedAlgorithmPrefix = "Unsupported algorithm: ";
    public static final String sessionUnavailableMessage = "Failed to login with OAuth 2.0/OIDC because current session instance was unavailable";
    public static final String emailNotConfiguredMessage = "This email is not configured correctly with OAuth 2.0/OIDC.";
}
