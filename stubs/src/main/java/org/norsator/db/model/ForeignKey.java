/* Stand-in for the host engine's library, not the real one: only the members that the project calls. */
package org.norsator.db.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A foreign key of a table: its references point from the table's columns to the columns of the
 * foreign table.
 */
public class ForeignKey implements Cloneable, Serializable {

    private static final long serialVersionUID = 1L;

    private String name;

    private Table foreignTable;

    private String foreignTableName;

    private String foreignTableCatalog;

    private String foreignTableSchema;

    private List<Reference> references = new ArrayList<>();

    public ForeignKey() {
    }

    public ForeignKey(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Table getForeignTable() {
        return foreignTable;
    }

    public void setForeignTable(Table foreignTable) {
        this.foreignTable = foreignTable;
        if (foreignTable != null) {
            foreignTableName = foreignTable.getName();
            foreignTableCatalog = foreignTable.getCatalog();
            foreignTableSchema = foreignTable.getSchema();
        }
    }

    public String getForeignTableName() {
        return foreignTableName;
    }

    public void setForeignTableName(String foreignTableName) {
        this.foreignTableName = foreignTableName;
    }

    public String getForeignTableCatalog() {
        return foreignTableCatalog;
    }

    public void setForeignTableCatalog(String foreignTableCatalog) {
        this.foreignTableCatalog = foreignTableCatalog;
    }

    public String getForeignTableSchema() {
        return foreignTableSchema;
    }

    public void setForeignTableSchema(String foreignTableSchema) {
        this.foreignTableSchema = foreignTableSchema;
    }

    public Reference[] getReferences() {
        return references.toArray(new Reference[references.size()]);
    }

    public void addReference(Reference reference) {
        references.add(reference);
    }

    @Override
    public ForeignKey clone() {
        try {
            ForeignKey copy = (ForeignKey) super.clone();
            copy.references = new ArrayList<>();
            for (Reference reference : references) {
                copy.references.add(reference.clone());
            }
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
