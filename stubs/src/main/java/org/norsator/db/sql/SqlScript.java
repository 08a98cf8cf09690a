/* Stand-in for the host engine's library, not the real one: only the members that the project calls. */
package org.norsator.db.sql;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.norsator.exception.IoException;
import org.norsator.util.FormatUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the statements of a SQL script (see {@link SqlScriptReader}), with $(name) tokens
 * replaced from the replacement map where one is given.
 */
public class SqlScript {

    private static final Logger log = LoggerFactory.getLogger(SqlScript.class);

    private final Reader script;

    private final ISqlTemplate sqlTemplate;

    private final boolean failOnError;

    private final String delimiter;

    private final Map<String, String> replacementTokens;

    public SqlScript(String script, ISqlTemplate sqlTemplate, boolean failOnError, String delimiter) {
        this(new StringReader(script), sqlTemplate, failOnError, delimiter, null);
    }

    public SqlScript(URL url, ISqlTemplate sqlTemplate) {
        this(open(url), sqlTemplate, true, null, null);
    }

    public SqlScript(Reader script, ISqlTemplate sqlTemplate, boolean failOnError, String delimiter,
            Map<String, String> replacementTokens) {
        this.script = script;
        this.sqlTemplate = sqlTemplate;
        this.failOnError = failOnError;
        this.delimiter = delimiter == null ? ";" : delimiter;
        this.replacementTokens = replacementTokens;
    }

    private static Reader open(URL url) {
        try {
            return new InputStreamReader(url.openStream(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IoException(e);
        }
    }

    public long execute() {
        return execute(false);
    }

    /**
     * With autoCommit each statement commits by itself; else all commit together at the end and
     * a failure rolls all back. A failing statement stops the script when it fails on error, and
     * is logged and skipped otherwise. The count of statements that ran.
     */
    public long execute(boolean autoCommit) {
        long count = 0;
        ISqlTransaction transaction = autoCommit ? null : sqlTemplate.startSqlTransaction();
        try (SqlScriptReader reader = new SqlScriptReader(script)) {
            reader.setDelimiter(delimiter);
            String sql;
            while ((sql = reader.readSqlStatement()) != null) {
                if (replacementTokens != null) {
                    sql = FormatUtils.replaceTokens(sql, replacementTokens, false);
                }
                try {
                    if (transaction != null) {
                        transaction.execute(sql);
                    } else {
                        sqlTemplate.update(sql);
                    }
                    count++;
                } catch (SqlException e) {
                    if (failOnError) {
                        throw e;
                    }
                    log.warn("Failed to run a statement of the script: {}", e.getMessage());
                }
            }
            if (transaction != null) {
                transaction.commit();
            }
        } finally {
            if (transaction != null) {
                transaction.close();
            }
        }
        return count;
    }
}
