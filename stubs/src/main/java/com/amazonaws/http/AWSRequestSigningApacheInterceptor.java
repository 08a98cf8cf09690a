/* Stand-in for the outside AWS request-signing interceptor (no registry serves it for SDK v1), not the real one: only the members that the project calls. */
package com.amazonaws.http;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpCoreContext;

import com.amazonaws.DefaultRequest;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.Signer;

/**
 * Signs each Apache HTTP request with the given AWS signer (for example AWS4Signer) before it is
 * sent: the request is copied into an SDK request, signed, and the signed headers are copied back.
 */
public class AWSRequestSigningApacheInterceptor implements HttpRequestInterceptor {

    private final String service;
    private final Signer signer;
    private final AWSCredentialsProvider credentialsProvider;

    public AWSRequestSigningApacheInterceptor(String service, Signer signer, AWSCredentialsProvider credentialsProvider) {
        this.service = service;
        this.signer = signer;
        this.credentialsProvider = credentialsProvider;
    }

    @Override
    public void process(HttpRequest request, HttpContext context) throws HttpException, IOException {
        URIBuilder uriBuilder;
        try {
            uriBuilder = new URIBuilder(request.getRequestLine().getUri());
        } catch (URISyntaxException e) {
            throw new IOException("Invalid URI", e);
        }
        DefaultRequest<Object> signableRequest = new DefaultRequest<Object>(service);
        HttpHost host = (HttpHost) context.getAttribute(HttpCoreContext.HTTP_TARGET_HOST);
        if (host != null) {
            signableRequest.setEndpoint(URI.create(host.toURI()));
        }
        signableRequest.setHttpMethod(HttpMethodName.fromValue(request.getRequestLine().getMethod()));
        try {
            signableRequest.setResourcePath(uriBuilder.build().getRawPath());
        } catch (URISyntaxException e) {
            throw new IOException("Invalid URI", e);
        }
        Map<String, List<String>> parameters = new LinkedHashMap<String, List<String>>();
        for (NameValuePair pair : uriBuilder.getQueryParams()) {
            parameters.computeIfAbsent(pair.getName(), k -> new ArrayList<String>()).add(pair.getValue());
        }
        signableRequest.setParameters(parameters);
        Map<String, String> headers = new LinkedHashMap<String, String>();
        Header contentLength = null;
        // Host is copied into the signed headers like any other header, and content-length is
        // always held out and added back after signing. The public interceptor drops Host, because
        // it takes the host from the endpoint, and it drops content-length only when the value is
        // 0.
        for (Header header : request.getAllHeaders()) {
            // The content length is kept out of the signature and put back unchanged below.
            if ("content-length".equalsIgnoreCase(header.getName())) {
                contentLength = header;
            } else {
                headers.put(header.getName(), header.getValue());
            }
        }
        signableRequest.setHeaders(headers);
        if (request instanceof HttpEntityEnclosingRequest) {
            HttpEntityEnclosingRequest entityRequest = (HttpEntityEnclosingRequest) request;
            if (entityRequest.getEntity() != null) {
                ByteArrayOutputStream content = new ByteArrayOutputStream();
                entityRequest.getEntity().writeTo(content);
                signableRequest.setContent(new ByteArrayInputStream(content.toByteArray()));
                BasicHttpEntity entity = new BasicHttpEntity();
                entity.setContent(new ByteArrayInputStream(content.toByteArray()));
                entity.setContentLength(content.size());
                entity.setContentType(entityRequest.getEntity().getContentType());
                entityRequest.setEntity(entity);
            }
        }

        signer.sign(signableRequest, credentialsProvider.getCredentials());

        List<Header> signedHeaders = new ArrayList<Header>();
        for (Map.Entry<String, String> entry : signableRequest.getHeaders().entrySet()) {
            signedHeaders.add(new BasicHeader(entry.getKey(), entry.getValue()));
        }
        if (contentLength != null) {
            signedHeaders.add(contentLength);
        }
        request.setHeaders(signedHeaders.toArray(new Header[0]));
    }
}
