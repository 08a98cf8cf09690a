/* Stand-in for the host engine's library, not the real one: only the members that the project calls. */
package org.norsator.db.platform;

import java.util.List;

import org.norsator.db.alter.IModelChange;
import org.norsator.db.model.Database;

/**
 * Sees, and may change, the changes that alter the current model into the desired one before
 * their DDL is written.
 */
public interface IAlterDatabaseInterceptor {

    List<IModelChange> intercept(List<IModelChange> detectedChanges, Database currentModel, Database desiredModel);
}
