/* Stand-in for the host's UI library, not the real one: only the members that the project calls. */
package org.norsator.vaadin.ui.common;

import java.io.Serializable;
import java.util.List;

/**
 * Rows of cells under a header, as an export reads them.
 */
public interface IDataProvider<T> extends Serializable {

    List<String> getHeaders();

    List<List<Object>> getRows();
}
