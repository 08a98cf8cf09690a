/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.service.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.norsator.db.sql.Row;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.io.data.transform.TransformColumn;
import org.norsator.symmetric.io.data.transform.TransformPoint;
import org.norsator.symmetric.io.data.transform.TransformTable;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.service.ITransformService;

/**
 * Table transforms and their columns, in the transform_table and transform_column tables.
 */
public class TransformService extends AbstractService implements ITransformService {

    /**
     * A table transform for the tables of one group link.
     */
    public static class TransformTableNodeGroupLink extends TransformTable {

        private static final long serialVersionUID = 1L;

        protected NodeGroupLink nodeGroupLink;

        public NodeGroupLink getNodeGroupLink() {
            return nodeGroupLink;
        }

        public void setNodeGroupLink(NodeGroupLink nodeGroupLink) {
            this.nodeGroupLink = nodeGroupLink;
        }
    }

    protected static final String[] BUILT_IN_COLUMN_TRANSFORM_TYPES = { "additive", "bleft", "bsh", "clarionDateTime",
            "columnsToRowsKey", "columnsToRowsValue", "const", "copy", "copyIfChanged", "deletedColumns", "identity", "isBlank",
            "isEmpty", "isNull", "java", "json", "left", "lookup", "math", "multiply", "parameter", "remove", "substr", "trim",
            "valueMap", "variable" };

    protected ModelTable<TransformColumn> columnTable = new ModelTable<>(this, "transform_column", TransformColumn.class,
            TransformColumn::new, "transform_id, transform_order");

    protected Map<String, TransformTableNodeGroupLink> transforms = new ModelTable<TransformTableNodeGroupLink>(this, "transform_table",
            TransformTableNodeGroupLink.class, TransformTableNodeGroupLink::new, "transform_order, transform_id") {
        @Override
        protected TransformTableNodeGroupLink toModel(Row row) {
            TransformTableNodeGroupLink transform = super.toModel(row);
            transform.setTransformColumns(columnTable.select("transform_id = ?", transform.getTransformId()));
            return transform;
        }

        @Override
        public void insert(TransformTableNodeGroupLink transform) {
            super.insert(transform);
            for (TransformColumn column : transform.getTransformColumns()) {
                columnTable.insert(column);
            }
        }

        @Override
        public int delete(TransformTableNodeGroupLink transform) {
            columnTable.delete("transform_id = ?", transform.getTransformId());
            return super.delete(transform);
        }
    }.asMap(TransformTable::getTransformId);

    public TransformService(ISymmetricEngine engine) {
        super(engine);
    }

    public static Set<String> getBuiltInColumnTransformTypes() {
        return new LinkedHashSet<>(Arrays.asList(BUILT_IN_COLUMN_TRANSFORM_TYPES));
    }

    @Override
    public synchronized List<TransformTableNodeGroupLink> getTransformTables(boolean includeColumns) {
        return new ArrayList<>(transforms.values());
    }

    @Override
    public List<TransformTableNodeGroupLink> getTransformTables(boolean includeColumns, boolean replaceTokens) {
        return getTransformTables(includeColumns);
    }

    @Override
    public synchronized List<TransformColumn> getTransformColumnsForTable(String transformId) {
        TransformTableNodeGroupLink transform = transforms.get(transformId);
        return transform == null ? new ArrayList<>() : new ArrayList<>(transform.getTransformColumns());
    }

    @Override
    public Map<String, Object> getColumnTransforms() {
        Map<String, Object> map = new LinkedHashMap<>();
        for (String type : BUILT_IN_COLUMN_TRANSFORM_TYPES) {
            map.put(type, type);
        }
        return map;
    }

    @Override
    public List<TransformTableNodeGroupLink> findTransformsFor(NodeGroupLink link, TransformPoint transformPoint) {
        List<TransformTableNodeGroupLink> list = new ArrayList<>();
        for (TransformTableNodeGroupLink transform : getTransformTables(true)) {
            if ((link == null || link.equals(transform.getNodeGroupLink()))
                    && (transformPoint == null || transformPoint == transform.getTransformPoint())) {
                list.add(transform);
            }
        }
        return list;
    }

    @Override
    public List<TransformTableNodeGroupLink> findTransformsFor(String sourceNodeGroupId, String targetNodeGroupId, String table) {
        List<TransformTableNodeGroupLink> list = new ArrayList<>();
        for (TransformTableNodeGroupLink transform : findTransformsFor(new NodeGroupLink(sourceNodeGroupId, targetNodeGroupId), null)) {
            if (table == null || table.equalsIgnoreCase(transform.getSourceTableName())) {
                list.add(transform);
            }
        }
        return list;
    }

    @Override
    public synchronized void saveTransformTable(TransformTableNodeGroupLink transformTable, boolean saveTransformColumns) {
        if (transformTable.getCreateTime() == null) {
            transformTable.setCreateTime(new Date());
        }
        transformTable.setLastUpdateTime(new Date());
        TransformTableNodeGroupLink old = transforms.get(transformTable.getTransformId());
        if (!saveTransformColumns && old != null) {
            transformTable.setTransformColumns(old.getTransformColumns());
        }
        for (TransformColumn column : transformTable.getTransformColumns()) {
            column.setTransformId(transformTable.getTransformId());
        }
        transforms.put(transformTable.getTransformId(), transformTable);
    }

    @Override
    public void saveTransformTableAsCopy(String originalId, TransformTableNodeGroupLink transformTable) {
        transformTable.setCreateTime(null);
        saveTransformTable(transformTable, true);
    }

    @Override
    public synchronized void renameTransformTable(String oldId, TransformTableNodeGroupLink transformTable) {
        transforms.remove(oldId);
        saveTransformTable(transformTable, true);
    }

    @Override
    public synchronized void deleteTransformTable(String transformTableId) {
        transforms.remove(transformTableId);
    }

    @Override
    public void clearCache() {
    }
}
