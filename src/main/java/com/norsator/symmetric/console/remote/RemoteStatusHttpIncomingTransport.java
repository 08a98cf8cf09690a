package com.norsator.symmetric.console.remote;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.norsator.symmetric.transport.IIncomingTransport;
import org.norsator.symmetric.transport.http.HttpIncomingTransport;

public class RemoteStatusHttpIncomingTransport implements IIncomingTransport {
    private HttpIncomingTransport transport;
    private IRemoteStatusService remoteStatusService;

    public RemoteStatusHttpIncomingTransport(HttpIncomingTransport transport,
            IRemoteStatusService remoteStatusService) {
        this.transport = transport;
        this.remoteStatusService = remoteStatusService;
    }
    
    public BufferedReader openReader() throws IOException {
        BufferedReader reader = transport.openReader();
        checkForRemoteStatusRequest();
        return reader;
    }

    @Override
    public InputStream openStream() throws IOException {
        InputStream stream = transport.openStream();
        checkForRemoteStatusRequest();
        return stream;
    }

    @Override
    public void close() {
        transport.close();
    }

    public boolean isOpen() {
        return transport.isOpen();
    }

    public String getRedirectionUrl() {
        return transport.getRedirectionUrl();
    }

    public String getUrl() {
        return transport.getUrl();
    }

    @Override
    public Map<String, String> getHeaders() {
        return transport.getHeaders();
    }

    protected void checkForRemoteStatusRequest() {
        remoteStatusService.checkForRemoteStatusRequest(transport.getConnection());
    }
}
