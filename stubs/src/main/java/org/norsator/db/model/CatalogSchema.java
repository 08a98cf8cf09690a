/* Stand-in for the host engine's library, not the real one: only the members that the project calls. */
package org.norsator.db.model;

import java.util.Objects;

/**
 * A catalog and schema pair, usable as a map key.
 */
public class CatalogSchema {

    private String catalog;

    private String schema;

    public CatalogSchema(String catalog, String schema) {
        this.catalog = catalog;
        this.schema = schema;
    }

    public String getCatalog() {
        return catalog;
    }

    public String getSchema() {
        return schema;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CatalogSchema && Objects.equals(catalog, ((CatalogSchema) o).catalog)
                && Objects.equals(schema, ((CatalogSchema) o).schema);
    }

    @Override
    public int hashCode() {
        return Objects.hash(catalog, schema);
    }

    @Override
    public String toString() {
        return (catalog == null ? "" : catalog + ".") + (schema == null ? "" : schema);
    }
}
