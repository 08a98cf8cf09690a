/*
 * Buffers inserted and updated rows of non-system tables as CSV or JSON text during a batch. At
 * batch end it writes each table's rows to a staging file and uploads that file to S3. The
 * constructor reads all configuration once and builds the S3 client: region, bucket, folder,
 * format and the access keys, which are decrypted when prefixed "enc:". bulkWrite appends each
 * formatted row to rows and its table name at the same index in tableNames. end calls
 * uploadTableData once per distinct table, then clears every buffer. Rows of system tables go
 * through writeDefault instead. Begin, commit and rollback do nothing.
 */
package com.norsator.symmetric.db.s3;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.fasterxml.jackson.core.io.JsonStringEncoder;
import com.norsator.symmetric.db.bulk.AbstractBulkWriter;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.norsator.db.model.Table;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.security.ISecurityService;
import org.norsator.symmetric.io.data.Batch;
import org.norsator.symmetric.io.data.CsvData;
import org.norsator.symmetric.io.data.CsvUtils;
import org.norsator.symmetric.io.data.DataEventType;
import org.norsator.symmetric.io.data.writer.DatabaseWriterSettings;
import org.norsator.symmetric.io.stage.IStagedResource;
import org.norsator.symmetric.io.stage.IStagingManager;
import org.norsator.symmetric.model.Channel;
import org.norsator.symmetric.service.IParameterService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class S3DatabaseWriter extends AbstractBulkWriter {
    
    private static final Logger logger = LoggerFactory.getLogger(S3DatabaseWriter.class);
    
    /**
     * bulkWrite sets this when it buffers a row; end uploads only when it is true, and always
     * resets it.
     */
    protected boolean dataPending = false;

    protected String accessKey;
    protected String secretKey;
    protected String region;
    protected String bucket;
    protected String folder;
    protected String format;

    /**
     * Keyed by source table name in first-insertion order, and only its keys are read, to list the
     * tables to upload. Each value is overwritten by that table's latest row.
     */
    Map<String, String> rowsByTable = new LinkedHashMap<String, String>();
    /**
     * rows and tableNames are parallel lists: entry x of tableNames names the table of entry x of
     * rows.
     */
    protected List<String> rows = new ArrayList<>();
    protected List<String> tableNames = new ArrayList<>();

    protected AmazonS3 s3Client;

    public S3DatabaseWriter(IDatabasePlatform symmetricPlatform, IDatabasePlatform targetPlatform,
            Channel channel, String prefix, DatabaseWriterSettings settings,
            IParameterService parameterService, ISecurityService securityService,
            IStagingManager stagingManager) {
        super(symmetricPlatform, targetPlatform, channel, prefix, stagingManager, null, null, parameterService,
                securityService, settings);

        // These locals shadow the fields of the same names; they are copied to the fields below
        // once the keys are decrypted.
        String region = parameterService.getString("target.db.aws.region");
        String bucket = parameterService.getString("target.db.aws.bucket");
        String folder = parameterService.getString("target.db.aws.folder");
        String accessKey = parameterService.getString("s3.load.aws.access.key");
        // A value starting with "enc:" has that prefix cut and the rest decrypted by the security
        // service. Any other value, including null, is used as read.
        if (accessKey != null && accessKey.startsWith("enc:")) {
            accessKey = securityService.decrypt(accessKey.substring("enc:".length()));
        }
        String secretKey = parameterService.getString("s3.load.aws.secret.key");
        if (secretKey != null && secretKey.startsWith("enc:")) {
            secretKey = securityService.decrypt(secretKey.substring("enc:".length()));
        }
        this.accessKey = accessKey;
        this.secretKey = secretKey;
        this.region = region;
        this.bucket = bucket;
        this.folder = folder;

        // Defaults to csv. The same value becomes the staging file extension and the S3 key
        // suffix.
        this.format = parameterService.getString("s3.load.format", "csv");

        // One client is built per writer and shut down in close.
        BasicAWSCredentials awsCreds = new BasicAWSCredentials(accessKey, secretKey);
        s3Client = AmazonS3ClientBuilder.standard().withCredentials(new AWSStaticCredentialsProvider(awsCreds)).withRegion(region)
                .build();

    }

    @Override
    protected Table lookupTableAtTarget(Table sourceTable) {
        // System tables resolve through the normal lookup. Any other table is used exactly as the
        // source describes it, with no lookup at the target.
        if (isSymmetricTable(sourceTable)) {
            return super.lookupTableAtTarget(sourceTable);
        } else {
            return sourceTable;
        }
    }

    @Override
    public void bulkWrite(CsvData data) {
        statistics.get(batch).startTimer("LOADMILLIS");
        DataEventType dataEventType = data.getDataEventType();
        // Deletes and other event types, and rows with no target table, are only timed and
        // counted.
        if((dataEventType == DataEventType.INSERT || dataEventType == DataEventType.UPDATE) && targetTable != null) {
            if (isSymmetricTable(targetTable)) {
                writeDefault(data);
            } else {
                String formattedData = "";
                // An unexpected format only triggers a warning. Such rows are still written as
                // CSV, because only "json" selects the JSON branch, and the file still takes that
                // format as its extension.
                if (!format.equals("csv") && !format.equals("json")) {
                    logger.warn("Improper file extension: " + format);
                }
                // This keeps tableNames aligned with rows, which gets its matching entry below.
                tableNames.add(this.getSourceTable().getName());
                String[] rowData = getRowData(data, "rowData");
                
                    // Each row becomes an object mapping column name to a quoted string value,
                    // or to null for a null column.
                    // Columns are matched by index, so rowData must follow the source table's
                    // column order. The trailing ",\n" after the last field is cut so the object
                    // ends "\n\t},\n".
                    if(format.equals("json")) {
                        formattedData = "\t{\n";
                        for (int i=0; i< rowData.length; i++){
                            // A null column becomes a bare JSON null; any other value is
                            // JSON-escaped and quoted, e.g. a"b becomes "a\"b".
                            String value = rowData[i] == null ? "null" : "\"" + new String(JsonStringEncoder.getInstance().quoteAsString(rowData[i])) + "\"";
                            formattedData += "\t\t\"" + this.getSourceTable().getColumns()[i].getName() + "\": " + value + ",\n";
                        }
                        formattedData = formattedData.substring(0, formattedData.length() - 2) + "\n\t},\n";
                    } else {
                        formattedData = CsvUtils.escapeCsvData(rowData, '\n', '"', 2, "\\N");
                    }
                    this.rows.add(formattedData);
                    this.rowsByTable.put(this.getSourceTable().getName(), formattedData);                    
                    this.dataPending = true;
            }
        }
        // The timer and both counters run for every event, whether or not a row was buffered.
        statistics.get(batch).stopTimer("LOADMILLIS");
        statistics.get(batch).increment("STATEMENTCOUNT");
        statistics.get(batch).increment("LINENUMBER");
    }

    @Override
    public void end(Batch batch, boolean inError) {
        try {
            // super.end runs even when an upload throws. A batch in error uploads nothing.
            if (dataPending && !inError) {

                // One upload per table, in the order the tables first came, e.g. [A, B, A] uploads
                // A then B.
                for (String tableName : rowsByTable.keySet()) {
                    uploadTableData(tableName);
                }
            } 
        } finally {
            // The uploaded rows are dropped so the next batch's upload holds only its own rows.
            rows.clear();
            tableNames.clear();
            rowsByTable.clear();
            dataPending = false;
            super.end(batch, inError);
        }
    }

    /**
     * Writes every buffered row of tableName to a staging file, uploads it, then deletes the file.
     * JSON output is wrapped as "[\n" ... "\n]".
     */
    protected void uploadTableData(String tableName) {
        byte[] byteData = null;
        // The staging file name is the batch id padded to ten digits, a dash, the lowercased table
        // name and the format. For example, batch 42, table Orders and csv give
        // "0000000042-orders.csv".
        IStagedResource uploadResource = stagingManager.create("bulkloaddir",
                String.format("%010d", getBatch().getBatchId()) + "-" + tableName.toLowerCase() + "." + this.format);
        File uploadFile = uploadResource.getFile();
        // try-with-resources closes the stream before the upload below, so the file is complete
        // when it is sent.
        try (OutputStream outputStream = uploadResource.getOutputStream()) {
            // This finds the table's final row, so only that JSON object loses its trailing comma.
            // For example, tableNames [A, B, A] gives 2 for A.
            int lastRow = this.tableNames.lastIndexOf(tableName);
            if(this.format.equals("json")) {
                outputStream.write("[\n".getBytes(Charset.defaultCharset()));
            }
            // Every buffered row is scanned on each call, so a batch with k tables walks the rows
            // k times.
            for(int x=0; x < this.rows.size(); x++){
                if(tableNames.get(x).equals(tableName)) {
                    String row = this.rows.get(x);
                    if (this.format.equals("json") && x == lastRow) {
                        // Cuts the ",\n" that ends the table's last JSON object.
                        row = row.substring(0, row.length() - 2);
                    }
                    byteData = row.getBytes(Charset.defaultCharset());
                    outputStream.write(byteData);
                }
            }

            if(this.format.equals("json")) {
                outputStream.write("\n]".getBytes(Charset.defaultCharset()));
            }    
        } catch (IOException e) {
            logger.error("Failed to use Amazon S3 database writer ", e);
            throw new UncheckedIOException(e);
        }
        String csvName = String.format("%010d", getBatch().getBatchId());
        // The S3 key is folder/table/batch.format. For example, folder "exports", table Orders,
        // batch 42 and json give "exports/orders/0000000042.json".
        String awsKeyName = this.folder + "/" + tableName.toLowerCase() + "/" + csvName + "." + this.format;
        try {
            // The upload sits in a try, so the staging file is deleted whether putObject succeeds
            // or throws.
            s3Client.putObject(this.bucket, awsKeyName, uploadFile);
        } finally {
            try {
                // A failed delete is only logged so it does not hide the result of the upload.
                deleteFile(uploadFile.toPath());
            } catch (IOException e) {
                logger.error("Failed to delete upload file in Amazon S3 Database Writer", e);
            }
        }       
    }

    /**
     * Files.delete throws an IOException, such as NoSuchFileException, if the file is already
     * gone.
     */
    public void deleteFile(Path path) throws IOException {
        Files.delete(path);
    }

    /**
     * Shuts down the client, with its connection pool, that this writer made.
     */
    @Override
    public void close() {
        try {
            s3Client.shutdown();
        } finally {
            super.close();
        }
    }

    /**
     * An S3 target has no transaction, so begin, commit and rollback do nothing; data leaves only
     * in end.
     */
    @Override
    public void commitTransaction() throws SQLException {

    }

    @Override
    public void beginTransaction() throws SQLException {

    }
    @Override
    public void rollbackTransaction() throws SQLException {

    }
}
