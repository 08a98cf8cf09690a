/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.service;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * One condition of a grid filter: a bean property, an option and its values.
 */
public class FilterCriterion implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum FilterOption {
        EQUALS("=", "="), NOT_EQUALS("!=", "!="), CONTAINS("like", "contains"), NOT_CONTAINS("not like", "not contains"),
        STARTS_WITH("like", "starts with"), GREATER(">", ">"), GREATER_EQUAL(">=", ">="), LESS("<", "<"), LESS_EQUAL("<=", "<="),
        BETWEEN("between", "between"), IN_LIST("in", "in"), NOT_IN_LIST("not in", "not in");

        private final String sql;

        private final String text;

        FilterOption(String sql, String text) {
            this.sql = sql;
            this.text = text;
        }

        public String toSql() {
            return sql;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    protected String propertyId;

    protected List<Object> values = new ArrayList<>();

    protected FilterOption option = FilterOption.EQUALS;

    public FilterCriterion() {
    }

    public FilterCriterion(String propertyId, Object value, FilterOption option) {
        this.propertyId = propertyId;
        this.values.add(value);
        this.option = option;
    }

    public String getPropertyId() {
        return propertyId;
    }

    public void setPropertyId(String propertyId) {
        this.propertyId = propertyId;
    }

    public List<Object> getValues() {
        return values;
    }

    public void setValues(List<Object> values) {
        this.values = values;
    }

    public FilterOption getOption() {
        return option;
    }

    public void setOption(FilterOption option) {
        this.option = option;
    }

    @Override
    public String toString() {
        return propertyId + " " + option + " " + StringUtils.join(values, option == FilterOption.BETWEEN ? " and " : ", ");
    }

    /**
     * The criterion with at most its first two values, the rest counted.
     */
    public String toAbbrevString() {
        String joined;
        if (values.size() > 2 && option != FilterOption.BETWEEN) {
            joined = values.get(0) + ", " + values.get(1) + " (+" + (values.size() - 2) + ")";
        } else {
            joined = StringUtils.join(values, option == FilterOption.BETWEEN ? " and " : ", ");
        }
        return propertyId + " " + option + " " + joined;
    }
}
