/* Stand-in for the outside library java-saml (its Jakarta toolkit is not served), not the real one: only the members that the project calls. */
package com.onelogin.saml2.http;

public class HttpRequestUtils {

    /**
     * The URL the request was sent to, without its query string.
     */
    public static String getSelfRoutedURLNoQuery(HttpRequest request) {
        String url = request.getRequestURL();
        int query = url.indexOf('?');
        return query < 0 ? url : url.substring(0, query);
    }
}
