/* Stand-in for the host engine's library, not the real one: only the members that the project calls. */
package org.norsator.db.platform;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.norsator.db.sql.ISqlTemplate;
import org.norsator.db.sql.JdbcSqlTemplate;
import org.norsator.db.sql.SqlException;
import org.norsator.db.sql.SqlTemplateSettings;
import org.norsator.db.sql.SymmetricLobHandler;

/**
 * A platform reached through a JDBC data source. The constructor makes the DDL builder, the SQL
 * template and the DDL reader, in that order, through the create methods.
 */
public abstract class AbstractJdbcDatabasePlatform extends AbstractDatabasePlatform {

    protected DataSource dataSource;

    protected ISqlTemplate sqlTemplate;

    public AbstractJdbcDatabasePlatform(DataSource dataSource, SqlTemplateSettings settings) {
        super(settings);
        this.dataSource = dataSource;
        this.ddlBuilder = createDdlBuilder();
        this.sqlTemplate = createSqlTemplate();
        this.ddlReader = createDdlReader();
    }

    /**
     * The builder that the DDL builder factory has for this platform's name.
     */
    protected IDdlBuilder createDdlBuilder() {
        return DdlBuilderFactory.getInstance().create(getName());
    }

    protected ISqlTemplate createSqlTemplate() {
        return new JdbcSqlTemplate(dataSource, settings, new SymmetricLobHandler(), getDatabaseInfo());
    }

    protected IDdlReader createDdlReader() {
        return new AbstractJdbcDdlReader(this) {
        };
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getDataSource() {
        return (T) dataSource;
    }

    @Override
    public ISqlTemplate getSqlTemplate() {
        return sqlTemplate;
    }

    @Override
    public ISqlTemplate getSqlTemplateDirty() {
        return sqlTemplate;
    }

    /**
     * The catalog of a new connection.
     */
    @Override
    public String getDefaultCatalog() {
        if (defaultCatalog == null) {
            try (Connection connection = dataSource.getConnection()) {
                defaultCatalog = connection.getCatalog();
            } catch (SQLException e) {
                throw new SqlException(e);
            }
        }
        return defaultCatalog;
    }

    /**
     * The schema of a new connection.
     */
    @Override
    public String getDefaultSchema() {
        if (defaultSchema == null) {
            try (Connection connection = dataSource.getConnection()) {
                defaultSchema = connection.getSchema();
            } catch (SQLException e) {
                throw new SqlException(e);
            }
        }
        return defaultSchema;
    }
}
