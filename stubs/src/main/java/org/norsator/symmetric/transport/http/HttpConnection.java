/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.transport.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * An HTTP connection to another node, closed with the try block that opens it.
 */
public class HttpConnection implements AutoCloseable {

    protected HttpURLConnection connection;

    public HttpConnection(URL url) throws IOException {
        this.connection = (HttpURLConnection) url.openConnection();
    }

    public void setRequestProperty(String key, String value) {
        connection.setRequestProperty(key, value);
    }

    public void setConnectTimeout(int timeout) {
        connection.setConnectTimeout(timeout);
    }

    public void setReadTimeout(int timeout) {
        connection.setReadTimeout(timeout);
    }

    public void setRequestMethod(String method) throws IOException {
        connection.setRequestMethod(method);
    }

    public void setDoOutput(boolean doOutput) {
        connection.setDoOutput(doOutput);
    }

    public InputStream getInputStream() throws IOException {
        return connection.getInputStream();
    }

    public OutputStream getOutputStream() throws IOException {
        return connection.getOutputStream();
    }

    public int getResponseCode() throws IOException {
        return connection.getResponseCode();
    }

    public String getHeaderField(String name) {
        return connection.getHeaderField(name);
    }

    public URL getURL() {
        return connection.getURL();
    }

    @Override
    public void close() {
        connection.disconnect();
    }
}
