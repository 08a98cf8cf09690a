/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.file;

import org.norsator.extension.IExtensionPoint;
import org.norsator.symmetric.model.FileSnapshot;

public interface IFileConflictResolver extends IExtensionPoint {

    String getName();

    String getResolveCommand(FileSnapshot snapshot);
}
