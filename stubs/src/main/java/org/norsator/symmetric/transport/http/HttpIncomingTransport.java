/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.transport.http;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.norsator.symmetric.transport.IIncomingTransport;
import org.norsator.symmetric.transport.ServiceNotReadyException;

/**
 * Reads what another node answers to a request.
 */
public class HttpIncomingTransport implements IIncomingTransport {

    protected HttpConnection connection;

    protected String url;

    protected InputStream stream;

    protected BufferedReader reader;

    public HttpIncomingTransport(HttpConnection connection) {
        this.connection = connection;
        this.url = connection.getURL().toExternalForm();
    }

    public HttpConnection getConnection() {
        return connection;
    }

    @Override
    public BufferedReader openReader() throws IOException {
        reader = new BufferedReader(new InputStreamReader(openStream(), StandardCharsets.UTF_8));
        return reader;
    }

    @Override
    public InputStream openStream() throws IOException {
        int code = connection.getResponseCode();
        if (code == 671) {
            throw new ServiceNotReadyException("The node at " + url + " is not ready");
        } else if (code >= 400) {
            throw new IOException("The node at " + url + " answered " + code);
        }
        stream = connection.getInputStream();
        return stream;
    }

    @Override
    public void close() {
        try {
            if (reader != null) {
                reader.close();
            } else if (stream != null) {
                stream.close();
            }
        } catch (IOException e) {
        }
        connection.close();
    }

    @Override
    public boolean isOpen() {
        return stream != null;
    }

    @Override
    public String getRedirectionUrl() {
        return connection.getHeaderField("Location");
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> entry : connection.connection.getHeaderFields().entrySet()) {
            if (entry.getKey() != null && !entry.getValue().isEmpty()) {
                headers.put(entry.getKey(), entry.getValue().get(0));
            }
        }
        return headers;
    }
}
