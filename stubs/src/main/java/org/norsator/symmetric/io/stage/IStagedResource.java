/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.io.stage;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A staged batch file: written once, then read back; small ones stay in memory.
 */
public interface IStagedResource {

    enum State {
        CREATE, DONE
    }

    String getPath();

    boolean exists();

    boolean isFileResource();

    State getState();

    void setState(State state);

    long getSize();

    long getLastUpdateTime();

    void refreshLastUpdateTime();

    File getFile();

    InputStream getInputStream();

    BufferedReader getReader();

    OutputStream getOutputStream();

    OutputStream getOutputStream(boolean append);

    BufferedWriter getWriter(long threshold);

    void close();

    void closeReaders();

    boolean delete();
}
