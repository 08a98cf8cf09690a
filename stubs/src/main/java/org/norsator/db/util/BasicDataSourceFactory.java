/* Stand-in for the host engine's library, not the real one: only the members that the project calls. */
package org.norsator.db.util;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.norsator.properties.TypedProperties;
import org.norsator.security.SecurityServiceFactory;

/**
 * Makes a connection pool from the db.* properties: db.driver, db.url, db.user, db.password (a
 * value written "enc:..." is decrypted), db.validation.query, db.connection.properties
 * ("name=value;name=value") and db.init.sql (run on each new connection).
 */
public final class BasicDataSourceFactory {

    private BasicDataSourceFactory() {
    }

    public static ResettableBasicDataSource create(TypedProperties properties) {
        ResettableBasicDataSource dataSource = new ResettableBasicDataSource();
        dataSource.setDriverClassName(properties.get("db.driver"));
        dataSource.setUrl(properties.get("db.url"));
        dataSource.setUsername(decryptIfNeeded(properties.get("db.user")));
        dataSource.setPassword(decryptIfNeeded(properties.get("db.password")));
        String validationQuery = properties.get("db.validation.query");
        if (StringUtils.isNotBlank(validationQuery)) {
            dataSource.setValidationQuery(validationQuery);
            dataSource.setTestOnBorrow(true);
        }
        String connectionProperties = properties.get("db.connection.properties");
        if (StringUtils.isNotBlank(connectionProperties)) {
            dataSource.setConnectionProperties(connectionProperties);
        }
        String initSql = properties.get("db.init.sql");
        if (StringUtils.isNotBlank(initSql)) {
            dataSource.setConnectionInitSqls(List.of(initSql));
        }
        return dataSource;
    }

    private static String decryptIfNeeded(String value) {
        return value != null && value.startsWith("enc:") ? SecurityServiceFactory.create().decrypt(value.substring(4)) : value;
    }
}
