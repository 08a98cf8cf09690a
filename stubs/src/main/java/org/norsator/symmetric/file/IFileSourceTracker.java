/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.file;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.norsator.extension.IExtensionPoint;
import org.norsator.symmetric.model.FileSnapshot;
import org.norsator.symmetric.model.FileTriggerRouter;
import org.norsator.symmetric.model.ProcessInfo;

public interface IFileSourceTracker extends IExtensionPoint {

    boolean handlesDir(String baseDir);

    boolean checkSourceDir(String baseDir);

    DirectorySnapshot trackChanges(FileTriggerRouter fileTriggerRouter, DirectorySnapshot lastSnapshot, ProcessInfo processInfo,
            boolean useCrc);

    boolean handlesFile(File file);

    File createSourceFile(FileSnapshot snapshot);

    InputStream getInputStream(File file) throws IOException;
}
