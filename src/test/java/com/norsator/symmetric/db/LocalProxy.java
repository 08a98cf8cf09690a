package com.norsator.symmetric.db;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An HTTPS proxy on a random local port, set as the JVM's proxy while it is open: it records the
 * first line of each request (the CONNECT naming the host a client called) and answers 502, so a
 * cloud client fails fast without a request leaving the machine. Closing it restores the settings.
 * A POST to its /token (where a test's throwaway service-account key sends its client) gets an
 * access token.
 */
public class LocalProxy implements AutoCloseable {

    private static final String[] PROPERTIES = { "https.proxyHost", "https.proxyPort", "http.proxyHost", "http.proxyPort" };

    private final ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());

    private final List<String> requests = new CopyOnWriteArrayList<>();

    private final String[] saved = new String[PROPERTIES.length];

    /** A local port that nothing listens on: a client's connect to it is refused. */
    public static int closedPort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    public LocalProxy() throws IOException {
        Thread thread = new Thread(this::serve, "local-proxy");
        thread.setDaemon(true);
        thread.start();
        for (int i = 0; i < PROPERTIES.length; i++) {
            saved[i] = System.getProperty(PROPERTIES[i]);
            System.setProperty(PROPERTIES[i], i % 2 == 0 ? "127.0.0.1" : String.valueOf(getPort()));
        }
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
                String request = in.readLine();
                int length = 0;
                for (String line = request; line != null && !line.isEmpty(); line = in.readLine()) {
                    if (line.toLowerCase().startsWith("content-length:")) {
                        length = Integer.parseInt(line.substring(15).trim());
                    }
                }
                in.skip(length);
                String answer = "HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\nConnection: close\r\n\r\n";
                if (request != null && request.startsWith("POST /token ")) {
                    String token = "{\"access_token\": \"local\", \"expires_in\": 3600, \"token_type\": \"Bearer\"}";
                    answer = "HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nContent-Length: " + token.length()
                            + "\r\nConnection: close\r\n\r\n" + token;
                } else if (request != null) {
                    requests.add(request);
                }
                OutputStream out = socket.getOutputStream();
                out.write(answer.getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
            } catch (IOException e) {
                // closed, or the client went away
            }
        }
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** The request lines seen so far, e.g. "CONNECT bucket.s3.amazonaws.com:443 HTTP/1.1". */
    public List<String> getRequests() {
        return requests;
    }

    @Override
    public void close() throws IOException {
        for (int i = 0; i < PROPERTIES.length; i++) {
            if (saved[i] == null) {
                System.clearProperty(PROPERTIES[i]);
            } else {
                System.setProperty(PROPERTIES[i], saved[i]);
            }
        }
        server.close();
    }
}
