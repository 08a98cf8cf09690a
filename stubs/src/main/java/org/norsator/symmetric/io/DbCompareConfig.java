/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.io;

import java.util.ArrayList;
import java.util.List;

/**
 * What a database compare looks at and where it writes its repair SQL.
 */
public class DbCompareConfig {

    protected List<String> sourceTableNames = new ArrayList<>();

    protected List<String> targetTableNames = new ArrayList<>();

    protected List<String> excludedTableNames = new ArrayList<>();

    protected int numericScale = 3;

    protected boolean useSymmetricConfig;

    protected String dateTimeFormat;

    protected String outputSql;

    public List<String> getSourceTableNames() {
        return sourceTableNames;
    }

    public void setSourceTableNames(List<String> sourceTableNames) {
        this.sourceTableNames = sourceTableNames;
    }

    public List<String> getTargetTableNames() {
        return targetTableNames;
    }

    public void setTargetTableNames(List<String> targetTableNames) {
        this.targetTableNames = targetTableNames;
    }

    public List<String> getExcludedTableNames() {
        return excludedTableNames;
    }

    public void setExcludedTableNames(List<String> excludedTableNames) {
        this.excludedTableNames = excludedTableNames;
    }

    public int getNumericScale() {
        return numericScale;
    }

    public void setNumericScale(int numericScale) {
        this.numericScale = numericScale;
    }

    public boolean isUseSymmetricConfig() {
        return useSymmetricConfig;
    }

    public void setUseSymmetricConfig(boolean useSymmetricConfig) {
        this.useSymmetricConfig = useSymmetricConfig;
    }

    public String getDateTimeFormat() {
        return dateTimeFormat;
    }

    public void setDateTimeFormat(String dateTimeFormat) {
        this.dateTimeFormat = dateTimeFormat;
    }

    public String getOutputSql() {
        return outputSql;
    }

    public void setOutputSql(String outputSql) {
        this.outputSql = outputSql;
    }
}
