/*
 * Chooses the database dialect for a platform by its runtime type. Each listed platform class gets
 * its own dialect, built from the same parameter service and platform, and any other platform
 * falls through to the base JDBC factory. The checks run top to bottom, and the first instanceof
 * match wins.
 */
package com.norsator.symmetric.db;

import com.norsator.symmetric.console.impl.Db2As400DatabasePlatform;
import com.norsator.symmetric.console.impl.Db2ZosDatabasePlatform;
import com.norsator.symmetric.console.impl.OpenEdgeDatabasePlatform;
import com.norsator.symmetric.console.impl.ProgressSymmetricDialect;
import com.norsator.symmetric.console.impl.TiberoDatabasePlatform;
import com.norsator.symmetric.console.impl.TiberoSymmetricDialect;
import com.norsator.symmetric.db.databricks.DatabricksPlatform;
import com.norsator.symmetric.db.databricks.DatabricksSymmetricDialect;
import com.norsator.symmetric.db.snowflake.SnowflakeDatabasePlatform;
import com.norsator.symmetric.db.snowflake.SnowflakeSymmetricDialect;
import com.norsator.symmetric.db.sparksql.SparkSqlDatabasePlatform;
import com.norsator.symmetric.db.sparksql.SparkSqlSymmetricDialect;

import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.symmetric.db.ISymmetricDialect;
import org.norsator.symmetric.db.JdbcSymmetricDialectFactory;
import org.norsator.symmetric.db.db2.Db2As400SymmetricDialect;
import org.norsator.symmetric.db.db2.Db2zOsSymmetricDialect;
import org.norsator.symmetric.service.IParameterService;

/**
 * Extends the JDBC factory so that only the platforms tested in create are handled here; all
 * others keep the inherited behaviour.
 */
public class ProSymmetricDialectFactory extends JdbcSymmetricDialectFactory {

    @Override
    public ISymmetricDialect create(IParameterService parameterService, IDatabasePlatform platform) {
        // Because instanceof also matches subclasses, a platform that subclasses one listed here
        // gets that class's dialect. If a platform would match more than one branch, the order of
        // the branches decides the result.
        if (platform instanceof Db2ZosDatabasePlatform) {
            return new Db2zOsSymmetricDialect(parameterService, platform);
        } else if (platform instanceof Db2As400DatabasePlatform) {
            return new Db2As400SymmetricDialect(parameterService, platform);
        } else if (platform instanceof SnowflakeDatabasePlatform) {
			return new SnowflakeSymmetricDialect(parameterService, platform);
		} else if (platform instanceof OpenEdgeDatabasePlatform) {
            return new ProgressSymmetricDialect(parameterService, platform);
        } else if (platform instanceof TiberoDatabasePlatform) {
            return new TiberoSymmetricDialect(parameterService, platform);
        } else if (platform instanceof SparkSqlDatabasePlatform) {
            return new SparkSqlSymmetricDialect(parameterService, platform);
        } else if (platform instanceof DatabricksPlatform) {
            return new DatabricksSymmetricDialect(parameterService, platform);
        }
    	// Reached for every unlisted platform, and also when platform is null, since instanceof is
    	// false for null. super.create then decides the dialect.
    	return super.create(parameterService, platform);        
    }

}
