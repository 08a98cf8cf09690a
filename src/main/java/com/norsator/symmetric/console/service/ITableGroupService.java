/*
 * Declares the store for table groups and their hierarchy entries: readers by writer type, parent,
 * group id, root or table name, and save, copy, rename and delete for both kinds. Each hierarchy
 * reader takes a refresh flag, and clearCache is declared beside them.
 */
package com.norsator.symmetric.console.service;

import com.norsator.symmetric.console.model.TableGroup;
import com.norsator.symmetric.console.model.TableGroupHier;

import java.util.List;
import java.util.Map;

import org.norsator.extension.IBuiltInExtensionPoint;

public interface ITableGroupService extends IBuiltInExtensionPoint {

    List<TableGroup> getTableGroups(boolean withHier);

    List<TableGroupHier> getTableGroupHiers(boolean refresh);

    List<TableGroupHier> getTableGroupHiers(TableGroup.WriterType writerType, boolean refresh);

    List<TableGroupHier> getTableGroupHiersByParentId(String parentId, boolean refresh);

    List<TableGroupHier> getTableGroupHiersByTableGroupId(String tableGroupId, boolean refresh);

    List<TableGroupHier> getRootTableGroupHiers(boolean refresh);

    /**
     * Returns hierarchy lists keyed by string for a source and target node group pair; the other
     * overload adds a writer type.
     */
    Map<String, List<TableGroupHier>> getTableGroupHierByTableName(String sourceNodeGroupId,
            String targetNodeGroupId, boolean refresh);

    Map<String, List<TableGroupHier>> getTableGroupHierByTableName(String sourceNodeGroupId,
            String targetNodeGroupId, TableGroup.WriterType writerType, boolean refresh);

    void saveTableGroup(TableGroup tableGroup);

    /**
     * Copy and rename methods take an existing id plus the object to write.
     */
    void saveTableGroupAsCopy(String tableGroupId, TableGroup tableGroup);

    void renameTableGroup(String tableGroupId, TableGroup tableGroup);

    void saveTableGroupHier(TableGroupHier tableGroupHier);

    void saveTableGroupHierAsCopy(String tableGroupHierId, TableGroupHier tableGroupHier);

    void renameTableGroupHier(String tableGroupHierId, TableGroupHier tableGroupHier);

    void deleteTableGroup(String tableGroupId);

    void deleteTableGroupHier(String tableGroupHierId);

    void clearCache();
}
