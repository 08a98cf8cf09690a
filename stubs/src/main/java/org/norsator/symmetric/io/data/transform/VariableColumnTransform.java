/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.io.data.transform;

/**
 * The "variable" column transform: the expression names the value the column gets.
 */
public class VariableColumnTransform {

    protected static final String[] OPTIONS = { "system_date", "system_timestamp", "source_node_id", "target_node_id", "null",
            "old_column_value", "source_catalog_name", "source_schema_name", "source_table_name", "source_dml_type", "batch_id" };

    public static String[] getOptions() {
        return OPTIONS.clone();
    }
}
