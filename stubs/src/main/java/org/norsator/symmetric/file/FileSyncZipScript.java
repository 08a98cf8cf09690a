/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.file;

import org.norsator.symmetric.ISymmetricEngine;

/**
 * The script that unpacks a file sync batch at its target.
 */
public abstract class FileSyncZipScript {

    protected ISymmetricEngine engine;

    public FileSyncZipScript(ISymmetricEngine engine) {
        this.engine = engine;
    }
}
