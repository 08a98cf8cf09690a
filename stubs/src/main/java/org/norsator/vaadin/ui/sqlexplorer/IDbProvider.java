/* Stand-in for the host's UI library, not the real one: only the members that the project calls. */
package org.norsator.vaadin.ui.sqlexplorer;

import java.io.Serializable;
import java.util.List;

public interface IDbProvider extends Serializable {

    List<IDb> getDatabases();
}
