/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.io.stage;

import java.io.File;
import java.io.IOException;

/**
 * A lock file beside a staged file, held while the staged file is read.
 */
public class StagingFileLock {

    protected File lockFile;

    protected boolean acquired;

    public StagingFileLock(File lockFile) {
        this.lockFile = lockFile;
        try {
            lockFile.getParentFile().mkdirs();
            this.acquired = lockFile.createNewFile();
        } catch (IOException e) {
            this.acquired = false;
        }
    }

    public boolean isAcquired() {
        return acquired;
    }

    public void releaseLock() {
        if (acquired) {
            lockFile.delete();
            acquired = false;
        }
    }
}
