/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.transport.http;

import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.transport.IIncomingTransport;
import org.norsator.symmetric.transport.IOutgoingWithResponseTransport;
import org.norsator.symmetric.transport.ITransportManager;

/**
 * Opens HTTP connections to the sync URLs of other nodes: &lt;sync url&gt;/&lt;action&gt;
 * with the local node id and password as parameters.
 */
public class HttpTransportManager implements ITransportManager {

    protected ISymmetricEngine engine;

    public HttpTransportManager(ISymmetricEngine engine) {
        this.engine = engine;
    }

    protected HttpConnection openConnection(Node remote, Node local, String securityToken, Map<String, String> params, String action,
            String registrationUrl) throws IOException {
        String base = remote.getSyncUrl() != null ? remote.getSyncUrl() : registrationUrl;
        StringBuilder url = new StringBuilder(base).append(base.endsWith("/") ? "" : "/").append(action);
        char separator = '?';
        if (local != null) {
            url.append(separator).append("nodeId=").append(URLEncoder.encode(local.getNodeId(), StandardCharsets.UTF_8));
            separator = '&';
        }
        if (securityToken != null) {
            url.append(separator).append("securityToken=").append(URLEncoder.encode(securityToken, StandardCharsets.UTF_8));
            separator = '&';
        }
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                url.append(separator).append(URLEncoder.encode(entry.getKey(), StandardCharsets.UTF_8)).append('=')
                        .append(URLEncoder.encode(String.valueOf(entry.getValue()), StandardCharsets.UTF_8));
                separator = '&';
            }
        }
        HttpConnection connection = new HttpConnection(new URL(url.toString()));
        connection.setConnectTimeout(engine.getParameterService().getInt("http.connect.timeout.ms", 90000));
        connection.setReadTimeout(engine.getParameterService().getInt("http.timeout.ms", 90000));
        checkForConnectionUpgrade(connection);
        return connection;
    }

    protected void checkForConnectionUpgrade(HttpConnection connection) {
    }

    @Override
    public IIncomingTransport getPullTransport(Node remote, Node local, String securityToken, Map<String, String> requestProperties,
            String registrationUrl) throws IOException {
        return new HttpIncomingTransport(openConnection(remote, local, securityToken, requestProperties, "pull", registrationUrl));
    }

    @Override
    public IIncomingTransport getFilePullTransport(Node remote, Node local, String securityToken, Map<String, String> requestProperties,
            String registrationUrl) throws IOException {
        return new HttpIncomingTransport(openConnection(remote, local, securityToken, requestProperties, "filesync/pull", registrationUrl));
    }

    @Override
    public IIncomingTransport getPingTransport(Node remote, Node local, String registrationUrl) throws IOException {
        return new HttpIncomingTransport(openConnection(remote, local, null, null, "ping", registrationUrl));
    }

    @Override
    public IOutgoingWithResponseTransport getPushTransport(Node remote, Node local, String securityToken,
            Map<String, String> requestProperties, String registrationUrl) throws IOException {
        return new HttpOutgoingTransport(openConnection(remote, local, securityToken, requestProperties, "push", registrationUrl));
    }

    @Override
    public IOutgoingWithResponseTransport getPushTransport(Node remote, Node local, String securityToken, String registrationUrl)
            throws IOException {
        return new HttpOutgoingTransport(openConnection(remote, local, securityToken, null, "push", registrationUrl));
    }

    @Override
    public IOutgoingWithResponseTransport getFilePushTransport(Node remote, Node local, String securityToken, String registrationUrl)
            throws IOException {
        return new HttpOutgoingTransport(openConnection(remote, local, securityToken, null, "filesync/push", registrationUrl));
    }

    @Override
    public IIncomingTransport getComparePullTransport(Node remote, Node local, String securityToken, String registrationUrl,
            Map<String, String> params) throws IOException {
        return new HttpIncomingTransport(openConnection(remote, local, securityToken, params, "compare", registrationUrl));
    }

    @Override
    public IOutgoingWithResponseTransport getComparePushTransport(Node remote, Node local, String securityToken, String registrationUrl,
            Map<String, String> params) throws IOException {
        return new HttpOutgoingTransport(openConnection(remote, local, securityToken, params, "compare", registrationUrl));
    }
}
