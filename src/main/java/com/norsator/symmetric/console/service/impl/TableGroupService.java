/*
 * Loads table groups and their table hierarchies from configuration tables and caches them under
 * one monitor with a time-based expiry. Hierarchies are linked to their groups and parents,
 * indexed by source and target node group and table name, and for groups whose source node group
 * is this node's group each hierarchy gets a generated select statement joining the group's
 * tables. Write methods save with update-then-insert, copy trees under ids with a free numeric
 * suffix, rename, and delete recursively. setSymmetricEngine must run before any other method,
 * since every collaborator field is null until then.
 */
package com.norsator.symmetric.console.service.impl;

import com.norsator.symmetric.console.model.TableGroup;
import com.norsator.symmetric.console.model.TableGroupHier;
import com.norsator.symmetric.console.service.ITableGroupService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.Strings;
import org.norsator.db.model.Table;
import org.norsator.db.platform.DatabaseInfo;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.db.sql.ISqlRowMapper;
import org.norsator.db.sql.ISqlTemplate;
import org.norsator.db.sql.Row;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.ext.ISymmetricEngineAware;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.TriggerHistory;
import org.norsator.symmetric.service.IConfigurationService;
import org.norsator.symmetric.service.IParameterService;
import org.norsator.symmetric.service.ITriggerRouterService;
import org.norsator.symmetric.service.impl.ISqlMap;
import org.norsator.util.LinkedCaseInsensitiveMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each getter checks staleness once without the lock and again inside it, so callers that do not
 * pass refreshCache and queue behind a reload reuse its result instead of querying again.
 */
public class TableGroupService implements ITableGroupService, ISymmetricEngineAware {

    private final Logger log = LoggerFactory.getLogger(getClass());

    private IConfigurationService configurationService;
    private IParameterService parameterService;
    private ITriggerRouterService triggerRouterService;
    private IDatabasePlatform platform;
    private ISqlTemplate sqlTemplate;
    private ISqlMap sql;

    /**
     * Replaced whole on each reload; null until the first load, which forces a query.
     */
    private List<TableGroup> tableGroups;
    private List<TableGroupHier> tableGroupHiers;
    /**
     * Keyed first by "sourceNodeGroupId:targetNodeGroupId" of the table group, then by the
     * lowercased fully qualified source table name, with every hier for that table in the list.
     */
    private Map<String, Map<String, List<TableGroupHier>>> tableGroupHierMap;
    /**
     * Epoch milliseconds of the last load; zero, initially or after clearCache, makes the elapsed
     * time exceed any timeout up to the current time.
     */
    private long tableGroupsCacheTime;
    private long tableGroupHiersCacheTime;
    private long tableGroupHierMapCacheTime;

    @Override
    public void setSymmetricEngine(ISymmetricEngine engine) {
        this.configurationService = engine.getConfigurationService();
        this.parameterService = engine.getParameterService();
        this.triggerRouterService = engine.getTriggerRouterService();
        // Table metadata and quoting for the generated group SQL come from the target platform,
        // while the SQL map for this service's own tables is built on the engine dialect's
        // platform with the table prefix.
        this.platform = engine.getTargetDialect().getTargetPlatform();
        this.sqlTemplate = engine.getSqlTemplate();
        this.sql = new TableGroupServiceSqlMap(engine.getSymmetricDialect().getPlatform(), engine.getTablePrefix());
    }

    @Override
    public List<TableGroup> getTableGroups(boolean refreshCache) {
        // The same cache.transform.time.ms value bounds all three caches.
        long cacheTimeoutInMs = parameterService.getLong("cache.transform.time.ms");
        if (refreshCache || System.currentTimeMillis() - tableGroupsCacheTime >= cacheTimeoutInMs || tableGroups == null) {
            synchronized (this) {
                if (refreshCache || System.currentTimeMillis() - tableGroupsCacheTime >= cacheTimeoutInMs || tableGroups == null) {
                    // Node group links are read once per reload and given to the mapper, which
                    // resolves each row's source and target ids against them.
                    tableGroups = sqlTemplate.query(getSql("selectTableGroups"),
                            new TableGroupMapper(configurationService.getNodeGroupLinks(false)));
                    tableGroupsCacheTime = System.currentTimeMillis();
                }
            }
        }
        return tableGroups;
    }

    /**
     * A new map per call, so callers may change it; a later group with a duplicate id replaces an
     * earlier one.
     */
    protected Map<String, TableGroup> getTableGroupsMap(boolean refreshCache) {
        List<TableGroup> tableGroups = getTableGroups(refreshCache);
        Map<String, TableGroup> tableGroupsMap = new HashMap<String, TableGroup>();
        for (TableGroup tableGroup : tableGroups) {
            tableGroupsMap.put(tableGroup.getId(), tableGroup);
        }
        return tableGroupsMap;
    }

