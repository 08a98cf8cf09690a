/* Stand-in for the host engine's library, not the real one: only the members that the project calls. */
package org.norsator.db.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A set of tables.
 */
public class Database implements Cloneable, Serializable {

    private static final long serialVersionUID = 1L;

    private String name;

    private List<Table> tables = new ArrayList<>();

    public Database() {
    }

    public Database(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void addTable(Table table) {
        tables.add(table);
    }

    public Table[] getTables() {
        return tables.toArray(new Table[tables.size()]);
    }

    public int getTableCount() {
        return tables.size();
    }

    /**
     * The table of that name, in any case; null when there is none.
     */
    public Table findTable(String tableName) {
        for (Table table : tables) {
            if (table.getName().equalsIgnoreCase(tableName)) {
                return table;
            }
        }
        return null;
    }

    /**
     * Points each foreign key at its foreign table and columns where the database holds them.
     */
    public void initialize() {
        for (Table table : tables) {
            for (ForeignKey fk : table.getForeignKeys()) {
                Table foreignTable = findTable(fk.getForeignTableName());
                foreignTable = foreignTable != null ? foreignTable : fk.getForeignTable();
                if (foreignTable != null) {
                    fk.setForeignTable(foreignTable);
                    for (Reference reference : fk.getReferences()) {
                        reference.setLocalColumn(table.getColumnWithName(reference.getLocalColumnName()));
                        reference.setForeignColumn(foreignTable.getColumnWithName(reference.getForeignColumnName()));
                    }
                }
            }
        }
    }

    /**
     * Parents before the tables whose foreign keys point at them; a cycle keeps the given order.
     */
    public static List<Table> sortByForeignKeys(List<Table> tables) {
        Set<Table> sorted = new LinkedHashSet<>();
        for (Table table : tables) {
            addWithParents(table, tables, sorted, new LinkedHashSet<>());
        }
        return new ArrayList<>(sorted);
    }

    private static void addWithParents(Table table, List<Table> tables, Set<Table> sorted, Set<Table> visiting) {
        if (sorted.contains(table) || !visiting.add(table)) {
            return;
        }
        for (ForeignKey fk : table.getForeignKeys()) {
            for (Table parent : tables) {
                if (parent != table && parent.getName().equalsIgnoreCase(fk.getForeignTableName())) {
                    addWithParents(parent, tables, sorted, visiting);
                }
            }
        }
        sorted.add(table);
    }

    @Override
    public Database clone() {
        try {
            Database copy = (Database) super.clone();
            copy.tables = new ArrayList<>();
            for (Table table : tables) {
                copy.tables.add(table.clone());
            }
            copy.initialize();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
