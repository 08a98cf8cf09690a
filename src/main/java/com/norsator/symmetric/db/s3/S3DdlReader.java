/*
 * Lists buckets as catalogs and the first-level folders under the configured prefix as tables.
 * getBucket and getFolderPrefix derive the bucket and prefix from the platform's contact point
 * URL, listFolders pages through a delimited listing, and readTable and getTableNames both build
 * on it. One client is created on first use and shared. Tables get only a name and a catalog; no
 * columns are read.
 */
package com.norsator.symmetric.db.s3;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.Bucket;
import com.amazonaws.services.s3.model.ListObjectsV2Request;
import com.amazonaws.services.s3.model.ListObjectsV2Result;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.norsator.db.model.Database;
import org.norsator.db.model.ForeignKey;
import org.norsator.db.model.PlatformTrigger;
import org.norsator.db.model.Table;
import org.norsator.db.model.Trigger;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.db.platform.IDdlReader;
import org.norsator.db.sql.ISqlTransaction;
import org.norsator.db.util.BinaryEncoding;
import org.norsator.db.util.TableRow;

/**
 * Reads what an S3 target holds: buckets are catalogs and the folders of a bucket are tables, the
 * layout S3DatabaseWriter uploads into. The bucket and the folder above the tables come from the
 * platform's "s3://bucket/folder" URL; the client uses the default AWS credentials and region.
 */
public class S3DdlReader implements IDdlReader {

    protected S3DatabasePlatform platform;

    protected AmazonS3 s3Client;

    public S3DdlReader(S3DatabasePlatform platform) {
        this.platform = platform;
    }

    /**
     * Synchronized so concurrent first calls share one client.
     */
    protected synchronized AmazonS3 getClient() {
        if (s3Client == null) {
            s3Client = AmazonS3ClientBuilder.defaultClient();
        }
        return s3Client;
    }

    /**
     * A given catalog is used as the bucket name; otherwise the host part of the contact point URL
     * is used, e.g. a URL with host sales-data and path /exports gives sales-data. A null contact
     * point gives null.
     */
    protected String getBucket(String catalog) {
        if (catalog != null) {
            return catalog;
        }
        String url = platform.getContactPoint();
        return url == null ? null : URI.create(url).getHost();
    }

    protected String getFolderPrefix() {
        String url = platform.getContactPoint();
        String path = url == null ? null : URI.create(url).getPath();
        // Slashes at both ends are removed and one is added back, so paths /exports/ and /exports
        // both give exports/; an empty path gives null, which lists the bucket root.
        path = path == null ? "" : path.replaceAll("^/+|/+$", "");
        return path.length() > 0 ? path + "/" : null;
    }

    protected List<String> listFolders(String bucket, String prefix) {
        List<String> folders = new ArrayList<String>();
        // The / delimiter makes S3 return each next-level folder once as a common prefix rather
        // than every object below it.
        ListObjectsV2Request request = new ListObjectsV2Request().withBucketName(bucket).withDelimiter("/").withPrefix(prefix);
        ListObjectsV2Result result;
        do {
            result = getClient().listObjectsV2(request);
            for (String folder : result.getCommonPrefixes()) {
                // Strips the configured prefix and the trailing slash: exports/orders/ under
                // prefix exports/ becomes orders.
                folders.add(folder.substring(prefix == null ? 0 : prefix.length(), folder.length() - 1));
            }
            // Each call returns one page; the continuation token fetches the next page until the
            // result is no longer truncated.
            request.setContinuationToken(result.getNextContinuationToken());
        } while (result.isTruncated());
        return folders;
    }

    @Override
    public Database readTables(String catalog, String schema, String[] tableTypes) {
        return null;
    }

    @Override
    public Table readTable(String catalog, String schema, String tableName) {
        for (String folder : listFolders(getBucket(catalog), getFolderPrefix())) {
            // Names match ignoring case, but the table keeps the folder's spelling; its catalog is
            // the argument as passed, so it stays null when the bucket came from the URL.
            if (folder.equalsIgnoreCase(tableName)) {
                Table table = new Table();
                table.setName(folder);
                table.setCatalog(catalog);
                return table;
            }
        }
        return null;
    }

    @Override
    public Table readTable(ISqlTransaction transaction, String catalog, String schema, String table) {
        return readTable(catalog, schema, table);
    }

    @Override
    public List<String> getTableTypes() {
        return null;
    }

    @Override
    public List<String> getCatalogNames() {
        List<String> names = new ArrayList<String>();
        // Lists all buckets the client's account returns, not just the one in the contact point.
        for (Bucket bucket : getClient().listBuckets()) {
            names.add(bucket.getName());
        }
        return names;
    }

    @Override
    public List<String> getSchemaNames(String catalog) {
        return null;
    }

    @Override
    public List<String> getTableNames(String catalog, String schema, String[] tableTypes) {
        // Schema and table types are ignored.
        return listFolders(getBucket(catalog), getFolderPrefix());
    }

    @Override
    public List<String> getColumnNames(String catalog, String schema, String tableName) {
        return null;
    }

    @Override
    public List<Trigger> getTriggers(String catalog, String schema, String tableName) {
        return null;
    }

    @Override
    public Trigger getTriggerFor(Table table, String name) {
        return null;
    }

    @Override
    public Collection<ForeignKey> getExportedKeys(Table table) {
        return null;
    }

    @Override
    public Collection<ForeignKey> getForeignKeys(String catalog, String schema, String tableName) {
        return null;
    }

    @Override
    public List<TableRow> getExportedForeignTableRows(ISqlTransaction transaction,
            List<TableRow> tableRows, Set<TableRow> visited, BinaryEncoding encoding) {
        return null;
    }

    @Override
    public List<TableRow> getImportedForeignTableRows(List<TableRow> tableRows,
            Set<TableRow> visited, BinaryEncoding encoding) {
        return null;
    }

    @Override
    public List<Trigger> getApplicationTriggersForModel(String catalog, String schema,
            String tableName, String triggerPrefix) {
        return new ArrayList<Trigger>(0);
    }

    @Override
    public PlatformTrigger getPlatformTrigger(IDatabasePlatform platform, Trigger trigger) {
        return new PlatformTrigger(platform.getName(), trigger.getSource());
    }

}
