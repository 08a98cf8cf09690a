/*
 * Stages inserted rows of user tables as delimited lines in a staging file and loads them
 * together. loadStaged closes the file and, if it holds rows, runs beginTransaction,
 * startBulkLoad, runBulkInsert, finishBulkLoad and commitTransaction, rolling back on an
 * SQLException. Any other row, or a row of the node's own tables, first forces loadStaged and then
 * goes through writeDefault, so rows keep their order. The load hooks are empty here; subclasses
 * fill them and can use the Azure upload and removal or the S3 helpers. writeOpen,
 * stagedInputFile, stagedOutput and stagedRows are shared by bulkWrite and loadStaged.
 */
package com.norsator.symmetric.db.bulk;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.azure.storage.blob.BlobClient;
import com.azure.storage.blob.BlobServiceClientBuilder;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.List;

import org.apache.commons.text.StringEscapeUtils;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.db.model.Table;
import org.norsator.security.ISecurityService;
import org.norsator.symmetric.io.AbstractBulkDatabaseWriter;
import org.norsator.symmetric.io.data.CsvData;
import org.norsator.symmetric.io.data.DataContext;
import org.norsator.symmetric.io.data.DataEventType;
import org.norsator.symmetric.io.data.writer.DataWriterStatisticConstants;
import org.norsator.symmetric.io.data.writer.DatabaseWriterSettings;
import org.norsator.symmetric.io.data.writer.IDatabaseWriterErrorHandler;
import org.norsator.symmetric.io.data.writer.IDatabaseWriterFilter;
import org.norsator.symmetric.io.stage.IStagedResource;
import org.norsator.symmetric.io.stage.IStagingManager;
import org.norsator.symmetric.model.Channel;
import org.norsator.symmetric.service.IParameterService;

/**
 * A bulk writer for cloud loaders: inserted rows of a table are staged in a delimited file
 * ("bulkloaddir" staging category), and when the table ends the file is loaded in one transaction
 * through startBulkLoad, runBulkInsert and finishBulkLoad, which subclasses override. Other rows,
 * and rows of the node's own tables, go through the default writer once the rows staged before
 * them are loaded. prepareBulkLoad uploads the staged file to the Azure blob
 * container of the cloud.bulk.load.azure settings and closeBulkLoad removes it again.
 */
public abstract class AbstractBulkWriter extends AbstractBulkDatabaseWriter {

    protected Channel channel;
    protected IStagingManager stagingManager;
    protected IParameterService parameterService;
    /**
     * May be null, in which case decrypt returns every value unchanged.
     */
    protected ISecurityService securityService;

    /** True while the staged data file of the current table is open for rows. */
    protected boolean writeOpen;
    /**
     * The staged file of the current table and batch; reset to null whenever loadStaged runs.
     */
    protected IStagedResource stagedInputFile;
    protected OutputStream stagedOutput;
    /**
     * Rows written since the file opened; a file holding none is closed without a load.
     */
    protected long stagedRows;

    /**
     * Taken from the saved setting, decrypted when it carries the enc: prefix.
     */
    protected String sasToken;
    protected String containerName;
    protected String storageAccount;
    /** Name of the uploaded data file inside the container. */
    protected String dataFilePath;
    /**
     * Wraps every non-null field, and a quote inside a value is doubled.
     */
    protected String fieldQuote;
    /**
     * Java escapes in the setting are resolved, so a stored \t becomes a tab; the default is |.
     */
    protected String fieldTerminator;
    /**
     * The default \n becomes a real newline once its escape is resolved.
     */
    protected String rowTerminator;
    /**
     * Not applied while staging here, since lines are always written as UTF-8.
     */
    protected String codePage;
    /** Written for a null value; an empty field by default. */
    protected String nullValue = "";

