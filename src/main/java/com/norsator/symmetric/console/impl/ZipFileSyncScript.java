package com.norsator.symmetric.console.impl;

import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.file.FileSyncZipScript;

/**
 * The script that ZipSyncScriptCreator hands the engine for unpacking a file sync batch at its
 * target node.
 */
public class ZipFileSyncScript extends FileSyncZipScript {

    public ZipFileSyncScript(ISymmetricEngine engine) {
        super(engine);
    }
}