    @Override
    public List<TableGroupHier> getTableGroupHiers(boolean refreshCache) {
        long cacheTimeoutInMs = parameterService.getLong("cache.transform.time.ms");
        if (refreshCache || System.currentTimeMillis() - tableGroupHiersCacheTime >= cacheTimeoutInMs || tableGroupHiers == null) {
            synchronized (this) {
                if (refreshCache || System.currentTimeMillis() - tableGroupHiersCacheTime >= cacheTimeoutInMs || tableGroupHiers == null) {
                    tableGroupHiers = sqlTemplate.query(getSql("selectTableGroupHiers"),
                            new TableGroupHierMapper());
                    // refreshCache is passed on, so a forced hierarchy reload also forces a group
                    // reload; a hier whose group id is unknown gets a null group, which the
                    // writer-type filters skip.
                    Map<String, TableGroup> tableGroupsMap = getTableGroupsMap(refreshCache);
                    for (TableGroupHier tableGroupHier : tableGroupHiers) {
                        tableGroupHier.setTableGroup(tableGroupsMap.get(tableGroupHier.getTableGroupId()));
                    }
                    tableGroupHiersCacheTime = System.currentTimeMillis();
                }
            }
        }
        // Runs on every call, even on a cache hit, so parent links reflect this full list even
        // after buildTableGroupHierMap has relinked the same objects within its filtered subset.
        // Collectors.toMap throws IllegalStateException if two rows share an id, and a null or
        // unmatched parent id leaves the parent null, which makes the hier a root.
        Map<String, TableGroupHier> map = tableGroupHiers.stream().collect(Collectors.toMap(TableGroupHier::getId, Function.identity()));
        for (TableGroupHier tableGroupHier : map.values()) {
            tableGroupHier.setParent(map.get(tableGroupHier.getParentId()));
        }
        return tableGroupHiers;
    }

    @Override
    public List<TableGroupHier> getTableGroupHiers(TableGroup.WriterType writerType, boolean refreshCache) {
        List<TableGroupHier> list = getTableGroupHiers(refreshCache);
        List<TableGroupHier> filteredList = new ArrayList<>();
        for (TableGroupHier tableGroupHier : list) {
            TableGroup tableGroup = tableGroupHier.getTableGroup();
            // Compared by enum identity, so a null writerType matches only resolved groups whose
            // writer type is null.
            if (tableGroup != null && tableGroup.getWriterType() == writerType) {
                filteredList.add(tableGroupHier);
            }
        }
        return filteredList;
    }

    @Override
    public List<TableGroupHier> getTableGroupHiersByParentId(String parentId, boolean refreshCache) {
        List<TableGroupHier> list = getTableGroupHiers(refreshCache);
        List<TableGroupHier> filteredList = new ArrayList<>();
        for (TableGroupHier tableGroupHier : list) {
            // Strings.CS.equals is case-sensitive and null-safe, so a null parentId returns the
            // hiers that have no parent id.
            if (Strings.CS.equals(tableGroupHier.getParentId(), parentId)) {
                filteredList.add(tableGroupHier);
            }
        }
        return filteredList;
    }

    @Override
    public List<TableGroupHier> getTableGroupHiersByTableGroupId(String tableGroupId, boolean refreshCache) {
        List<TableGroupHier> list = getTableGroupHiers(refreshCache);
        List<TableGroupHier> filteredList = new ArrayList<>();
        for (TableGroupHier tableGroupHier : list) {
            if (Strings.CS.equals(tableGroupHier.getTableGroupId(), tableGroupId)) {
                filteredList.add(tableGroupHier);
            }
        }
        return filteredList;
    }

    @Override
    public List<TableGroupHier> getRootTableGroupHiers(boolean refreshCache) {
        List<TableGroupHier> roots = new ArrayList<TableGroupHier>();
        for (TableGroupHier tableGroupHier : getTableGroupHiers(refreshCache)) {
            // getRootParent follows the parent links just set; hiers of one tree share a root, and
            // contains keeps one entry per root in order of first appearance.
            TableGroupHier root = tableGroupHier.getRootParent();
            if (!roots.contains(root)) {
                roots.add(root);
            }
        }
        return roots;
    }

