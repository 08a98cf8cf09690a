/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.transport;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public interface IIncomingTransport {

    BufferedReader openReader() throws IOException;

    InputStream openStream() throws IOException;

    void close();

    boolean isOpen();

    String getRedirectionUrl();

    String getUrl();

    Map<String, String> getHeaders();
}
