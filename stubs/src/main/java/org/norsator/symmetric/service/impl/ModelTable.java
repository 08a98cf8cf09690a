/* Stand-in for the host engine, not the real one: how the stand-in's services keep their models. */
package org.norsator.symmetric.service.impl;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.AbstractList;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;

import org.norsator.db.io.DatabaseXmlUtil;
import org.norsator.db.model.Column;
import org.norsator.db.model.Database;
import org.norsator.db.model.Table;
import org.norsator.db.sql.ISqlTemplate;
import org.norsator.db.sql.Row;
import org.norsator.symmetric.common.TableConstants;
import org.norsator.symmetric.db.SchemaInstaller;

/**
 * One model class kept in one table of {@value SchemaInstaller#HOST_SCHEMA}, read and written on
 * each call. A column holds the model's property of the same name (node_group_id holds
 * nodeGroupId, unless {@link #PROPERTY_OF_COLUMN} names another), or that property of a model the model holds (a router's source_node_group_id is
 * its node group link's); rows are deleted by their primary key. As a map it is keyed by a value
 * of the model, as a list it keeps the order of the rows and removes a model by its primary key.
 */
public class ModelTable<V> {

    /**
     * The columns whose names are not their properties' names.
     */
    protected static final Map<String, String> PROPERTY_OF_COLUMN = Map.of("trigger_hist_id", "triggerHistoryId", "param_key", "key",
            "param_value", "value");

    private static Database schema;

    protected final Supplier<ISqlTemplate> sqlTemplate;

    protected final Supplier<String> tablePrefix;

    protected final String name;

    protected final Supplier<V> factory;

    protected final String orderBy;

    protected final Table table;

    protected final Map<Column, Method[]> readers = new LinkedHashMap<>();

    protected final Map<Column, Method[]> writers = new LinkedHashMap<>();

    public ModelTable(AbstractService service, String name, Class<V> type, Supplier<V> factory, String orderBy) {
        this(service::getSqlTemplate, () -> service.parameterService.getTablePrefix(), name, type, factory, orderBy);
    }

    public ModelTable(Supplier<ISqlTemplate> sqlTemplate, Supplier<String> tablePrefix, String name, Class<V> type, Supplier<V> factory,
            String orderBy) {
        this.sqlTemplate = sqlTemplate;
        this.tablePrefix = tablePrefix;
        this.name = name;
        this.factory = factory;
        this.orderBy = orderBy;
        this.table = schema().findTable(name);
        for (Column column : table.getColumns()) {
            String wanted = PROPERTY_OF_COLUMN.getOrDefault(column.getName(), column.getName().replace("_", ""));
            for (PropertyDescriptor property : properties(type)) {
                if (property.getName().equalsIgnoreCase(wanted) && property.getReadMethod() != null) {
                    readers.put(column, new Method[] { property.getReadMethod() });
                    writers.put(column, new Method[] { property.getWriteMethod() });
                }
            }
            for (PropertyDescriptor holder : properties(type)) {
                if (!readers.containsKey(column) && holder.getWriteMethod() != null && !isValue(holder.getPropertyType())) {
                    for (PropertyDescriptor property : properties(holder.getPropertyType())) {
                        if (property.getName().equalsIgnoreCase(wanted) && property.getWriteMethod() != null) {
                            readers.put(column, new Method[] { holder.getReadMethod(), property.getReadMethod() });
                            writers.put(column, new Method[] { holder.getReadMethod(), holder.getWriteMethod(), property.getWriteMethod() });
                        }
                    }
                }
            }
        }
    }

    protected String tableName() {
        return TableConstants.getTableName(tablePrefix.get(), name);
    }

    protected static synchronized Database schema() {
        if (schema == null) {
            schema = DatabaseXmlUtil.read(new InputStreamReader(ModelTable.class.getResourceAsStream(SchemaInstaller.HOST_SCHEMA),
                    StandardCharsets.UTF_8));
        }
        return schema;
    }

    protected static PropertyDescriptor[] properties(Class<?> type) {
        try {
            return Introspector.getBeanInfo(type).getPropertyDescriptors();
        } catch (IntrospectionException e) {
            throw new IllegalStateException(e);
        }
    }

    protected static boolean isValue(Class<?> type) {
        return type.isPrimitive() || type.isEnum() || Number.class.isAssignableFrom(type) || type == String.class
                || type == Boolean.class || type == Character.class || Date.class.isAssignableFrom(type) || type.isArray()
                || Map.class.isAssignableFrom(type) || java.util.Collection.class.isAssignableFrom(type);
    }

    /**
     * The models of the rows that the where clause (with its order, or the table's) selects.
     */
    public List<V> select(String where, Object... args) {
        String sql = "select * from " + tableName() + (where == null ? "" : " where " + where)
                + (orderBy == null || (where != null && where.contains("order by")) ? "" : " order by " + orderBy);
        List<V> list = new ArrayList<>();
        for (Row row : sqlTemplate.get().query(sql, args)) {
            list.add(toModel(row));
        }
        return list;
    }

    public List<V> select() {
        return select(null);
    }

    public V selectOne(String where, Object... args) {
        List<V> list = select(where, args);
        return list.isEmpty() ? null : list.get(0);
    }