    public AbstractBulkWriter(IDatabasePlatform symmetricPlatform, IDatabasePlatform targetPlatform, Channel channel,
            String tablePrefix, IStagingManager stagingManager, List<IDatabaseWriterFilter> filters,
            List<IDatabaseWriterErrorHandler> errorHandlers, IParameterService parameterService,
            ISecurityService securityService, DatabaseWriterSettings settings) {
        super(symmetricPlatform, targetPlatform, tablePrefix, settings);
        this.channel = channel;
        this.stagingManager = stagingManager;
        this.parameterService = parameterService;
        this.securityService = securityService;
        // A null list leaves the filters or handlers already in the settings in place.
        if (filters != null) {
            writerSettings.setDatabaseWriterFilters(filters);
        }
        if (errorHandlers != null) {
            writerSettings.setDatabaseWriterErrorHandlers(errorHandlers);
        }
        storageAccount = parameterService.getString("cloud.bulk.load.azure.account.name");
        containerName = parameterService.getString("cloud.bulk.load.azure.blob.container");
        sasToken = decrypt(parameterService.getString("cloud.bulk.load.azure.sas.token"));
        fieldQuote = parameterService.getString("cloud.bulk.field.quote", "\"");
        fieldTerminator = StringEscapeUtils.unescapeJava(parameterService.getString("cloud.bulk.field.terminator", "|"));
        rowTerminator = StringEscapeUtils.unescapeJava(parameterService.getString("cloud.bulk.row.terminator", "\\n"));
        codePage = parameterService.getString("cloud.bulk.codepage");
    }

    /** Values saved with the "enc:" prefix are decrypted; others are used as they are. */
    protected String decrypt(String value) {
        // The prefix is removed before the rest is decrypted; without a security service the value
        // comes back still prefixed.
        if (value != null && value.startsWith("enc:") && securityService != null) {
            return securityService.decrypt(value.substring("enc:".length()));
        }
        return value;
    }

    @Override
    public void open(DataContext context) {
        super.open(context);
    }

    @Override
    protected void bulkWrite(CsvData data) {
        // Loading the staged rows first makes this row land after every insert staged before it.
        if (data.getDataEventType() != DataEventType.INSERT || isSymmetricTable(getTargetTable())) {
            loadStaged();
            writeDefault(data);
            return;
        }
        // A row rejected by a filter is neither staged nor counted.
        if (!filterBefore(data)) {
            return;
        }
        statistics.get(batch).startTimer(DataWriterStatisticConstants.LOADMILLIS);
        try {
            if (!writeOpen) {
                // Opened on the first staged row of a table; example: table Orders in batch 42
                // gets the name orders-42.
                stagedInputFile = stagingManager.create("bulkloaddir", getTargetTable().getName().toLowerCase() + "-" + getBatch().getBatchId());
                stagedOutput = stagedInputFile.getOutputStream();
                stagedRows = 0;
                writeOpen = true;
            }
            String[] values = getRowData(data, CsvData.ROW_DATA);
            StringBuilder line = new StringBuilder();
            // Example with the defaults: values a, null and x"y become "a"||"x""y" followed by a
            // newline.
            for (int i = 0; i < values.length; i++) {
                if (i > 0) {
                    line.append(fieldTerminator);
                }
                if (values[i] == null) {
                    line.append(nullValue);
                } else {
                    line.append(fieldQuote).append(values[i].replace(fieldQuote, fieldQuote + fieldQuote)).append(fieldQuote);
                }
            }
            line.append(rowTerminator);
            stagedOutput.write(line.toString().getBytes(StandardCharsets.UTF_8));
            stagedRows++;
        } catch (IOException e) {
            throw new IllegalStateException("Could not stage a row for the bulk load", e);
        } finally {
            // The load timer stops even when staging fails, but the counters below are then
            // skipped.
            statistics.get(batch).stopTimer(DataWriterStatisticConstants.LOADMILLIS);
        }
        statistics.get(batch).increment(DataWriterStatisticConstants.LINENUMBER);
        statistics.get(batch).increment(DataWriterStatisticConstants.STATEMENTCOUNT);
        filterAfter(data);
    }

    @Override
    public void end(Table table) {
        try {
            // Loads the table's remaining staged rows; super.end runs even when that load fails.
            loadStaged();
        } finally {
            super.end(table);
        }
    }

