/* Stand-in for the host engine's library, not the real one: only the members that the project calls. */
package org.norsator.db.platform;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.norsator.db.platform.ase.AseDatabasePlatform;
import org.norsator.db.platform.greenplum.GreenplumPlatform;
import org.norsator.db.platform.h2.H2DatabasePlatform;
import org.norsator.db.platform.mariadb.MariaDBDatabasePlatform;
import org.norsator.db.platform.mssql.MsSql2008DatabasePlatform;
import org.norsator.db.platform.mysql.MySqlDatabasePlatform;
import org.norsator.db.platform.oracle.OracleDatabasePlatform;
import org.norsator.db.platform.postgresql.PostgreSqlDatabasePlatform;
import org.norsator.db.platform.redshift.RedshiftDatabasePlatform;
import org.norsator.db.sql.SqlTemplateSettings;

/**
 * Finds the platform of a JDBC data source: by the database name, which
 * {@link #determineDatabaseNameVersionSubprotocol} makes from the product name the driver
 * reports, else by the sub-protocol of the URL (the longest registered one that the URL starts
 * with).
 */
public class JdbcDatabasePlatformFactory implements IDatabasePlatformFactory {

    private static JdbcDatabasePlatformFactory instance;

    protected Map<String, Class<? extends IDatabasePlatform>> platforms = new HashMap<>();

    protected Map<String, Class<? extends IDatabasePlatform>> jdbcSubProtocolToPlatform = new HashMap<>();

    public JdbcDatabasePlatformFactory() {
        addPlatform(platforms, "h2", H2DatabasePlatform.class);
        addPlatform(platforms, "postgresql", PostgreSqlDatabasePlatform.class);
        addPlatform(platforms, "greenplum", GreenplumPlatform.class);
        addPlatform(platforms, "redshift", RedshiftDatabasePlatform.class);
        addPlatform(platforms, "mysql", MySqlDatabasePlatform.class);
        addPlatform(platforms, "mariadb", MariaDBDatabasePlatform.class);
        addPlatform(platforms, "oracle", OracleDatabasePlatform.class);
        addPlatform(platforms, "microsoft sql server", MsSql2008DatabasePlatform.class);
        addPlatform(platforms, "adaptive server enterprise", AseDatabasePlatform.class);
        jdbcSubProtocolToPlatform.put("h2", H2DatabasePlatform.class);
        jdbcSubProtocolToPlatform.put("postgresql", PostgreSqlDatabasePlatform.class);
        jdbcSubProtocolToPlatform.put("redshift", RedshiftDatabasePlatform.class);
        jdbcSubProtocolToPlatform.put("mysql", MySqlDatabasePlatform.class);
        jdbcSubProtocolToPlatform.put("mariadb", MariaDBDatabasePlatform.class);
        jdbcSubProtocolToPlatform.put("oracle", OracleDatabasePlatform.class);
        jdbcSubProtocolToPlatform.put("sqlserver", MsSql2008DatabasePlatform.class);
        jdbcSubProtocolToPlatform.put("sybase", AseDatabasePlatform.class);
    }

    public static synchronized JdbcDatabasePlatformFactory getInstance() {
        if (instance == null) {
            instance = new JdbcDatabasePlatformFactory();
        }
        return instance;
    }

    public static boolean isJdbcUrl(String url) {
        return url != null && url.trim().toLowerCase().startsWith("jdbc:");
    }

    /**
     * Registers the class under the name in lower case.
     */
    protected void addPlatform(Map<String, Class<? extends IDatabasePlatform>> map, String name,
            Class<? extends IDatabasePlatform> platformClass) {
        map.put(name.toLowerCase(), platformClass);
    }

    @Override
    public IDatabasePlatform create(DataSource dataSource, SqlTemplateSettings settings, boolean delimitedIdentifierMode,
            boolean caseSensitive) throws DdlException {
        return create(dataSource, settings, delimitedIdentifierMode, caseSensitive, false, false);
    }

    /**
     * Names compare in any case here, so caseSensitive, isLoadOnly and isLogBased change nothing.
     */
    @Override
    public IDatabasePlatform create(DataSource dataSource, SqlTemplateSettings settings, boolean delimitedIdentifierMode,
            boolean caseSensitive, boolean isLoadOnly, boolean isLogBased) throws DdlException {
        DatabaseVersion nameVersion = new DatabaseVersion();
        String url;
        try (Connection connection = dataSource.getConnection()) {
            DatabaseMetaData metaData = connection.getMetaData();
            url = metaData.getURL() == null ? "" : metaData.getURL().toLowerCase();
            nameVersion.setName(metaData.getDatabaseProductName());
            nameVersion.setProtocol(url.startsWith("jdbc:") && url.indexOf(':', 5) > 0 ? url.substring(5, url.indexOf(':', 5)) : "");
            determineDatabaseNameVersionSubprotocol(dataSource, connection, metaData, nameVersion);
        } catch (SQLException e) {
            throw new DdlException("Could not reach the database: " + e.getMessage(), e);
        }
        Class<? extends IDatabasePlatform> platformClass = platforms.get(nameVersion.getName());
        String longest = "";
        for (Map.Entry<String, Class<? extends IDatabasePlatform>> entry : jdbcSubProtocolToPlatform.entrySet()) {
            if (platformClass == null && url.startsWith("jdbc:" + entry.getKey() + ":") && entry.getKey().length() > longest.length()) {
                longest = entry.getKey();
            }
        }
        if (platformClass == null) {
            platformClass = jdbcSubProtocolToPlatform.get(longest);
        }
        if (platformClass == null) {
            throw new DdlException("No platform for the database " + nameVersion.getName() + " at " + url);
        }
        try {
            IDatabasePlatform platform = platformClass.getConstructor(DataSource.class, SqlTemplateSettings.class)
                    .newInstance(dataSource, settings);
            platform.getDdlBuilder().setDelimitedIdentifierModeOn(delimitedIdentifierMode);
            return platform;
        } catch (ReflectiveOperationException e) {
            throw new DdlException("Could not make the platform " + platformClass.getName(), e);
        }
    }

    /**
     * Makes the database name the lower-case product name; a MySQL driver that reaches MariaDB
     * gives "mariadb", a PostgreSQL server that reports Greenplum gives "greenplum".
     */
    protected void determineDatabaseNameVersionSubprotocol(DataSource dataSource, Connection connection,
            DatabaseMetaData metaData, DatabaseVersion nameVersion) throws SQLException {
        String name = nameVersion.getName() == null ? "" : nameVersion.getName().toLowerCase();
        String version = metaData.getDatabaseProductVersion() == null ? "" : metaData.getDatabaseProductVersion().toLowerCase();
        if (name.equals("mysql") && version.contains("mariadb")) {
            name = "mariadb";
        } else if (name.equals("postgresql") && version.contains("greenplum")) {
            name = "greenplum";
        }
        nameVersion.setName(name);
    }
}