    @Override
    public Map<String, List<TableGroupHier>> getTableGroupHierByTableName(String sourceNodeGroupId, String targetNodeGroupId,
            boolean refreshCache) {
        long cacheTimeoutInMs = parameterService.getLong("cache.transform.time.ms");
        // refreshCache, age, a null map or clearCache trigger a rebuild here. refreshCache is also
        // passed down to the hierarchy load.
        if (refreshCache || System.currentTimeMillis() - tableGroupHierMapCacheTime >= cacheTimeoutInMs || tableGroupHierMap == null) {
            synchronized (this) {
                if (refreshCache || System.currentTimeMillis() - tableGroupHierMapCacheTime >= cacheTimeoutInMs || tableGroupHierMap == null) {
                    // Copied because buildTableGroupHierMap removes hiers with an unknown group
                    // through its iterator, which on the cached list would shrink what
                    // getTableGroupHiers returns. The elements are still the cached objects, so
                    // the links, aliases and group SQL set during the build land on them.
                    List<TableGroupHier> tableGroupHiers = new ArrayList<>(getTableGroupHiers(refreshCache));
                    tableGroupHierMap = buildTableGroupHierMap(tableGroupHiers);
                    tableGroupHierMapCacheTime = System.currentTimeMillis();
                }
            }
        }
        // Null when no group links that source and target pair.
        return tableGroupHierMap.get(sourceNodeGroupId + ":" + targetNodeGroupId);
    }

    /**
     * Hiers whose table group is not found are removed from the passed list in place; parents are
     * relinked among the kept hiers only, and group SQL is built last because it walks those
     * parent links.
     */
    protected Map<String, Map<String, List<TableGroupHier>>> buildTableGroupHierMap(List<TableGroupHier> tableGroupHiers) {
        Map<String, Map<String, List<TableGroupHier>>> map = new HashMap<String, Map<String, List<TableGroupHier>>>();
        Map<String, TableGroupHier> tableGroupHiersById = new HashMap<String, TableGroupHier>();
        // false lets the group cache follow its own expiry, so it can still reload here when
        // stale.
        Map<String, TableGroup> tableGroupsMap = getTableGroupsMap(false);
        for (Iterator<TableGroupHier> iterator = tableGroupHiers.iterator(); iterator.hasNext();) {
            TableGroupHier tableGroupHier = iterator.next();
            TableGroup tableGroup = tableGroupsMap.get(tableGroupHier.getTableGroupId());
            if (tableGroup != null) {
                // For a group from node group corp to store the key is "corp:store", the same form
                // getTableGroupHierByTableName looks up.
                String key = tableGroup.getSourceNodeGroupId() + ":" + tableGroup.getTargetNodeGroupId();
                Map<String, List<TableGroupHier>> byTableNameMap = map.get(key);
                if (byTableNameMap == null) {
                    byTableNameMap = new HashMap<String, List<TableGroupHier>>();
                    map.put(key, byTableNameMap);
                }

                String tableName = Table.getFullyQualifiedTableName(tableGroupHier.getSourceCatalogName(),
                        tableGroupHier.getSourceSchemaName(), tableGroupHier.getSourceTableName()).toLowerCase();
                List<TableGroupHier> list = byTableNameMap.get(tableName);
                if (list == null) {
                    list = new ArrayList<TableGroupHier>();
                    byTableNameMap.put(tableName, list);
                }
                
                list.add(tableGroupHier);
                tableGroupHiersById.put(tableGroupHier.getId(), tableGroupHier);
                tableGroupHier.setTableGroup(tableGroup);
            } else {
                iterator.remove();
            }
        }
        // Runs after the loop so every kept hier is in the id map; a hier whose parent was dropped
        // ends up with a null parent and acts as a root.
        for (TableGroupHier tableGroupHier : tableGroupHiers) {
            tableGroupHier.setParent(tableGroupHiersById.get(tableGroupHier.getParentId()));
        }
        buildSql(tableGroupHiers);
        return map;
    }

    /**
     * Splits the hiers by table group id and sorts each list ascending by getRootParentPathLength;
     * only groups whose source node group equals this node's group id and that pass validation get
     * group SQL set.
     */
    protected void buildSql(List<TableGroupHier> tableGroupHiers) {
        Map<String, List<TableGroupHier>> tableGroupHierByGroupId = new HashMap<String, List<TableGroupHier>>();
        for (TableGroupHier tableGroupHier : tableGroupHiers) {
            List<TableGroupHier> list = tableGroupHierByGroupId.get(tableGroupHier.getTableGroupId());
            if (list == null) {
                list = new ArrayList<TableGroupHier>();
                tableGroupHierByGroupId.put(tableGroupHier.getTableGroupId(), list);
            }
            list.add(tableGroupHier);
        }
        String myNodeGroupId = parameterService.getNodeGroupId();
        TableGroupHierComparator comparator = new TableGroupHierComparator();
        for (List<TableGroupHier> list : tableGroupHierByGroupId.values()) {
            if (list.size() > 0) {
                // The sort fixes alias numbering, x0 going to the first entry, and the join order
                // in appendFrom, whose on clauses reference each child's parent alias.
                list.sort(comparator);
                // getTableGroup is non-null here because buildTableGroupHierMap dropped hiers
                // without a group.
                if (myNodeGroupId.equals(list.get(0).getTableGroup().getSourceNodeGroupId())) {
                    if (validateTableGroupHiers(list)) {
                        populateGroupSql(list);
                    }
                }
            }
        }
    }

