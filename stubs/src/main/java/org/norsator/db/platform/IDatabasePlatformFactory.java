/* Stand-in for the host engine's library, not the real one: only the members that the project calls. */
package org.norsator.db.platform;

import javax.sql.DataSource;

import org.norsator.db.sql.SqlTemplateSettings;

/**
 * Makes the platform of a data source.
 */
public interface IDatabasePlatformFactory {

    IDatabasePlatform create(DataSource dataSource, SqlTemplateSettings settings, boolean delimitedIdentifierMode,
            boolean caseSensitive);

    IDatabasePlatform create(DataSource dataSource, SqlTemplateSettings settings, boolean delimitedIdentifierMode,
            boolean caseSensitive, boolean isLoadOnly, boolean isLogBased);
}
