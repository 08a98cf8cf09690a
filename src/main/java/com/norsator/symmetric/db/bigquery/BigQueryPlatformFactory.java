package com.norsator.symmetric.db.bigquery;

import com.google.auth.oauth2.GoogleCredentials;
import com.google.cloud.bigquery.BigQuery;
import com.google.cloud.bigquery.BigQueryOptions;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.db.sql.SqlTemplateSettings;

/**
 * Builds the BigQuery platform for a "bigquery://" URL from the google.bigquery.* settings: the
 * project, the location and a service account key file (the default credentials when no file is
 * named).
 */
public class BigQueryPlatformFactory {

    public IDatabasePlatform createDatabasePlatform(SqlTemplateSettings settings, String projectId, String location,
            String credentialsPath) {
        BigQueryOptions.Builder builder = BigQueryOptions.newBuilder().setProjectId(projectId).setLocation(location);
        if (credentialsPath != null && credentialsPath.trim().length() > 0) {
            try (InputStream in = new FileInputStream(credentialsPath.trim())) {
                builder.setCredentials(GoogleCredentials.fromStream(in));
            } catch (IOException e) {
                throw new IllegalStateException("Could not read the BigQuery credentials file " + credentialsPath, e);
            }
        }
        BigQuery bigQuery = builder.build().getService();
        return new BigQueryDatabasePlatform(settings, bigQuery);
    }

}
