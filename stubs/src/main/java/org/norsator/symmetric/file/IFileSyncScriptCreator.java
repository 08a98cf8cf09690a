/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.file;

import org.norsator.extension.IExtensionPoint;

public interface IFileSyncScriptCreator extends IExtensionPoint {

    FileSyncZipScript create(String targetNode);
}
