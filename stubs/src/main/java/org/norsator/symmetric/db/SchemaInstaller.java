/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.db;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.norsator.db.io.DatabaseXmlUtil;
import org.norsator.db.model.Database;
import org.norsator.db.model.Table;
import org.norsator.db.platform.IAlterDatabaseInterceptor;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.symmetric.common.TableConstants;
import org.norsator.symmetric.ext.IDatabaseInstallStatementListener;
import org.norsator.symmetric.ext.IDatabaseUpgradeListener;
import org.norsator.symmetric.service.IExtensionService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates or upgrades the engine's tables: the host's own ({@value #HOST_SCHEMA}) and the
 * project's ({@value #PROJECT_SCHEMA}), both on the class path, named with the table prefix.
 * The registered alter database interceptors see the changes, the upgrade listeners run their
 * SQL before and after, and the install statement listeners hear of each statement.
 */
public class SchemaInstaller {

    public static final String HOST_SCHEMA = "/symmetric-schema.xml";

    public static final String PROJECT_SCHEMA = "/console-schema.xml";

    private static final Logger log = LoggerFactory.getLogger(SchemaInstaller.class);

    protected AbstractSymmetricDialect dialect;

    protected IExtensionService extensionService;

    protected String engineName;

    public SchemaInstaller(AbstractSymmetricDialect dialect, IExtensionService extensionService, String engineName) {
        this.dialect = dialect;
        this.extensionService = extensionService;
        this.engineName = engineName;
    }

    /**
     * The tables the engine needs, named with the table prefix.
     */
    public Database readDesiredModel() {
        Database desired = new Database();
        String prefix = dialect.getTablePrefix();
        for (String resource : new String[] { HOST_SCHEMA, PROJECT_SCHEMA }) {
            InputStream in = SchemaInstaller.class.getResourceAsStream(resource);
            if (in == null) {
                log.warn("The schema resource {} is not on the class path", resource);
                continue;
            }
            Database model = DatabaseXmlUtil.read(new InputStreamReader(in, StandardCharsets.UTF_8));
            for (Table table : model.getTables()) {
                table.setName(TableConstants.getTableName(prefix, table.getName()));
                desired.addTable(table);
            }
        }
        return desired;
    }

    public Database readCurrentModel(Database desired) {
        IDatabasePlatform platform = dialect.getPlatform();
        Database current = new Database();
        for (Table table : desired.getTables()) {
            Table existing = platform.readTableFromDatabase(platform.getDefaultCatalog(), platform.getDefaultSchema(), table.getName());
            if (existing != null) {
                current.addTable(existing);
            }
        }
        return current;
    }

    public void install() {
        IDatabasePlatform platform = dialect.getPlatform();
        Database desired = readDesiredModel();
        platform.alterCaseToMatchDatabaseDefaultCase(desired);
        Database current = readCurrentModel(desired);
        List<IDatabaseUpgradeListener> upgradeListeners = extensionService == null ? new ArrayList<>()
                : extensionService.getExtensionPointList(IDatabaseUpgradeListener.class);
        List<String> statements = new ArrayList<>();
        try {
            for (IDatabaseUpgradeListener listener : upgradeListeners) {
                statements.addAll(splitStatements(listener.beforeUpgrade(dialect, dialect.getTablePrefix(), current, desired)));
            }
            List<IAlterDatabaseInterceptor> interceptors = extensionService == null ? new ArrayList<>()
                    : extensionService.getExtensionPointList(IAlterDatabaseInterceptor.class);
            String ddl = platform.getDdlBuilder().alterDatabase(current, desired,
                    interceptors.toArray(new IAlterDatabaseInterceptor[interceptors.size()]));
            statements.addAll(splitStatements(ddl));
            run(statements);
            platform.resetCachedTableModel();
            Database model = readCurrentModel(desired);
            List<String> after = new ArrayList<>();
            for (IDatabaseUpgradeListener listener : upgradeListeners) {
                after.addAll(splitStatements(listener.afterUpgrade(dialect, dialect.getTablePrefix(), model)));
            }
            run(after);
        } catch (java.io.IOException e) {
            throw new IllegalStateException("Failed to upgrade the engine's tables", e);
        }
    }

    protected void run(List<String> statements) {
        List<IDatabaseInstallStatementListener> listeners = extensionService == null ? new ArrayList<>()
                : extensionService.getExtensionPointList(IDatabaseInstallStatementListener.class);
        int number = 0;
        for (String sql : statements) {
            log.info("Running: {}", sql);
            dialect.getPlatform().getSqlTemplate().update(sql);
            number++;
            for (IDatabaseInstallStatementListener listener : listeners) {
                listener.sqlApplied(engineName, sql, number, statements.size());
            }
        }
    }

    /**
     * The statements of a script whose statements end with a semicolon at the end of a line.
     */
    public static List<String> splitStatements(String script) {
        List<String> statements = new ArrayList<>();
        if (StringUtils.isBlank(script)) {
            return statements;
        }
        StringBuilder current = new StringBuilder();
        for (String line : script.split("\\r?\\n")) {
            String trimmed = line.trim();
            if (trimmed.startsWith("--") && current.length() == 0) {
                continue;
            }
            if (trimmed.endsWith(";")) {
                current.append(trimmed, 0, trimmed.length() - 1);
                if (StringUtils.isNotBlank(current)) {
                    statements.add(current.toString().trim());
                }
                current.setLength(0);
            } else {
                current.append(line).append('\n');
            }
        }
        if (StringUtils.isNotBlank(current)) {
            statements.add(current.toString().trim());
        }
        return statements;
    }
}