    protected V toModel(Row row) {
        V model = factory.get();
        try {
            for (Map.Entry<Column, Method[]> entry : writers.entrySet()) {
                Method[] path = entry.getValue();
                Method setter = path[path.length - 1];
                Object value = setter == null ? null : fromColumn(row, entry.getKey().getName(), setter.getParameterTypes()[0]);
                if (setter == null || (value == null && setter.getParameterTypes()[0].isPrimitive())) {
                    continue;
                }
                Object target = model;
                if (path.length == 3) {
                    target = path[0].invoke(model);
                    if (target == null) {
                        target = path[0].getReturnType().getDeclaredConstructor().newInstance();
                        path[1].invoke(model, target);
                    }
                }
                setter.invoke(target, value);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not read a row of " + name, e);
        }
        return model;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    protected static Object fromColumn(Row row, String column, Class<?> type) {
        if (row.get(column) == null) {
            return null;
        } else if (type == String.class) {
            return row.getString(column);
        } else if (type == boolean.class || type == Boolean.class) {
            return row.getBoolean(column);
        } else if (type == int.class || type == Integer.class) {
            return row.getInt(column);
        } else if (type == long.class || type == Long.class) {
            return row.getLong(column);
        } else if (type == BigDecimal.class) {
            return row.getBigDecimal(column);
        } else if (Date.class.isAssignableFrom(type)) {
            return row.getDateTime(column);
        } else if (type.isEnum()) {
            return Enum.valueOf((Class<Enum>) type, row.getString(column).trim());
        } else if (type == char.class || type == Character.class) {
            return row.getString(column).charAt(0);
        }
        return row.get(column);
    }

    protected Object[] values(V model, List<Column> columns) {
        Object[] values = new Object[columns.size()];
        try {
            for (int i = 0; i < values.length; i++) {
                Object value = model;
                for (Method getter : readers.get(columns.get(i))) {
                    value = value == null ? null : getter.invoke(value);
                }
                if (value instanceof Boolean) {
                    value = ((Boolean) value) ? 1 : 0;
                } else if (value instanceof Enum) {
                    value = ((Enum<?>) value).name();
                } else if (value instanceof Character) {
                    value = value.toString();
                }
                values[i] = value;
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not read a model of " + name, e);
        }
        return values;
    }

    protected static int[] types(List<Column> columns) {
        return columns.stream().mapToInt(Column::getMappedTypeCode).toArray();
    }

    /**
     * Inserts the model's row; a generated column that the model leaves at zero is left out.
     */
    public void insert(V model) {
        List<Column> columns = new ArrayList<>(readers.keySet());
        Object[] all = values(model, columns);
        for (int i = all.length - 1; i >= 0; i--) {
            if (columns.get(i).isAutoIncrement() && all[i] instanceof Number && ((Number) all[i]).longValue() == 0) {
                columns.remove(i);
            }
        }
        StringBuilder names = new StringBuilder();
        for (Column column : columns) {
            names.append(names.length() == 0 ? "" : ", ").append(column.getName());
        }
        sqlTemplate.get().update("insert into " + tableName() + " (" + names + ") values ("
                + "?, ".repeat(columns.size()).replaceAll(", $", "") + ")", values(model, columns), types(columns));
    }

    /**
     * Deletes the row with the model's primary key.
     */
    public int delete(V model) {
        List<Column> keys = table.getPrimaryKeyColumnsAsList();
        StringBuilder where = new StringBuilder();
        for (Column column : keys) {
            where.append(where.length() == 0 ? "" : " and ").append(column.getName()).append(" = ?");
        }
        return sqlTemplate.get().update("delete from " + tableName() + " where " + where, values(model, keys),
                types(keys));
    }

    public int delete(String where, Object... args) {
        return sqlTemplate.get().update("delete from " + tableName() + (where == null ? "" : " where " + where), args);
    }

    /**
     * Replaces the row with the model's primary key.
     */
    public void save(V model) {
        delete(model);
        insert(model);
    }

    /**
     * The rows as a map, keyed by a value of each model.
     */
    public <K> Map<K, V> asMap(Function<V, K> key) {
        return new AbstractMap<K, V>() {
            @Override
            public Set<Entry<K, V>> entrySet() {
                Map<K, V> rows = new LinkedHashMap<>();
                for (V model : select()) {
                    rows.put(key.apply(model), model);
                }
                return new AbstractSet<Entry<K, V>>() {
                    @Override
                    public Iterator<Entry<K, V>> iterator() {
                        Iterator<Entry<K, V>> iterator = rows.entrySet().iterator();
                        return new Iterator<Entry<K, V>>() {
                            Entry<K, V> last;

                            @Override
                            public boolean hasNext() {
                                return iterator.hasNext();
                            }

                            @Override
                            public Entry<K, V> next() {
                                return last = iterator.next();
                            }

                            @Override
                            public void remove() {
                                delete(last.getValue());
                                iterator.remove();
                            }
                        };
                    }

                    @Override
                    public int size() {
                        return rows.size();
                    }
                };
            }

            @Override
            public V put(K k, V model) {
                V old = remove(k);
                insert(model);
                return old;
            }
        };
    }

    /**
     * The rows as a list, in the table's order.
     */
    public List<V> asList() {
        return new AbstractList<V>() {
            @Override
            public V get(int index) {
                return select().get(index);
            }

            @Override
            public int size() {
                return sqlTemplate.get().queryForInt("select count(*) from " + tableName());
            }

            @Override
            public boolean add(V model) {
                insert(model);
                return true;
            }

            @SuppressWarnings("unchecked")
            @Override
            public boolean remove(Object model) {
                return delete((V) model) > 0;
            }

            @Override
            public V remove(int index) {
                V model = get(index);
                delete(model);
                return model;
            }

            @Override
            public Iterator<V> iterator() {
                Iterator<V> iterator = select().iterator();
                return new Iterator<V>() {
                    V last;

                    @Override
                    public boolean hasNext() {
                        return iterator.hasNext();
                    }

                    @Override
                    public V next() {
                        return last = iterator.next();
                    }

                    @Override
                    public void remove() {
                        delete(last);
                    }
                };
            }
        };
    }
}
