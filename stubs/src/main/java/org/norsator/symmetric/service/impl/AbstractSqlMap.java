/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.service.impl;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.symmetric.common.TableConstants;

/**
 * SQL statements by name, with each $(table) replaced by the table's prefixed name.
 */
public abstract class AbstractSqlMap implements ISqlMap {

    protected static final Pattern TABLE_VARIABLE = Pattern.compile("\\$\\(([a-zA-Z_0-9]+)\\)");

    protected IDatabasePlatform platform;

    protected String tablePrefix;

    protected Map<String, String> sql = new HashMap<>();

    public AbstractSqlMap(IDatabasePlatform platform, String tablePrefix) {
        this.platform = platform;
        this.tablePrefix = tablePrefix;
    }

    protected void putSql(String key, String statement) {
        Matcher matcher = TABLE_VARIABLE.matcher(statement);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            matcher.appendReplacement(result, Matcher.quoteReplacement(TableConstants.getTableName(tablePrefix, matcher.group(1))));
        }
        matcher.appendTail(result);
        sql.put(key, result.toString());
    }

    /**
     * The statements of the keys joined by spaces; a text that is not a key is taken as it is,
     * and a null is left out.
     */
    @Override
    public String getSql(String... keys) {
        StringBuilder result = new StringBuilder();
        for (String key : keys) {
            if (key == null) {
                continue;
            }
            String part = sql.containsKey(key) ? sql.get(key) : key;
            if (result.length() > 0 && !Character.isWhitespace(result.charAt(result.length() - 1)) && !part.isEmpty()
                    && !Character.isWhitespace(part.charAt(0))) {
                result.append(' ');
            }
            result.append(part);
        }
        return result.toString();
    }
}