    /**
     * Each hier whose table is in the platform cache and has trigger history gets the next alias
     * x0, x1, and so on in list order, plus the alias map shared by the whole group. A second
     * root, a missing table or missing trigger history is logged and makes the result false, yet
     * later hiers are still aliased. Example: A as root, then B and C all present get x0, x1 and
     * x2; with B's table missing, A and C get x0 and x1 and the group gets no SQL.
     */
    protected boolean validateTableGroupHiers(List<TableGroupHier> tableGroupHiers) {
        boolean foundRoot = false;
        boolean isValid = true;
        int tableNum = 0;
        Map<String, TableGroupHier> tableAliasMap = new LinkedCaseInsensitiveMap<>();
        for (TableGroupHier tableGroupHier : tableGroupHiers) {
            if (tableGroupHier.getParent() == null) {
                if (foundRoot) {
                    log.warn("Found second root configured for table group hier {}", tableGroupHier.getId());
                    isValid = false;
                    // The extra root is skipped entirely and receives no table, alias or trigger
                    // history.
                    continue;
                }
                foundRoot = true;
            }
            // A null result here counts as a missing table.
            Table table = platform.getTableFromCache(tableGroupHier.getSourceCatalogName(), tableGroupHier.getSourceSchemaName(),
                    tableGroupHier.getSourceTableName(), false);
            if (table != null) {
                TriggerHistory triggerHistory = triggerRouterService.findTriggerHistory(
                        table.getCatalog(), table.getSchema(), table.getName());
                if (triggerHistory != null) {
                    tableGroupHier.setTable(table);
                    // The counter advances only for accepted hiers, so aliases have no gaps.
                    tableGroupHier.setTableAlias("x" + (tableNum++));
                    tableGroupHier.setTableAliasMap(tableAliasMap);
                    tableGroupHier.setTriggerHistory(triggerHistory);
                    tableAliasMap.put(tableGroupHier.getTableAlias(), tableGroupHier);
                } else {
                    String tableName = Table.getFullyQualifiedTableName(tableGroupHier.getSourceCatalogName(),
                            tableGroupHier.getSourceSchemaName(), tableGroupHier.getSourceTableName()).toLowerCase();
                    log.warn("Missing trigger history {} for table group {}", tableName, tableGroupHier.getTableGroupId());
                    isValid = false;
                }
            } else {
                String tableName = Table.getFullyQualifiedTableName(tableGroupHier.getSourceCatalogName(),
                        tableGroupHier.getSourceSchemaName(), tableGroupHier.getSourceTableName()).toLowerCase();
                log.warn("Missing table {} for table group {}", tableName, tableGroupHier.getTableGroupId());
                isValid = false;
            }
        }
        return isValid;
    }

    /**
     * The hiers of a group share one select list and join chain, so each hier's group SQL returns
     * the whole group's columns and differs only in its where clause.
     */
    protected void populateGroupSql(List<TableGroupHier> tableGroupHiers) {
        StringBuilder sql = new StringBuilder("select ");
        DatabaseInfo info = platform.getDdlBuilder().getDatabaseInfo();
        String quote = "";
        // With db.metadata.ignore.case set, names are left unquoted; otherwise the platform's
        // delimiter token wraps them.
        if (!parameterService.is("db.metadata.ignore.case")) {
            quote = platform.getDdlBuilder().getDatabaseInfo().getDelimiterToken();
        }
        appendSelect(sql, tableGroupHiers, quote);
        appendFrom(sql, tableGroupHiers, info, quote);
        for (TableGroupHier tableGroupHier : tableGroupHiers) {
            String whereSql = buildWhereSql(tableGroupHier, info, quote);
            tableGroupHier.setGroupSql(sql.toString() + whereSql);
        }
    }

