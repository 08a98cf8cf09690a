package com.norsator.symmetric.console.remote;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;

import org.norsator.symmetric.model.ChannelMap;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.service.IConfigurationService;
import org.norsator.symmetric.transport.IOutgoingWithResponseTransport;
import org.norsator.symmetric.transport.http.HttpOutgoingTransport;

public class RemoteStatusHttpOutgoingTransport implements IOutgoingWithResponseTransport {
    private HttpOutgoingTransport transport;
    private IRemoteStatusService remoteStatusService;
    
    public RemoteStatusHttpOutgoingTransport(HttpOutgoingTransport transport,
            IRemoteStatusService remoteStatusService) {
        this.transport = transport;
        this.remoteStatusService = remoteStatusService;
    }

    public BufferedWriter openWriter() {
        return transport.openWriter();
    }
    
    public BufferedWriter getWriter() {
        return transport.getWriter();
    }

    @Override
    public OutputStream openStream() {
        return transport.openStream();
    }

    @Override
    public BufferedReader readResponse() throws IOException {
        BufferedReader reader = transport.readResponse();
        checkForRemoteStatusRequest();
        return reader;
    }

    @Override
    public void close() {
        transport.close();
    }

    public boolean isOpen() {
        return transport.isOpen();
    }

    @Override
    public ChannelMap getSuspendIgnoreChannelLists(IConfigurationService configurationService, String queue,
            Node targetNode) {
        return transport.getSuspendIgnoreChannelLists(configurationService, queue, targetNode);
    }

    protected void checkForRemoteStatusRequest() {
        remoteStatusService.checkForRemoteStatusRequest(transport.getConnection());
    }
}
