/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.util;

import java.io.IOException;
import java.net.URL;
import java.security.cert.Certificate;

import javax.net.ssl.HttpsURLConnection;

import org.norsator.symmetric.model.Node;

public class SymmetricUtils {

    /**
     * The certificates an HTTPS URL's server presents, or null for a URL that is not HTTPS.
     */
    public static Certificate[] getCertificates(String url)
            throws IOException, java.security.KeyManagementException, java.security.NoSuchAlgorithmException {
        if (url == null || !url.toLowerCase().startsWith("https")) {
            return null;
        }
        // The chain is read to be shown and checked by the caller, so the handshake accepts it
        // whether or not it is trusted here; nothing is sent over this connection.
        javax.net.ssl.TrustManager[] acceptAll = { new javax.net.ssl.X509TrustManager() {
            @Override
            public void checkClientTrusted(java.security.cert.X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(java.security.cert.X509Certificate[] chain, String authType) {
            }

            @Override
            public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                return new java.security.cert.X509Certificate[0];
            }
        } };
        javax.net.ssl.SSLContext context = javax.net.ssl.SSLContext.getInstance("TLS");
        context.init(null, acceptAll, new java.security.SecureRandom());
        HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
        connection.setSSLSocketFactory(context.getSocketFactory());
        connection.setHostnameVerifier((host, session) -> true);
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try {
            connection.connect();
            return connection.getServerCertificates();
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Replaces the node variables of a text, e.g. $(targetExternalId), with the nodes' values.
     */
    public static String replaceNodeVariables(Node sourceNode, Node targetNode, String text) {
        if (text == null) {
            return null;
        }
        if (sourceNode != null) {
            text = text.replace("$(sourceNodeId)", String.valueOf(sourceNode.getNodeId()))
                    .replace("$(sourceExternalId)", String.valueOf(sourceNode.getExternalId()))
                    .replace("$(sourceNodeGroupId)", String.valueOf(sourceNode.getNodeGroupId()));
        }
        if (targetNode != null) {
            text = text.replace("$(targetNodeId)", String.valueOf(targetNode.getNodeId()))
                    .replace("$(targetExternalId)", String.valueOf(targetNode.getExternalId()))
                    .replace("$(targetNodeGroupId)", String.valueOf(targetNode.getNodeGroupId()));
        }
        return text;
    }
}
