/* Stand-in for the host's UI library, not the real one: only the members that the project calls. */
package org.norsator.vaadin.ui.sqlexplorer;

import java.io.Serializable;

import org.norsator.properties.TypedProperties;

/**
 * The explorer's properties and what its user may do; everything is allowed until set otherwise.
 */
public class Settings implements Serializable {

    private static final long serialVersionUID = 1L;

    private final TypedProperties properties = new TypedProperties();

    private boolean allowQueries = true;

    private boolean allowDml = true;

    private boolean allowImport = true;

    private boolean allowExport = true;

    private boolean allowFill = true;

    private boolean allowCompare = true;

    private boolean allowRepair = true;

    public TypedProperties getProperties() {
        return properties;
    }

    public boolean isAllowQueries() {
        return allowQueries;
    }

    public void setAllowQueries(boolean allowQueries) {
        this.allowQueries = allowQueries;
    }

    public boolean isAllowDml() {
        return allowDml;
    }

    public void setAllowDml(boolean allowDml) {
        this.allowDml = allowDml;
    }

    public void setAllowImport(boolean allowImport) {
        this.allowImport = allowImport;
    }

    public void setAllowExport(boolean allowExport) {
        this.allowExport = allowExport;
    }

    public void setAllowFill(boolean allowFill) {
        this.allowFill = allowFill;
    }

    public boolean isAllowCompare() {
        return allowCompare;
    }

    public void setAllowCompare(boolean allowCompare) {
        this.allowCompare = allowCompare;
    }

    public boolean isAllowRepair() {
        return allowRepair;
    }

    public void setAllowRepair(boolean allowRepair) {
        this.allowRepair = allowRepair;
    }
}
