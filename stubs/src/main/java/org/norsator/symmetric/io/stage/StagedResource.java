/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.io.stage;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A staged resource kept in memory until it grows past a threshold, then in a file.
 */
public class StagedResource implements IStagedResource {

    protected File directory;

    protected String path;

    protected File file;

    protected StringBuilder memoryBuffer;

    protected StagingManager stagingManager;

    protected State state = State.CREATE;

    protected long lastUpdateTime = System.currentTimeMillis();

    protected BufferedWriter writer;

    protected OutputStream outputStream;

    protected List<java.io.Closeable> readers = new ArrayList<>();

    public StagedResource(File directory, String path, StagingManager stagingManager) {
        this.directory = directory;
        this.path = path;
        this.stagingManager = stagingManager;
        this.file = new File(directory, path.replace('/', File.separatorChar) + ".create");
        File done = new File(directory, path.replace('/', File.separatorChar) + ".done");
        if (done.exists()) {
            this.file = done;
            this.state = State.DONE;
        }
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public boolean exists() {
        return (file != null && file.exists()) || (memoryBuffer != null && memoryBuffer.length() > 0);
    }

    @Override
    public boolean isFileResource() {
        return file != null && file.exists();
    }

    @Override
    public State getState() {
        return state;
    }

    @Override
    public void setState(State state) {
        if (state == State.DONE && file.exists()) {
            File done = new File(directory, path.replace('/', File.separatorChar) + ".done");
            if (!file.equals(done)) {
                done.delete();
                file.renameTo(done);
                file = done;
            }
        }
        this.state = state;
        refreshLastUpdateTime();
    }

    @Override
    public long getSize() {
        if (file != null && file.exists()) {
            return file.length();
        }
        return memoryBuffer == null ? 0 : memoryBuffer.length();
    }

    @Override
    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    @Override
    public void refreshLastUpdateTime() {
        lastUpdateTime = System.currentTimeMillis();
    }

    @Override
    public File getFile() {
        return file;
    }

    @Override
    public InputStream getInputStream() {
        try {
            InputStream in = file.exists() ? new FileInputStream(file)
                    : new ByteArrayInputStream((memoryBuffer == null ? "" : memoryBuffer.toString()).getBytes(StandardCharsets.UTF_8));
            readers.add(in);
            return in;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public BufferedReader getReader() {
        try {
            BufferedReader reader = createReader();
            readers.add(reader);
            return reader;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    protected BufferedReader createReader() throws IOException {
        if (file.exists()) {
            return new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
        }
        return new BufferedReader(new StringReader(memoryBuffer == null ? "" : memoryBuffer.toString()));
    }

    @Override
    public OutputStream getOutputStream() {
        return getOutputStream(false);
    }

    @Override
    public OutputStream getOutputStream(boolean append) {
        try {
            // The stream stays open until close(), so writers that ask for it per row append.
            if (outputStream == null) {
                file.getParentFile().mkdirs();
                outputStream = new FileOutputStream(file, append);
            }
            return outputStream;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public BufferedWriter getWriter(long threshold) {
        if (writer == null) {
            if (memoryBuffer == null) {
                memoryBuffer = new StringBuilder();
            }
            writer = createWriter(threshold);
        }
        return writer;
    }

    protected BufferedWriter createWriter(long threshold) {
        return new BufferedWriter(new ThresholdFileWriter(threshold, memoryBuffer, file));
    }

    @Override
    public void close() {
        try {
            if (writer != null) {
                writer.close();
                writer = null;
            }
            if (outputStream != null) {
                outputStream.close();
                outputStream = null;
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        closeReaders();
    }

    @Override
    public void closeReaders() {
        for (java.io.Closeable reader : readers) {
            try {
                reader.close();
            } catch (IOException e) {
            }
        }
        readers.clear();
    }

    @Override
    public boolean delete() {
        close();
        boolean deleted = !file.exists() || file.delete();
        if (memoryBuffer != null) {
            memoryBuffer.setLength(0);
        }
        stagingManager.removeResourcePath(path);
        return deleted;
    }

    @Override
    public String toString() {
        return path;
    }
}
