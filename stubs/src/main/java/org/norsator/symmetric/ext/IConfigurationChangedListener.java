/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.ext;

import org.norsator.db.model.Table;
import org.norsator.extension.IExtensionPoint;
import org.norsator.symmetric.io.data.CsvData;
import org.norsator.util.Context;

public interface IConfigurationChangedListener extends IExtensionPoint {

    void handleChange(Context context, Table table, CsvData data);

    void contextCommitted(Context context);

    void contextComplete(Context context);
}