    /**
     * A root binds its primary columns, e.g. primary column id gives " where x0.id = ?". A child
     * gets an exists subquery walking from its parent up to the root, each table aliased with an
     * extra x (x1 becomes xx1) to keep it apart from the outer query; the subquery binds this
     * hier's parent columns on the parent's alias and ties its root to the outer root by primary
     * columns.
     */
    protected String buildWhereSql(TableGroupHier tableGroupHier, DatabaseInfo info, String quote) {
        String alias = "x";
        StringBuilder sql = new StringBuilder(" where ");
        if (tableGroupHier.getParent() != null) {
            sql.append("exists (select 1");
            boolean isFirst = true;
            TableGroupHier thisTableGroupHier = tableGroupHier.getParent();
            TableGroupHier lastTableGroupHier = null;
            // Example for C under B under A (x2, x1, x0): the first pass emits "from B as xx1",
            // the second "inner join A as xx0 on xx0.<B parent cols> = xx1.<B local cols>", and
            // the loop stops because A has no parent.
            do {
                Table table = thisTableGroupHier.getTable();
                sql.append(isFirst ? " from " : " inner join ");
                String tableAlias = "x" + thisTableGroupHier.getTableAlias();
                appendFromTable(sql, table, tableAlias, info, quote);
                if (!isFirst) {
                    sql.append("on ");
                    appendJoin(sql, lastTableGroupHier.getParsedParentColumnNames(), tableAlias,
                            lastTableGroupHier.getParsedLocalColumnNames(), "x" + lastTableGroupHier.getTableAlias(), quote);
                }
                lastTableGroupHier = thisTableGroupHier;
                thisTableGroupHier = thisTableGroupHier.getParent();
                isFirst = false;
            } while (thisTableGroupHier != null);
            sql.append(" where ");
            // Continuing the example, this appends "xx1.<C parent cols> = ? and xx0.<A primary
            // cols> = x0.<A primary cols>", so the parameters are C's parent column values as
            // found in B.
            appendColumnsWithParameters(sql, tableGroupHier.getParsedParentColumnNames(), "x" + tableGroupHier.getParent().getTableAlias(), quote);
            sql.append(" and ");
            TableGroupHier root = tableGroupHier.getRootParent();
            appendJoin(sql, root.getParsedPrimaryColumnNames(), "x" + root.getTableAlias(), root.getParsedPrimaryColumnNames(), root.getTableAlias(), quote);
            sql.append(")");
        } else {
            appendColumnsWithParameters(sql, tableGroupHier.getParsedPrimaryColumnNames(), tableGroupHier.getTableAlias(), quote);
        }
        return sql.toString();
    }

    /**
     * Each column becomes alias.column as alias_column, e.g. x1."name" as x1_name, keeping
     * same-named columns of different tables apart; the trailing ", " after the last entry is cut,
     * which needs at least one column overall.
     */
    protected void appendSelect(StringBuilder sql, List<TableGroupHier> tableGroupHiers, String quote) {
        for (TableGroupHier tableGroupHier : tableGroupHiers) {
            for (String columnName : tableGroupHier.getTable().getColumnNames()) {
                sql.append(tableGroupHier.getTableAlias()).append(".");
                sql.append(quote).append(columnName).append(quote).append(" as ");
                sql.append(tableGroupHier.getTableAlias()).append("_").append(columnName).append(", ");
            }
        }
        sql.delete(sql.length() - 2, sql.length());
    }

    protected void appendFrom(StringBuilder sql, List<TableGroupHier> tableGroupHiers, DatabaseInfo info, String quote) {
        boolean isFirst = true;
        for (TableGroupHier tableGroupHier : tableGroupHiers) {
            Table table = tableGroupHier.getTable();
            // The first table opens the from clause; each later one is left joined, so rows of
            // earlier tables are returned even without matching rows below them.
            sql.append(isFirst ? " from " : " left join ");
            appendFromTable(sql, table, tableGroupHier.getTableAlias(), info, quote);
            if (!isFirst) {
                sql.append("on ");
                // The child's local columns join its parent's parent columns, which needs the
                // parent's alias already in the from list; this relies on the order set in
                // buildSql.
                appendJoin(sql, tableGroupHier.getParsedLocalColumnNames(), tableGroupHier.getTableAlias(),
                        tableGroupHier.getParsedParentColumnNames(), tableGroupHier.getParent().getTableAlias(), quote);
            }
            isFirst = false;
        }
    }

    protected void appendFromTable(StringBuilder sql, Table table, String tableAlias, DatabaseInfo info, String quote) {
        // The trailing space after the alias lets callers append "on " directly.
        sql.append(table.getQualifiedTableName(
                quote, info.getCatalogSeparator(), info.getSchemaSeparator()));
        sql.append(" as ").append(tableAlias).append(" ");
    }

    protected void appendJoin(StringBuilder sql, String[] fromColumns, String fromAlias, String[] toColumns, String toAlias, String quote) {
        // Columns pair by position up to the shorter array, so extra names on either side are
        // ignored; the last " and ", five characters, is then removed.
        for (int i = 0; i < fromColumns.length && i < toColumns.length; i++) {
            sql.append(fromAlias).append(".").append(quote).append(fromColumns[i]).append(quote);
            sql.append(" = ").append(toAlias).append(".").append(quote).append(toColumns[i]).append(quote);
            sql.append(" and ");
        }
        sql.delete(sql.length() - 5, sql.length());
    }

