/*
 * Builds the connection property sets the tests use. URLs and credentials come from environment
 * variables when they are set to a non-empty value and fall back to local defaults otherwise.
 * Further helpers wrap a property set as TypedProperties or a data source, and derive engine
 * settings from a connection.
 */
package com.norsator.symmetric.db;

import java.util.Properties;

import org.norsator.db.util.BasicDataSourceFactory;
import org.norsator.properties.TypedProperties;

/**
 * The test databases that .ci/run provides: PostgreSQL and MariaDB, each with a database and a
 * user named symtest (password symtest). PG_URL, MARIADB_URL, DB_TEST_USER and DB_TEST_PASSWORD
 * point elsewhere.
 */
public final class TestDatabases {

    static final String POSTGRES_URL = env("PG_URL", "jdbc:postgresql://localhost:5432/symtest");

    static final String MARIADB_URL = env("MARIADB_URL", "jdbc:mariadb://localhost:3306/symtest");

    static final String USER = env("DB_TEST_USER", "symtest");

    static final String PASSWORD = env("DB_TEST_PASSWORD", "symtest");

    private TestDatabases() {
    }

    /**
     * A variable that is set but empty is treated like one that is unset, so an exported blank
     * value still gets the default.
     */
    private static String env(String name, String defaultValue) {
        String value = System.getenv(name);
        return value == null || value.isEmpty() ? defaultValue : value;
    }

    /**
     * When user is null, neither user nor password is set. When user is given, password must not
     * be null, because Properties.setProperty rejects null values.
     */
    static Properties connection(String driver, String url, String user, String password) {
        Properties properties = new Properties();
        properties.setProperty("db.driver", driver);
        properties.setProperty("db.url", url);
        if (user != null) {
            properties.setProperty("db.user", user);
            properties.setProperty("db.password", password);
        }
        return properties;
    }

    public static Properties postgres() {
        return connection("org.postgresql.Driver", POSTGRES_URL, USER, PASSWORD);
    }

    static Properties mariadb() {
        return connection("org.mariadb.jdbc.Driver", MARIADB_URL, USER, PASSWORD);
    }

    static Properties h2() {
        // The nanoTime suffix names a fresh in-memory H2 database on each call, so tests never
        // share tables.
        return connection("org.h2.Driver", "jdbc:h2:mem:pdb" + System.nanoTime(), "sa", "");
    }

    /** Engine properties on the given database: a node with its own identity that registers elsewhere. */
    static Properties engine(Properties connection, String name) {
        Properties properties = new Properties();
        properties.putAll(connection);
        properties.setProperty("engine.name", name);
        properties.setProperty("group.id", "corp");
        properties.setProperty("external.id", "000");
        properties.setProperty("sync.url", "http://localhost:31416/sync/" + name);
        properties.setProperty("registration.url", "http://localhost:31416/sync/reg");
        return properties;
    }

    static TypedProperties typed(Properties properties) {
        return new TypedProperties(properties);
    }

    static javax.sql.DataSource dataSource(Properties properties) {
        return BasicDataSourceFactory.create(typed(properties));
    }
}
