/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.transport;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStream;

import org.norsator.symmetric.model.ChannelMap;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.service.IConfigurationService;

public interface IOutgoingWithResponseTransport {

    OutputStream openStream();

    BufferedReader readResponse() throws IOException;

    void close();

    boolean isOpen();

    ChannelMap getSuspendIgnoreChannelLists(IConfigurationService configurationService, String queue, Node targetNode);
}