    /**
     * Emits alias.column = ? joined by and, so parameters bind in array order; the final five
     * characters remove the trailing " and ".
     */
    protected void appendColumnsWithParameters(StringBuilder sql, String[] columnNames, String tableAlias, String quote) {
        for (String columnName : columnNames) {
            sql.append(tableAlias).append(".");
            sql.append(quote).append(columnName).append(quote).append(" = ? and ");
        }
        sql.delete(sql.length() - 5, sql.length());
    }

    @Override
    public Map<String, List<TableGroupHier>> getTableGroupHierByTableName(String sourceNodeGroupId, String targetNodeGroupId,
            TableGroup.WriterType writerType, boolean refreshCache) {
        // A null lookup result yields an empty map, and table names whose hiers all have another
        // writer type are left out instead of mapping to empty lists.
        Map<String, List<TableGroupHier>> map = getTableGroupHierByTableName(sourceNodeGroupId, targetNodeGroupId, refreshCache);
        Map<String, List<TableGroupHier>> filteredMap = new HashMap<>();
        if (map != null) {
            for (Map.Entry<String, List<TableGroupHier>> entry : map.entrySet()) {
                List<TableGroupHier> list = new ArrayList<>();
                for (TableGroupHier tableGroupHier : entry.getValue()) {
                    TableGroup tableGroup = tableGroupHier.getTableGroup();
                    if (tableGroup != null && tableGroup.getWriterType() == writerType) {
                        list.add(tableGroupHier);
                    }
                }
                if (list.size() > 0) {
                    filteredMap.put(entry.getKey(), list);
                }
            }
        }
        return filteredMap;
    }

    @Override
    public void saveTableGroup(TableGroup tableGroup) {
        // The insert runs only when the update by id touches no rows, and only then is createTime
        // set; writer type is stored by its code, or null.
        tableGroup.setLastUpdateTime(new Date());
        if (sqlTemplate.update(getSql("updateTableGroupSql"),
                tableGroup.getSourceNodeGroupId(),
                tableGroup.getTargetNodeGroupId(),
                tableGroup.getDescription(),
                tableGroup.getWriterType() != null ? tableGroup.getWriterType().getCode() : null,
                tableGroup.getLastUpdateTime(),
                tableGroup.getLastUpdateBy(),
                tableGroup.getId()) <= 0) {
            tableGroup.setCreateTime(new Date());
            sqlTemplate.update(getSql("insertTableGroupSql"),
                    tableGroup.getId(),
                    tableGroup.getSourceNodeGroupId(),
                    tableGroup.getTargetNodeGroupId(),
                    tableGroup.getDescription(),
                    tableGroup.getWriterType() != null ? tableGroup.getWriterType().getCode() : null,
                    tableGroup.getLastUpdateTime(),
                    tableGroup.getLastUpdateBy(),
                    tableGroup.getCreateTime(),
                    tableGroup.getCreateBy());
        }
    }

    @Override
    public void saveTableGroupAsCopy(String originalId, TableGroup tableGroup) {
        String newId = tableGroup.getId();
        // The pattern newId% fetches ids sharing the prefix, and the loop tries newId, newId_2,
        // newId_3 and so on; if orders and orders_2 exist, the copy becomes orders_3.
        List<TableGroup> tableGroups = sqlTemplate.query(getSql("selectTableGroups", "whereIdLikeSql"),
                new TableGroupMapper(configurationService.getNodeGroupLinks(false)), newId + "%");
        List<String> ids = tableGroups.stream().map(TableGroup::getId).collect(Collectors.toList());
        String suffix = "";
        int i = 2;
        while (ids.contains(newId + suffix)) {
            suffix = "_" + i;
            i++;
        }
        tableGroup.setId(newId + suffix);
        saveTableGroup(tableGroup);
        List<TableGroupHier> filteredRoots = new ArrayList<>();
        // Roots come from the cache without forcing a refresh; each tree of the original group is
        // then copied recursively into the new group id.
        for (TableGroupHier tableGroupHier : getRootTableGroupHiers(false)) {
            if (Strings.CS.equals(tableGroupHier.getTableGroupId(), originalId)) {
                filteredRoots.add(tableGroupHier);
            }
        }
        for (TableGroupHier tableGroupHier : filteredRoots) {
            // The hier's current id is passed as originalId before the copy changes it, so its
            // children can still be found under the old parent id.
            saveTableGroupHierAsCopyWithTableGroupId(tableGroupHier.getId(), tableGroupHier, newId + suffix);
        }
    }

