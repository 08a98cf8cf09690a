/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.ext;

import java.io.IOException;

import org.norsator.db.model.Database;
import org.norsator.extension.IExtensionPoint;
import org.norsator.symmetric.db.ISymmetricDialect;

/**
 * Called around the schema install; the text each call returns is SQL the engine runs.
 */
public interface IDatabaseUpgradeListener extends IExtensionPoint {

    String beforeUpgrade(ISymmetricDialect symmetricDialect, String tablePrefix, Database currentModel, Database desiredModel)
            throws IOException;

    String afterUpgrade(ISymmetricDialect symmetricDialect, String tablePrefix, Database model) throws IOException;
}
