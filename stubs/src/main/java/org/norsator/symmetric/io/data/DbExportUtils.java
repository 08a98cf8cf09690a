/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.io.data;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

import org.norsator.db.model.Column;
import org.norsator.db.model.Table;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.db.sql.Row;

/**
 * Writes the rows of tables as SQL that replaces the rows with the same key.
 */
public class DbExportUtils {

    /**
     * Writes a delete of the row with the same primary key and an insert, per row of each table
     * that exists, in the order given.
     */
    public static void extractConfigurationStandalone(IDatabasePlatform platform, List<String> tableNames, Writer writer)
            throws IOException {
        for (String tableName : tableNames) {
            Table table = platform.readTableFromDatabase(platform.getDefaultCatalog(), platform.getDefaultSchema(), tableName);
            if (table == null) {
                continue;
            }
            Column[] columns = table.getColumns();
            StringBuilder names = new StringBuilder();
            for (int i = 0; i < columns.length; i++) {
                names.append(i > 0 ? ", " : "").append(columns[i].getName());
            }
            for (Row row : platform.getSqlTemplate().query("select * from " + table.getName())) {
                StringBuilder values = new StringBuilder();
                for (int i = 0; i < columns.length; i++) {
                    values.append(i > 0 ? ", " : "").append(literal(row.get(columns[i].getName())));
                }
                StringBuilder key = new StringBuilder();
                for (Column column : table.getPrimaryKeyColumns()) {
                    key.append(key.length() > 0 ? " and " : "").append(column.getName()).append(" = ")
                            .append(literal(row.get(column.getName())));
                }
                if (key.length() > 0) {
                    writer.write("delete from " + tableName + " where " + key + ";\n");
                }
                writer.write("insert into " + tableName + " (" + names + ") values (" + values + ");\n");
            }
        }
        writer.flush();
    }

    protected static String literal(Object value) {
        if (value == null) {
            return "null";
        } else if (value instanceof Number || value instanceof Boolean) {
            return value.toString();
        }
        return "'" + value.toString().replace("'", "''") + "'";
    }
}