    @Override
    public void renameTableGroup(String oldId, TableGroup tableGroup) {
        // The group is saved under its new id first, then updateTableGroupIdSql runs with the new
        // and old ids, and only after that does deleteTableGroup remove what still refers to the
        // old id.
        saveTableGroup(tableGroup);
        sqlTemplate.update(getSql("updateTableGroupIdSql"),
                tableGroup.getId(),
                oldId);
        deleteTableGroup(oldId);
    }

    @Override
    public void deleteTableGroup(String tableGroupId) {
        // Hier rows of the group are deleted before the group row.
        sqlTemplate.update(getSql("deleteTableGroupHiersByTableGroupIdSql"), tableGroupId);
        sqlTemplate.update(getSql("deleteTableGroupSql"), tableGroupId);
    }

    @Override
    public void saveTableGroupHier(TableGroupHier hier) {
        hier.setLastUpdateTime(new Date());
        // Same update-then-insert pattern as saveTableGroup; relation type is stored by its code
        // and the column lists as the strings from their getters.
        if (sqlTemplate.update(getSql("updateTableGroupHierSql"),
                hier.getTableGroupId(),
                hier.getSourceCatalogName(),
                hier.getSourceSchemaName(),
                hier.getSourceTableName(),
                hier.getParentId(),
                hier.getRelationType() != null ? hier.getRelationType().getCode() : null,
                hier.getPrimaryColumnNames(),
                hier.getLocalColumnNames(),
                hier.getParentColumnNames(),
                hier.getLastUpdateTime(),
                hier.getLastUpdateBy(),
                hier.getId()) <= 0) {
            hier.setCreateTime(new Date());
            sqlTemplate.update(getSql("insertTableGroupHierSql"),
                    hier.getId(),
                    hier.getTableGroupId(),
                    hier.getSourceCatalogName(),
                    hier.getSourceSchemaName(),
                    hier.getSourceTableName(),
                    hier.getParentId(),
                    hier.getRelationType() != null ? hier.getRelationType().getCode() : null,
                    hier.getPrimaryColumnNames(),
                    hier.getLocalColumnNames(),
                    hier.getParentColumnNames(),
                    hier.getLastUpdateTime(),
                    hier.getLastUpdateBy(),
                    hier.getCreateTime(),
                    hier.getCreateBy());
        }
    }

    @Override
    public void saveTableGroupHierAsCopy(String originalId, TableGroupHier tableGroupHier) {
        // The passed object is changed in place to the new id. Children are read with a forced
        // reload, so rows saved earlier in the copy are visible; each child is pointed at the new
        // id as parent before being copied in turn.
        String newId = getNewTableGroupHierId(tableGroupHier.getId());
        tableGroupHier.setId(newId);
        saveTableGroupHier(tableGroupHier);
        for (TableGroupHier childTableGroupHier : getTableGroupHiersByParentId(originalId, true)) {
            childTableGroupHier.setParentId(newId);
            saveTableGroupHierAsCopy(childTableGroupHier.getId(), childTableGroupHier);
        }
    }

    private void saveTableGroupHierAsCopyWithTableGroupId(String originalId, TableGroupHier tableGroupHier, String tableGroupId) {
        // Same recursion as saveTableGroupHierAsCopy, but every copied hier is also moved into
        // tableGroupId.
        String newId = getNewTableGroupHierId(tableGroupHier.getId());
        tableGroupHier.setId(newId);
        tableGroupHier.setTableGroupId(tableGroupId);
        saveTableGroupHier(tableGroupHier);
        for (TableGroupHier childTableGroupHier : getTableGroupHiersByParentId(originalId, true)) {
            childTableGroupHier.setParentId(newId);
            saveTableGroupHierAsCopyWithTableGroupId(childTableGroupHier.getId(), childTableGroupHier, tableGroupId);
        }
    }

    /**
     * Returns the given id when no hier uses it, otherwise the first of id_2, id_3 and so on not
     * taken by a hier whose id starts with it.
     */
    private String getNewTableGroupHierId(String newId) {
        List<TableGroupHier> tableGroupHiers = sqlTemplate.query(
                getSql("selectTableGroupHiers", "whereIdLikeSql"),
                new TableGroupHierMapper(),
                newId + "%");
        List<String> ids = tableGroupHiers.stream().map(TableGroupHier::getId).collect(Collectors.toList());
        String suffix = "";
        int i = 2;
        while (ids.contains(newId + suffix)) {
            suffix = "_" + i;
            i++;
        }
        return newId + suffix;
    }

