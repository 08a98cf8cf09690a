/*
 * Creates Elasticsearch platforms and checks whether a cluster answers at a URL.
 * canConnectToElastic chooses one of four client setups from the URL scheme and whether a user
 * name is given. It then hands the client to testAndClose, which runs testCon and always closes
 * the client. testCon stores any I/O failure in the shared exception field before rethrowing, and
 * the HTTPS branches read that field to tell a failed request apart from a setup failure. The
 * field belongs to the instance and is reset at the start of each check, so checks on one instance
 * must not overlap.
 */
package com.norsator.symmetric.db.elasticsearch;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;
import org.elasticsearch.client.RestHighLevelClient;
import org.norsator.db.sql.SqlTemplateSettings;
import org.norsator.security.ISecurityService;
import org.norsator.security.SecurityServiceFactory;
import org.norsator.symmetric.transport.http.SelfSignedX509TrustManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory for creating the Elasticsearch database platform and testing connections
 */
public class ElasticSearchPlatformFactory {
    
    private static final Logger log = LoggerFactory.getLogger(ElasticSearchPlatformFactory.class);

    /**
     * Holds the failure seen by testCon during the current check, or null when the request did not
     * fail.
     */
    Exception exception;

    /**
     * Create the Elasticsearch database platform
     * 
     * @param settings sql template settings
     * @param contactPoint Elasticsearch contact point
     * @return the platform
     */
    public ElasticsearchDatabasePlatform createDatabasePlatform(SqlTemplateSettings settings,
            String contactPoint) {
        return new ElasticsearchDatabasePlatform(settings, contactPoint);
    }

    /**
     * Throws RuntimeException for a malformed URL and, in every branch, for a failed test request.
     * userName must not be null, and an empty name means no credentials are sent.
     */
    public void canConnectToElastic(String url, String pass, String userName) {
        RestHighLevelClient testClient = null;
        URL testUrl = null;
        // Cleared here so that a failure from an earlier check is not mistaken for one in this
        // check.
        exception = null;
        try {
            testUrl = new URL(url);
        } catch (MalformedURLException e) {
            log.error("Error forming Elasticsearch Test URL: ", e);
            throw new RuntimeException(e);
        }

        // A substring test on the scheme: "https" takes the TLS branches and "http" does not.
        if (testUrl.getProtocol().contains("https")) {
            if (!userName.isEmpty()) {
                ISecurityService securityService = SecurityServiceFactory.create();
                CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
                try {
                    SSLContext context = generateSSLContext(securityService);

                    credentialsProvider.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(userName, pass));

                    RestClientBuilder testBuilder = RestClient.builder(new HttpHost(testUrl.getHost(), testUrl.getPort(), testUrl.getProtocol())).setHttpClientConfigCallback(
                        httpClientBuilder -> httpClientBuilder.setDefaultCredentialsProvider(credentialsProvider)
                        .setSSLContext(context));

                    testClient = new RestHighLevelClient(testBuilder);
                    testAndClose(testClient);
                } catch (Exception e) {
                    // A non-null field means the request itself failed, so that cause is rethrown.
                    // Any other exception came from client setup; it is only logged, and the
                    // method returns normally.
                    if (exception != null) {
                        throw new RuntimeException(exception);
                    }
                    log.warn("No trust store found: " + e.getMessage());
                }

            } else {
                // Same TLS setup as the branch above, but with no credentials provider.
                ISecurityService securityService = SecurityServiceFactory.create();
                try {
                    SSLContext context = generateSSLContext(securityService);

                    RestClientBuilder testBuilder = RestClient.builder(new HttpHost(testUrl.getHost(), testUrl.getPort(), testUrl.getProtocol())).setHttpClientConfigCallback(
                        httpClientBuilder -> httpClientBuilder
                        .setSSLContext(context));

                    testClient = new RestHighLevelClient(testBuilder);
                    testAndClose(testClient);
                } catch (Exception e) {
                    if (exception != null) {
                        throw new RuntimeException(exception);
                    }
                    log.warn("No trust store found: " + e.getMessage());
                }
            }
        } else {
            // Plain HTTP with basic credentials. No SSL context is set, and test failures
            // propagate directly.
            if (!userName.isEmpty()) {
                CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
                credentialsProvider.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(userName, pass));

                RestClientBuilder testBuilder = RestClient.builder(new HttpHost(testUrl.getHost(), testUrl.getPort(), testUrl.getProtocol())).setHttpClientConfigCallback(
                    httpClientBuilder -> httpClientBuilder.setDefaultCredentialsProvider(credentialsProvider));

                testClient = new RestHighLevelClient(testBuilder);
                testAndClose(testClient);
            } else {
                // Without credentials, the client is built straight from the URL string by
                // HttpHost.create rather than from the parsed host, port and scheme.
                RestClientBuilder testBuilder = RestClient.builder(HttpHost.create(url));
                testClient = new RestHighLevelClient(testBuilder);
                testAndClose(testClient);
            }
        }
    }

    /**
     * Sends GET /_cat/indices?h=i and only opens and closes the response stream; its content is
     * never read. A failure is stored in exception before it is rethrown, so the caller's catch
     * can recognise it.
     */
    protected void testCon(RestHighLevelClient testClient) {
        Request checkConnectionRequest = new Request("GET", "/_cat/indices?h=i");
        try {
            InputStream inputStream = testClient.getLowLevelClient().performRequest(checkConnectionRequest).getEntity().getContent();
            if (inputStream != null) {
                inputStream.close();
            }
        } catch (UnsupportedOperationException | IOException e) {
            exception = e;
            throw new RuntimeException(e);
        }
    }

    /**
     * Runs testCon and closes the client whether or not the test throws. A failure to close is
     * only logged, so it never replaces the test's own exception.
     */
    private void testAndClose(RestHighLevelClient testClient) {
        try {
            testCon(testClient);
        } finally {
            try {
                testClient.close();
            } catch (IOException e) {
                log.warn("Error closing Elasticsearch test client: " + e.getMessage());
            }
        }
    }

    /**
     * Builds a TLS context that checks the server against the security service's trust store
     * through SelfSignedX509TrustManager.
     */
    protected SSLContext generateSSLContext(ISecurityService securityService) {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            KeyStore trustStore = null;
            trustStore = securityService.getTrustStore();

            SelfSignedX509TrustManager manager = new SelfSignedX509TrustManager(trustStore);
            KeyManager[] keyManagers = null;
            // Key managers are optional: if they cannot be obtained, init receives null and no
            // client certificate is configured here.
            try {
                
                keyManagers = securityService.getKeyManagerFactory().getKeyManagers();
            } catch (Exception e) {
                log.warn("No key managers found: " + e.getMessage());
            }

            context.init(keyManagers, new TrustManager[] {manager},
                    new SecureRandom());

            return context;
        } catch (Exception e) {
            log.warn("No trust store found: " + e.getMessage());
            return null;
        }
    }
}
