/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric;

import java.io.File;
import java.util.List;
import java.util.Properties;

import org.norsator.db.model.Table;
import org.norsator.extension.IProcessInfoListener;
import org.norsator.symmetric.common.TableConstants;

/**
 * An engine built from its properties, outside the web application.
 */
public class ClientSymmetricEngine extends AbstractSymmetricEngine {

    public ClientSymmetricEngine(File propertiesFile, boolean registerEngine) {
        super(propertiesFile, registerEngine);
    }

    public ClientSymmetricEngine(Properties properties, boolean registerEngine) {
        super(properties, registerEngine);
    }

    /**
     * Drops the engine's tables, telling the listener how many of them are done.
     */
    public void uninstall(IProcessInfoListener listener) {
        List<String> tables = new java.util.ArrayList<>(TableConstants.getTables(getTablePrefix()));
        int done = 0;
        for (String name : tables) {
            Table table = platform.readTableFromDatabase(platform.getDefaultCatalog(), platform.getDefaultSchema(), name);
            if (table != null) {
                platform.getSqlTemplate().update("drop table " + table.getName());
            }
            if (listener != null) {
                listener.changeDataCount(tables.size(), ++done);
            }
        }
        uninstall();
    }
}