    /**
     * Loads the rows staged so far, so that a row which isn't an insert lands after them.
     */
    protected void loadStaged() {
        try {
            // writeOpen is false when no row was staged since the last load, so only the cleanup
            // below runs.
            if (writeOpen) {
                // Both streams close before loading, so the file holds every staged row.
                stagedOutput.close();
                stagedInputFile.close();
                writeOpen = false;
                if (stagedRows > 0) {
                    statistics.get(batch).startTimer(DataWriterStatisticConstants.LOADMILLIS);
                    try {
                        beginTransaction();
                        startBulkLoad();
                        runBulkInsert();
                        finishBulkLoad();
                        commitTransaction();
                    } catch (SQLException e) {
                        try {
                            rollbackTransaction();
                        } catch (SQLException rollbackError) {
                            e.addSuppressed(rollbackError);
                        }
                        throw getPlatform().getSqlTemplate().translate(e);
                    } finally {
                        statistics.get(batch).stopTimer(DataWriterStatisticConstants.LOADMILLIS);
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Could not close the bulk load file", e);
        } finally {
            // The staged file is deleted after a load or a failure unless the settings keep bulk
            // staging files, and the fields are reset so the next insert opens a new file.
            if (stagedInputFile != null && !writerSettings.isKeepBulkStagingFiles()) {
                stagedInputFile.delete();
            }
            stagedInputFile = null;
            stagedOutput = null;
            writeOpen = false;
        }
    }

    /**
     * Uploads the staged data file to the Azure blob container; dataFilePath is its name there.
     */
    protected void prepareBulkLoad() throws SQLException {
        // The blob name is the staged file's name plus .csv; getBlobClient reads this field, so it
        // has to be set before the upload.
        dataFilePath = stagedInputFile.getFile().getName() + ".csv";
        // true overwrites an existing blob of the same name.
        getBlobClient().uploadFromFile(stagedInputFile.getFile().getAbsolutePath(), true);
    }

    /**
     * Removes the uploaded data file from the container.
     */
    protected void closeBulkLoad() throws SQLException {
        // Does nothing when no file was uploaded, and clears the name so a second call is
        // harmless.
        if (dataFilePath != null) {
            getBlobClient().deleteIfExists();
            dataFilePath = null;
        }
    }

    protected BlobClient getBlobClient() {
        // Builds a new client on every call from the account's blob endpoint, the SAS token, the
        // container and the current dataFilePath.
        return new BlobServiceClientBuilder().endpoint("https://" + storageAccount + ".blob.core.windows.net")
                .sasToken(sasToken).buildClient().getBlobContainerClient(containerName).getBlobClient(dataFilePath);
    }

    /** Uploads the staged data file to an S3 bucket under the given key. */
    protected void putS3Object(String bucket, String key, String accessKey, String secretKey, String region, String endpoint) {
        // Sends the whole staged file; a new S3 client is built for each call.
        getS3Client(accessKey, secretKey, region, endpoint).putObject(bucket, key, stagedInputFile.getFile());
    }

    protected void deleteS3Object(String bucket, String key, String accessKey, String secretKey, String region, String endpoint) {
        getS3Client(accessKey, secretKey, region, endpoint).deleteObject(bucket, key);
    }

    protected AmazonS3 getS3Client(String accessKey, String secretKey, String region, String endpoint) {
        AmazonS3ClientBuilder builder = AmazonS3ClientBuilder.standard()
                .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials(accessKey, secretKey)));
        // An endpoint wins and uses the region only as its signing region; otherwise the region is
        // set alone, and with neither the SDK's own region lookup applies.
        if (endpoint != null && endpoint.length() > 0) {
            builder.withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(endpoint, region));
        } else if (region != null && region.length() > 0) {
            builder.withRegion(region);
        }
        return builder.build();
    }

    /**
     * Empty hooks: this class loads nothing itself, so the subclass puts the load steps here.
     */
    public void startBulkLoad() throws SQLException {
    }

    public void runBulkInsert() throws SQLException {
    }

    public void finishBulkLoad() throws SQLException {
    }

    /**
     * No-op here, while commit and rollback act on the target transaction.
     */
    public void beginTransaction() throws SQLException {
    }

    public void commitTransaction() throws SQLException {
        getTargetTransaction().commit();
    }

    public void rollbackTransaction() throws SQLException {
        getTargetTransaction().rollback();
    }

}
