/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.SyntaxParsingException;

/**
 * One comparison of a column router or sync condition, e.g. {@code STATUS=OK} or
 * {@code REGION!=:EXTERNAL_ID}. Several are joined by "or" or by new lines.
 */
public class ColumnMatchExpression {

    public static final String EQUALS = "=";

    public static final String NOT_EQUALS = "!=";

    private final String[] tokens;

    private final String operator;

    public ColumnMatchExpression(String[] tokens, String operator) {
        this.tokens = tokens;
        this.operator = operator;
    }

    public static List<ColumnMatchExpression> parse(String expression) throws SyntaxParsingException {
        List<ColumnMatchExpression> expressions = new ArrayList<>();
        if (StringUtils.isBlank(expression)) {
            return expressions;
        }
        for (String part : expression.split("(?i)\\s+or\\s+|\\r?\\n|\\|\\|")) {
            if (StringUtils.isBlank(part)) {
                continue;
            }
            String operator = part.contains(NOT_EQUALS) ? NOT_EQUALS : part.contains(EQUALS) ? EQUALS : null;
            if (operator == null) {
                throw new SyntaxParsingException("Expected a column comparison in: " + part);
            }
            int index = part.indexOf(operator);
            String column = part.substring(0, index).trim();
            String value = part.substring(index + operator.length()).trim();
            if (column.isEmpty()) {
                throw new SyntaxParsingException("Expected a column name in: " + part);
            }
            expressions.add(new ColumnMatchExpression(new String[] { column, value }, operator));
        }
        return expressions;
    }

    public String[] getTokens() {
        return tokens;
    }

    public String getOperator() {
        return operator;
    }

    public boolean hasEquals() {
        return EQUALS.equals(operator);
    }

    public boolean run(String columnValue, String value) {
        boolean equal = Objects.equals(columnValue, value);
        return hasEquals() ? equal : !equal;
    }
}
