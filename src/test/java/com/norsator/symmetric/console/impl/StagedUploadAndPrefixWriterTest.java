/*
 * Three tests run without outside services. In the first, a JDK HttpServer on a free loopback port
 * acts as the S3 endpoint: it keeps PUT bodies by path, decoding aws-chunked bodies through
 * unchunk and chunkSize, answers each PUT with an MD5 ETag, and records DELETE paths while
 * S3Uploader uploads a staged file and deletes it. In the second, the Azure uploader's traffic
 * goes through LocalProxy, and the test checks that both upload and cleanup reached the account's
 * blob host. In the third, DynamicPrefixDatabaseWriter receives a batch in the order open, start
 * batch, start table, write, end table, end batch, close, and the H2 table content is checked.
 */
package com.norsator.symmetric.console.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsator.symmetric.db.LocalProxy;
import com.norsator.symmetric.db.ProDatabasePlatformFactory;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.norsator.db.model.Table;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.db.sql.SqlTemplateSettings;
import org.norsator.db.util.BasicDataSourceFactory;
import org.norsator.db.util.BinaryEncoding;
import org.norsator.properties.TypedProperties;
import org.norsator.symmetric.io.data.Batch;
import org.norsator.symmetric.io.data.CsvData;
import org.norsator.symmetric.io.data.DataContext;
import org.norsator.symmetric.io.data.DataEventType;
import org.norsator.symmetric.io.stage.IStagedResource;
import org.norsator.symmetric.io.stage.StagingManager;

/**
 * A staged file goes to an S3 endpoint on this machine and is deleted there again, and to Azure
 * storage as far as the storage client's call; the
 * dynamic table-prefix writer loads a batch into H2.
 */
class StagedUploadAndPrefixWriterTest {

