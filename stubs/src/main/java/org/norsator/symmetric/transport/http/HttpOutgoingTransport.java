/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.transport.http;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

import org.norsator.symmetric.model.ChannelMap;
import org.norsator.symmetric.model.Channel;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.service.IConfigurationService;
import org.norsator.symmetric.transport.IOutgoingWithResponseTransport;
import org.norsator.symmetric.transport.ServiceNotReadyException;

/**
 * Sends a request body to another node (an HTTP PUT, as the nodes' handlers take pushed data)
 * and reads its answer.
 */
public class HttpOutgoingTransport implements IOutgoingWithResponseTransport {

    protected HttpConnection connection;

    protected OutputStream stream;

    protected BufferedWriter writer;

    public HttpOutgoingTransport(HttpConnection connection) {
        this.connection = connection;
    }

    public HttpConnection getConnection() {
        return connection;
    }

    public BufferedWriter openWriter() {
        writer = new BufferedWriter(new OutputStreamWriter(openStream(), StandardCharsets.UTF_8));
        return writer;
    }

    public BufferedWriter getWriter() {
        return writer;
    }

    @Override
    public OutputStream openStream() {
        try {
            connection.setDoOutput(true);
            connection.setRequestMethod("PUT");
            stream = connection.getOutputStream();
            return stream;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public BufferedReader readResponse() throws IOException {
        if (writer != null) {
            writer.flush();
            writer.close();
        } else if (stream != null) {
            stream.close();
        }
        if (connection.getResponseCode() == 671) {
            throw new ServiceNotReadyException("The node at " + connection.getURL() + " is not ready");
        }
        return new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
    }

    @Override
    public void close() {
        connection.close();
    }

    @Override
    public boolean isOpen() {
        return stream != null;
    }

    /**
     * The channels this node has suspended or ignored: none are, since channels are all enabled
     * here, apart from disabled ones, which count as suspended.
     */
    @Override
    public ChannelMap getSuspendIgnoreChannelLists(IConfigurationService configurationService, String queue, Node targetNode) {
        ChannelMap map = new ChannelMap();
        for (Channel channel : configurationService.getChannels(false).values()) {
            if (!channel.isEnabled()) {
                map.getSuspendChannels().add(channel.getChannelId());
            }
        }
        return map;
    }
}
