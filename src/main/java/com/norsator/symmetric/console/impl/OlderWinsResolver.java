/*
 * Conflict resolver named OLDER_WINS that returns a code snippet skipping the incoming file when
 * the target file was modified earlier than the snapshot's time. Example: a snapshot time of 1000
 * gives "if (targetFile.lastModified() < 1000L)", which sets processFile to false.
 */
package com.norsator.symmetric.console.impl;

import org.norsator.extension.IBuiltInExtensionPoint;
import org.norsator.symmetric.file.IFileConflictResolver;
import org.norsator.symmetric.model.FileSnapshot;

public class OlderWinsResolver implements IBuiltInExtensionPoint, IFileConflictResolver {
    @Override
    public String getName() {
        return "OLDER_WINS";
    }

    @Override
    public String getResolveCommand(FileSnapshot snapshot) {
        StringBuilder command = new StringBuilder("  if (targetFile.lastModified() < ");
        command.append(snapshot.getFileModifiedTime()).append("L) {\n");
        command.append("      processFile = false;\n");
        command.append("}\n");
        return command.toString();
    }
}
