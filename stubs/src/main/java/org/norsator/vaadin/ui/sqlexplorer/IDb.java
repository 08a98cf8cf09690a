/* Stand-in for the host's UI library, not the real one: only the members that the project calls. */
package org.norsator.vaadin.ui.sqlexplorer;

import java.io.Serializable;

import org.norsator.db.platform.IDatabasePlatform;

/**
 * A database the explorer can query.
 */
public interface IDb extends Serializable {

    String getName();

    IDatabasePlatform getPlatform();
}
