/* Stand-in for the host engine's library, not the real one: only the members that the project calls. */
package org.norsator.db.model;

/**
 * A trigger as the database holds it.
 */
public class Trigger {

    private String name;

    private String catalogName;

    private String schemaName;

    private String tableName;

    private String triggerType;

    private String source;

    private boolean enabled = true;

    public Trigger() {
    }

    public Trigger(String name, String catalogName, String schemaName, String tableName, String triggerType) {
        this.name = name;
        this.catalogName = catalogName;
        this.schemaName = schemaName;
        this.tableName = tableName;
        this.triggerType = triggerType;
    }

    public String getName() {
        return name;
    }

    public String getCatalogName() {
        return catalogName;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public String getTableName() {
        return tableName;
    }

    public String getTriggerType() {
        return triggerType;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