    @Override
    public void renameTableGroupHier(String oldId, TableGroupHier tableGroupHier) {
        // Saves under the new id, runs updateTableGroupHierIdSql with the new and old ids, then
        // deleteTableGroupHier(oldId), which also deletes, depth first, any hier whose parent id
        // is still the old id.
        saveTableGroupHier(tableGroupHier);
        sqlTemplate.update(getSql("updateTableGroupHierIdSql"),
                tableGroupHier.getId(),
                oldId);
        deleteTableGroupHier(oldId);
    }

    @Override
    public void deleteTableGroupHier(String tableGroupHierId) {
        // Children are read from the database by parent id, not from the cache, and each is
        // deleted the same way, depth first.
        sqlTemplate.update(getSql("deleteTableGroupHierSql"), tableGroupHierId);
        List<TableGroupHier> childTableGroupHiers = sqlTemplate.query(getSql("selectTableGroupHiers",
                "whereParentIdEqualsSql"), new TableGroupHierMapper(), tableGroupHierId);
        for (TableGroupHier childTableGroupHier : childTableGroupHiers) {
            deleteTableGroupHier(childTableGroupHier.getId());
        }
    }

    @Override
    public void clearCache() {
        // Cached data is kept and is only replaced by the next getter call, which finds the
        // timestamp expired.
        synchronized (this) {
            tableGroupsCacheTime = 0;
            tableGroupHiersCacheTime = 0;
            tableGroupHierMapCacheTime = 0;
        }
    }

    protected String getSql(String ... keys) {
        // Several keys are passed together, as in the selects that add a where key to a base query
        // key.
        return sql.getSql(keys);
    }

    static class TableGroupHierComparator implements Comparator<TableGroupHier> {
        @Override
        public int compare(TableGroupHier o1, TableGroupHier o2) {
            // Ascending by root-parent path length; List.sort is stable, so hiers of equal length
            // keep their loaded order.
            return Integer.valueOf(o1.getRootParentPathLength()).compareTo(o2.getRootParentPathLength());
        }
    }

    static class TableGroupMapper implements ISqlRowMapper<TableGroup> {
        List<NodeGroupLink> nodeGroupLinks;

        public TableGroupMapper(List<NodeGroupLink> nodeGroupLinks) {
            this.nodeGroupLinks = nodeGroupLinks;
        }

        private NodeGroupLink getNodeGroupLink(String sourceNodeGroupId, String targetNodeGroupId) {
            // Linear search over the links read at reload time; no match returns null and leaves
            // the group without a link.
            for (NodeGroupLink nodeGroupLink : nodeGroupLinks) {
                if (nodeGroupLink.getSourceNodeGroupId().equals(sourceNodeGroupId) &&
                        nodeGroupLink.getTargetNodeGroupId().equals(targetNodeGroupId)) {
                    return nodeGroupLink;
                }
            }
            return null;
        }

        @Override
        public TableGroup mapRow(Row row) {
            TableGroup t = new TableGroup();
            t.setId(row.getString("id"));
            t.setNodeGroupLink(getNodeGroupLink(row.getString("source_node_group_id"),
                    row.getString("target_node_group_id")));
            t.setDescription(row.getString("description"));
            // Writer type is decoded from its stored code, the reverse of the getCode call in
            // saveTableGroup.
            t.setWriterType(TableGroup.WriterType.getWriterType(row.getString("writer_type")));
            t.setCreateTime(row.getDateTime("create_time"));
            t.setCreateBy(row.getString("create_by"));
            t.setLastUpdateTime(row.getDateTime("last_update_time"));
            t.setLastUpdateBy(row.getString("last_update_by"));
            return t;
        }
    }

    static class TableGroupHierMapper implements ISqlRowMapper<TableGroupHier> {
        @Override
        public TableGroupHier mapRow(Row row) {
            TableGroupHier h = new TableGroupHier();
            h.setId(row.getString("id"));
            h.setTableGroupId(row.getString("table_group_id"));
            h.setSourceCatalogName(row.getString("source_catalog_name"));
            h.setSourceSchemaName(row.getString("source_schema_name"));
            h.setSourceTableName(row.getString("source_table_name"));
            h.setParentId(row.getString("parent_id"));
            // Relation type is decoded from its stored code, the reverse of the getCode call in
            // saveTableGroupHier.
            h.setRelationType(TableGroupHier.RelationType.getRelationType(row.getString("relation_type")));
            h.setPrimaryColumnNames(row.getString("primary_column_names"));
            h.setLocalColumnNames(row.getString("local_column_names"));
            h.setParentColumnNames(row.getString("parent_column_names"));
            h.setCreateTime(row.getDateTime("create_time"));
            h.setCreateBy(row.getString("create_by"));
            h.setLastUpdateTime(row.getDateTime("last_update_time"));
            h.setLastUpdateBy(row.getString("last_update_by"));
            return h;
        }
    }

}
