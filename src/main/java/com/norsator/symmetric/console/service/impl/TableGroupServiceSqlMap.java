/*
 * Registers the named SQL statements that read and maintain table groups and their hierarchy rows.
 * Table names are written as $(table_group) and $(table_group_hier) tokens, and the platform and
 * table prefix are passed to the superclass.
 */
package com.norsator.symmetric.console.service.impl;

import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.symmetric.service.impl.AbstractSqlMap;

public class TableGroupServiceSqlMap extends AbstractSqlMap {

    public TableGroupServiceSqlMap(IDatabasePlatform platform, String tablePrefix) {
        super(platform, tablePrefix);
        putSql("selectTableGroups", "select * from $(table_group)");
        putSql("selectTableGroupHiers", "select * from $(table_group_hier)");
        // Bare where clauses with no select of their own. Each takes one parameter.
        putSql("whereIdLikeSql", "where id like ?");
        putSql("whereParentIdEqualsSql", "where parent_id = ?");

        String tableGroupColumnNames = "id, source_node_group_id, target_node_group_id, description, writer_type, "
        		+ "last_update_time, last_update_by, create_time, create_by";
        // Nine placeholders, one for each column in tableGroupColumnNames and in the same order.
        String values = "?, ?, ?, ?, ?, ?, ?, ?, ?";
        putSql("insertTableGroupSql", "insert into $(table_group) (" + tableGroupColumnNames
                + ") values (" + values + ")");
        
        // create_time and create_by are left out, so an update keeps the original creation values.
        // id is bound last, after the six set values, for seven parameters in all.
        String columnEqualValues = "source_node_group_id = ?, target_node_group_id = ?, description = ?, "
                + "writer_type = ?, last_update_time = ?, last_update_by = ? where id = ?";
        putSql("updateTableGroupSql", "update $(table_group) set " + columnEqualValues);
        
        putSql("deleteTableGroupSql", "delete from $(table_group) where id = ?");
        
        String tableGroupHierColumnNames = "id, table_group_id, source_catalog_name, source_schema_name, "
        		+ "source_table_name, parent_id, relation_type, primary_column_names, local_column_names, "
        		+ "parent_column_names, last_update_time, "
        		+ "last_update_by, create_time, create_by";
        // Fourteen placeholders matching the fourteen hierarchy columns listed above.
        String tableGroupHierValues = "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?";
        putSql("insertTableGroupHierSql", "insert into $(table_group_hier) (" + tableGroupHierColumnNames
                + ") values (" + tableGroupHierValues + ")");
        
        // Eleven set values followed by id, for twelve parameters in all. As with groups, the
        // creation columns are not updated.
        String columnEqualTableGroupHierValues = "table_group_id = ?, source_catalog_name = ?, "
        		+ "source_schema_name = ?, source_table_name = ?, parent_id = ?, relation_type = ?, "
                + "primary_column_names = ?, local_column_names = ?, parent_column_names = ?, last_update_time = ?, "
        		+ "last_update_by = ? where id = ?";
        putSql("updateTableGroupHierSql", "update $(table_group_hier) set " + columnEqualTableGroupHierValues);
        
        putSql("deleteTableGroupHierSql", "delete from $(table_group_hier) where id = ?");
        putSql("deleteTableGroupHiersByTableGroupIdSql", "delete from $(table_group_hier) where table_group_id = ?");
        // The new id is bound first and the old id second. Every hierarchy row of one table group
        // is moved to another.
        putSql("updateTableGroupIdSql", "update $(table_group_hier) set table_group_id = ? where table_group_id = ?");
        // Uses the same new-then-old parameter order to move child rows from one parent id to
        // another.
        putSql("updateTableGroupHierIdSql", "update $(table_group_hier) set parent_id = ? where parent_id = ?");
    }
}
