/*
 * Built-in extension that gives each file sync a zip script tied to the engine. The engine must be
 * injected through setSymmetricEngine before create is called, or the script receives null.
 */
package com.norsator.symmetric.console.impl;

import org.norsator.extension.IBuiltInExtensionPoint;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.ext.ISymmetricEngineAware;
import org.norsator.symmetric.file.FileSyncZipScript;
import org.norsator.symmetric.file.IFileSyncScriptCreator;

public class ZipSyncScriptCreator implements IBuiltInExtensionPoint, ISymmetricEngineAware, 
IFileSyncScriptCreator {
    protected ISymmetricEngine symmetricEngine;

    @Override
    public FileSyncZipScript create(String targetNode) {
        // targetNode is not used, so every node gets the same kind of script.
        return new ZipFileSyncScript(symmetricEngine);
    }

    @Override
    public void setSymmetricEngine(ISymmetricEngine engine) {
        symmetricEngine = engine;
    }
}
