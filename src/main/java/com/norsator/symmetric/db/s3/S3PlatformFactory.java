/*
 * Builds an S3DatabasePlatform from SQL template settings and a contact point, passing both
 * unchanged.
 */
package com.norsator.symmetric.db.s3;

import org.norsator.db.sql.SqlTemplateSettings;

public class S3PlatformFactory {
    public S3DatabasePlatform createDatabasePlatform(SqlTemplateSettings settings, String contactPoint) {
        return new S3DatabasePlatform(settings, contactPoint);
    }
}