    @Test
    void stagedFileIsUploadedToTheS3EndpointAndDeleted(@TempDir Path staging) throws Exception {
        // Concurrent collections are used because the handler runs on the server's threads while
        // the test thread reads them.
        Map<String, String> objects = new ConcurrentHashMap<>();
        List<String> deleted = new CopyOnWriteArrayList<>();
        // Port 0 lets the system pick a free port, which is read back when the endpoint URL is
        // built.
        HttpServer s3 = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s3.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if ("PUT".equals(exchange.getRequestMethod())) {
                byte[] body = exchange.getRequestBody().readAllBytes();
                // This header marks an aws-chunked body, so the signed chunk framing is stripped
                // and only the payload is stored and hashed.
                if (exchange.getRequestHeaders().containsKey("x-amz-decoded-content-length")) {
                    body = unchunk(body);
                }
                objects.put(path, new String(body, StandardCharsets.UTF_8));
                try {
                    exchange.getResponseHeaders().add("ETag", "\"" + HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(body)) + "\"");
                } catch (java.security.NoSuchAlgorithmException e) {
                    throw new java.io.IOException(e);
                }
                // A length of -1 sends the response without a body.
                exchange.sendResponseHeaders(200, -1);
            } else {
                if ("DELETE".equals(exchange.getRequestMethod())) {
                    deleted.add(path);
                }
                // Every method other than PUT gets an empty 204; only DELETE paths are recorded.
                exchange.sendResponseHeaders(204, -1);
            }
            exchange.close();
        });
        s3.start();
        try {
            // Batch id 42 gives the object name 0000000042.done after the upload, a zero-padded id
            // plus the DONE state's suffix, as the assertion shows.
            IStagedResource resource = new StagingManager(staging.toString()).create("load", "001", 42L);
            try (OutputStream out = resource.getOutputStream()) {
                out.write("1,\"Ann\"\n".getBytes(StandardCharsets.UTF_8));
            }
            resource.setState(IStagedResource.State.DONE);
            S3Uploader uploader = new S3Uploader();
            uploader.uploadFile(resource, "stage-bucket", "key", "secret", "http://127.0.0.1:" + s3.getAddress().getPort(), "us-east-1");
            // Map equality requires exactly one object, stored path-style under the bucket with
            // the staged content unchanged.
            assertEquals(Map.of("/stage-bucket/0000000042.done", "1,\"Ann\"\n"), objects);
            uploader.deleteUploadedObject("stage-bucket");
            // The delete is expected to name the same path the upload stored.
            assertEquals(List.of("/stage-bucket/0000000042.done"), deleted);
        } finally {
            s3.stop(0);
        }
    }

    /**
     * The upload calls the account's blob host (through a local proxy that refuses it) and only logs
     * the failure; cleanup then deletes the blob the upload named. The storage client waits up to a
     * minute between its retries: the interrupt flag cuts those waits short, it retries at once.
     */
    @Test
    void stagedFileIsUploadedToAzureAndCleanedUp(@TempDir Path staging) throws Exception {
        IStagedResource resource = new StagingManager(staging.toString()).create("load", "001", 43L);
        try (OutputStream out = resource.getOutputStream()) {
            out.write("1,\"Ann\"\n".getBytes(StandardCharsets.UTF_8));
        }
        resource.setState(IStagedResource.State.DONE);
        try (LocalProxy proxy = new LocalProxy()) {
            AzureBlobUploader uploader = new AzureBlobUploader();
            // The interrupt is set just before the upload so that the client's retry waits end at
            // once.
            Thread.currentThread().interrupt();
            uploader.upload("stageaccount", "a2V5", "stage-container", resource, "0000000043.done");
            // The request count is taken after the upload so that the assertion can require
            // cleanup to add requests of its own.
            int uploadCalls = proxy.getRequests().size();
            uploader.cleanup();
            assertTrue(uploadCalls > 0 && proxy.getRequests().size() > uploadCalls, proxy.getRequests().toString());
            // Comparing as a set shows that every request, from both upload and cleanup, was a
            // CONNECT tunnel to the same blob host.
            assertEquals(Set.of("CONNECT stageaccount.blob.core.windows.net:443 HTTP/1.1"), Set.copyOf(proxy.getRequests()));
        } finally {
            // Thread.interrupted clears the flag, which would otherwise be left on the JUnit
            // thread for later tests.
            Thread.interrupted();
        }
    }

    /** The payload of an aws-chunked body: each chunk is "size;chunk-signature=...\r\n" then its bytes and "\r\n". */
    private static byte[] unchunk(byte[] body) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(body));
        // For the body 8;chunk-signature=ab CRLF, then the 8 bytes 1,"Ann" and a newline, then
        // CRLF, then 0;chunk-signature=cd CRLF, the first pass copies 8 bytes and the size 0 ends
        // the loop.
        for (int size = chunkSize(in); size > 0; size = chunkSize(in)) {
            byte[] chunk = new byte[size];
            in.readFully(chunk);
            out.write(chunk);
            // Skips the CRLF that closes each chunk's data, so the next read starts at the next
            // size line.
            in.skipBytes(2);
        }
        return out.toByteArray();
    }

    private static int chunkSize(InputStream in) throws java.io.IOException {
        StringBuilder line = new StringBuilder();
        // Reads up to the newline; the carriage return stays in the line and is cut off by the
        // split on ";" or by trim.
        for (int c = in.read(); c != '\n' && c != -1; c = in.read()) {
            line.append((char) c);
        }
        // The size is hexadecimal, so "3e8" would mean 1000 bytes; an empty line at the end of the
        // stream throws NumberFormatException.
        return Integer.parseInt(line.toString().split(";")[0].trim(), 16);
    }

    @Test
    void prefixWriterLoadsABatchIntoTheTargetTable() {
        TypedProperties properties = new TypedProperties();
        properties.setProperty("db.driver", "org.h2.Driver");
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after the writer's connections
        // close, so the final query still sees the rows.
        properties.setProperty("db.url", "jdbc:h2:mem:prefix_writer;DB_CLOSE_DELAY=-1");
        properties.setProperty("db.user", "sa");
        properties.setProperty("db.password", "");
        SqlTemplateSettings settings = new SqlTemplateSettings();
        settings.setProperties(properties);
        IDatabasePlatform platform = ProDatabasePlatformFactory.getInstance().create(BasicDataSourceFactory.create(properties), settings, false, false, false, false);
        platform.getSqlTemplate().update("create table prefix_customer (id integer primary key, name varchar(50))");

        DynamicPrefixDatabaseWriter writer = new DynamicPrefixDatabaseWriter(platform, platform, "sym");
        Batch batch = new Batch(Batch.BatchType.LOAD, 1, "default", BinaryEncoding.NONE, "000", "001", false);
        // The table is declared with id as its key column, which is what the update row below is
        // matched on.
        Table table = new Table(null, null, "prefix_customer", new String[] { "id", "name" }, new String[] { "id" });
        writer.open(new DataContext(batch));
        writer.start(batch);
        writer.start(table);
        writer.write(new CsvData(DataEventType.INSERT, new String[] { "1", "Ann" }));
        writer.write(new CsvData(DataEventType.INSERT, new String[] { "2", "Bob" }));
        // The update on key 2 replaces Bob with Bea, so the table ends with two rows and not
        // three.
        writer.write(new CsvData(DataEventType.UPDATE, new String[] { "2", "Bea" }));
        writer.end(table);
        writer.end(batch, false);
        writer.close();

        // listagg ordered by id yields "Ann,Bea" only if both inserts and the update were applied.
        assertEquals("Ann,Bea", platform.getSqlTemplate().queryForObject(
                "select listagg(name, ',') within group (order by id) from prefix_customer", String.class));
    }
}
