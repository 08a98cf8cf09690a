/*
 * Stages a table's inserts and hands them to SQL*Loader in one run. bulkWrite opens the data file
 * lazily on the first insert and appends one quoted line per row. flush runs at the end of a
 * table, or before any row the default writer must handle; it writes the control file, commits,
 * and runs and waits for the loader. dataResource, dataOutput and rowCount hold the pending file
 * between calls, and flush and deleteStagingFiles reset them, so the next insert starts a new
 * file. The data charset is fixed at construction, so the row bytes match the character set the
 * control file declares.
 */
package com.norsator.symmetric.db.bulk;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.norsator.db.model.Column;
import org.norsator.db.model.Table;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.symmetric.io.AbstractBulkDatabaseWriter;
import org.norsator.symmetric.io.data.Batch;
import org.norsator.symmetric.io.data.CsvData;
import org.norsator.symmetric.io.data.DataEventType;
import org.norsator.symmetric.io.data.writer.DataWriterStatisticConstants;
import org.norsator.symmetric.io.data.writer.DatabaseWriterSettings;
import org.norsator.symmetric.io.data.writer.IDatabaseWriterFilter;
import org.norsator.symmetric.io.stage.IStagedResource;
import org.norsator.symmetric.io.stage.IStagingManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads the inserted rows of each table with SQL*Loader: the rows are staged in a data file
 * ("bulkloaddir" staging category), a control file names the table and its columns, and the loader
 * command runs as its own process with userid=user@connect, the password going to its standard input. Other rows, and
 * inserts with a value that holds the line terminator (the loader splits records at it before it reads any field, enclosed
 * or not), flush the pending file first and go through the default writer.
 */
public class OracleBulkWriter extends AbstractBulkDatabaseWriter {

    private static final Logger log = LoggerFactory.getLogger(OracleBulkWriter.class);

    protected IStagingManager stagingManager;
    protected String sqlLoaderCommand;
    protected String sqlLoaderOptions;
    protected String dbUser;
    protected String dbPassword;
    protected String dbUrl;
    protected String ezConnect;
    /**
     * The Oracle character set name; it is written to the control file's CHARACTERSET clause and
     * mapped to dataCharset for encoding rows.
     */
    protected String infileCharset;
    protected Charset dataCharset;
    protected String fieldTerminator;
    /**
     * May hold real control characters or their backslash escapes. Rows get it through
     * unescapeJava, and the control file gets real CR and LF rewritten as \r and \n, so both forms
     * mean the same thing.
     */
    protected String lineTerminator;
    /**
     * When true, the control file wraps the table and column names in double quotes.
     */
    protected boolean delimitTokens;

    protected IStagedResource dataResource;
    protected OutputStream dataOutput;
    /**
     * Rows in the current data file; flush runs the loader only when this is above zero, then
     * resets it.
     */
    protected int rowCount;

    public OracleBulkWriter(IDatabasePlatform symmetricPlatform, IDatabasePlatform targetPlatform,
            IStagingManager stagingManager, String tablePrefix, String sqlLoaderCommand, String sqlLoaderOptions,
            String dbUser, String dbPassword, String dbUrl, String ezConnect, String infileCharset,
            String fieldTerminator, String lineTerminator, DatabaseWriterSettings settings, boolean delimitTokens,
            List<IDatabaseWriterFilter> filters) {
        super(symmetricPlatform, targetPlatform, tablePrefix, settings);
        this.stagingManager = stagingManager;
        // A blank command falls back to sqlldr.
        this.sqlLoaderCommand = StringUtils.defaultIfBlank(sqlLoaderCommand, "sqlldr");
        this.sqlLoaderOptions = sqlLoaderOptions;
        this.dbUser = dbUser;
        this.dbPassword = dbPassword;
        this.dbUrl = dbUrl;
        this.ezConnect = ezConnect;
        this.infileCharset = infileCharset;
        // Must come after infileCharset is assigned, since getDataCharset reads it.
        this.dataCharset = getDataCharset();
        // Only empty values fall back, to "|" and a newline; unlike the command, a blank but
        // non-empty value such as a space is kept.
        this.fieldTerminator = StringUtils.defaultIfEmpty(fieldTerminator, "|");
        this.lineTerminator = StringUtils.defaultIfEmpty(lineTerminator, "\n");
        this.delimitTokens = delimitTokens;
        // With null filters, the settings keep the filters they already have.
        if (filters != null) {
            writerSettings.setDatabaseWriterFilters(filters);
        }
    }

    @Override
    protected void bulkWrite(CsvData data) {
        // Each value is compared with the unescaped terminator; with the default newline, a value
        // "a\nb" sends the row to the default writer. The pending file is flushed first, so
        // earlier inserts reach the table before this row.
        if (data.getDataEventType() != DataEventType.INSERT || isSymmetricTable(targetTable) || Arrays.stream(getRowData(data,
                CsvData.ROW_DATA)).anyMatch(value -> StringUtils.contains(value, StringEscapeUtils.unescapeJava(lineTerminator)))) {
            flush();
            writeDefault(data);
            return;
        }
        // A row rejected by filterBefore is neither staged nor counted.
        if (!filterBefore(data)) {
            return;
        }
        statistics.get(batch).startTimer(DataWriterStatisticConstants.LOADMILLIS);
        try {
            if (dataResource == null) {
                // The name is the batch id left-padded to ten digits plus the lower-cased table
                // name; batch 42 and table ORDERS give 0000000042-orders.dat. flush derives the
                // .ctl, .log and .bad names from it.
                dataResource = stagingManager.create("bulkloaddir", StringUtils.leftPad(batch.getBatchId() + "", 10, "0")
                        + "-" + targetTable.getName().toLowerCase() + ".dat");
                dataOutput = dataResource.getOutputStream();
            }
            String[] values = getRowData(data, CsvData.ROW_DATA);
            StringBuilder line = new StringBuilder();
            // Non-null values are enclosed in double quotes with inner quotes doubled, so say "hi"
            // becomes "say ""hi""". A null leaves the field empty between terminators, while an
            // empty string is staged as "".
            for (int i = 0; i < values.length; i++) {
                if (i > 0) {
                    line.append(fieldTerminator);
                }
                if (values[i] != null) {
                    line.append('"').append(values[i].replace("\"", "\"\"")).append('"');
                }
            }
            line.append(StringEscapeUtils.unescapeJava(lineTerminator));
            // Encoded with dataCharset, so the bytes match the CHARACTERSET named in the control
            // file.
            dataOutput.write(line.toString().getBytes(dataCharset));
            rowCount++;
        } catch (IOException e) {
            // Wrapped as unchecked because bulkWrite declares no checked exceptions.
            throw new IllegalStateException("Could not stage a row for SQL*Loader", e);
        } finally {
            statistics.get(batch).stopTimer(DataWriterStatisticConstants.LOADMILLIS);
        }
        statistics.get(batch).increment(DataWriterStatisticConstants.LINENUMBER);
        statistics.get(batch).increment(DataWriterStatisticConstants.STATEMENTCOUNT);
        filterAfter(data);
    }

    @Override
    public void end(Table table) {
        try {
            // Inside try, so super.end still runs when the loader fails.
            flush();
        } finally {
            super.end(table);
        }
    }

    @Override
    public void end(Batch batch, boolean inError) {
        // A resource is still set here only when rows were staged and no flush followed, for
        // example when the batch fails mid-table. Those rows are not loaded, and the files are
        // removed unless they are to be kept.
        if (dataResource != null) {
            dataResource.close();
        }
        deleteStagingFiles();
        super.end(batch, inError);
    }

    /**
     * Runs the loader over the staged rows. Rows written before through the target transaction are
     * committed first, because the loader works in its own session.
     */
    protected void flush() {
        if (dataResource == null) {
            return;
        }
        statistics.get(batch).startTimer(DataWriterStatisticConstants.LOADMILLIS);
        try {
            // Closing the stream first makes every staged byte reach the file before the loader
            // reads it.
            dataOutput.close();
            dataResource.close();
            // With no rows, there is no commit and no loader run; the finally block just removes
            // the empty file.
            if (rowCount > 0) {
                // Commits first so the loader's separate session sees the rows written earlier
                // through the default writer.
                getTargetTransaction().commit();
                File dataFile = dataResource.getFile();
                // The control, log and bad files share the data file's base name;
                // 0000000042-orders.dat gives 0000000042-orders.ctl.
                String baseName = dataFile.getAbsolutePath().replaceAll("\\.dat$", "");
                File controlFile = new File(baseName + ".ctl");
                Files.write(controlFile.toPath(), buildControlFile(dataFile).getBytes(StandardCharsets.UTF_8));
                List<String> cmd = new ArrayList<String>();
                cmd.add(sqlLoaderCommand);
                // Only the user and connect string go into userid, and the password goes to
                // standard input below. User loader_user with URL jdbc:oracle:thin:@host:1521/svc
                // gives userid=loader_user@host:1521/svc.
                cmd.add("userid=" + dbUser + "@" + getConnectString());
                cmd.add("control=" + controlFile.getAbsolutePath());
                cmd.add("log=" + baseName + ".log");
                cmd.add("bad=" + baseName + ".bad");
                if (StringUtils.isNotBlank(sqlLoaderOptions)) {
                    // Options are split on whitespace, so no single option value can contain a
                    // space.
                    for (String option : sqlLoaderOptions.trim().split("\\s+")) {
                        cmd.add(option);
                    }
                }
                log.debug("Running {} for table {}", sqlLoaderCommand, targetTable.getFullyQualifiedTableName());
                // Merging the error stream into standard output lets one read drain both, so the
                // loader cannot stall on a full error pipe.
                Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
                // Closing the input after the password line marks the end of input for the loader.
                try (OutputStream input = process.getOutputStream()) {
                    input.write((StringUtils.defaultString(dbPassword) + "\n").getBytes(StandardCharsets.UTF_8));
                }
                // All output is read before waitFor; waiting first could hang if the loader filled
                // its output pipe.
                String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                int exitCode = process.waitFor();
                if (exitCode != 0) {
                    File logFile = new File(baseName + ".log");
                    // The loader's log file, when present, goes into the error message in place of
                    // the console output.
                    String loaderLog = logFile.exists() ? new String(Files.readAllBytes(logFile.toPath()), StandardCharsets.UTF_8) : output;
                    throw new IllegalStateException(sqlLoaderCommand + " failed with exit code " + exitCode + ": " + loaderLog);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Could not run " + sqlLoaderCommand, e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before converting to an unchecked exception.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while running " + sqlLoaderCommand, e);
        } finally {
            // Runs on failure too, so the files are removed unless kept and the next insert opens
            // a new file.
            rowCount = 0;
            deleteStagingFiles();
            statistics.get(batch).stopTimer(DataWriterStatisticConstants.LOADMILLIS);
        }
    }

    /**
     * The Java charset of the Oracle character set that the control file declares, for example
     * ISO-8859-1 for WE8ISO8859P1 or windows-1252 for WE8MSWIN1252; UTF-8 when none is set or it
     * has no Java counterpart.
     */
    private Charset getDataCharset() {
        // Traced example: "we8iso8859p15" is upper-cased, misses the lookup map and matches the
        // first pattern, giving ISO-8859-15. A blank value ends up empty and yields UTF-8.
        String name = StringUtils.trimToEmpty(infileCharset).toUpperCase();
        name = Map.of("US7ASCII", "US-ASCII", "AL16UTF16", "UTF-16BE", "JA16SJIS", "Shift_JIS", "JA16EUC", "EUC-JP",
                "ZHS16GBK", "GBK", "ZHT16BIG5", "Big5", "KO16KSC5601", "EUC-KR").getOrDefault(name, name)
                .replaceFirst("^[A-Z]+\\d+ISO8859P(\\d+)$", "ISO-8859-$1").replaceFirst("^[A-Z]+\\d+MSWIN(\\d+)$", "windows-$1");
        return !name.isEmpty() && Charset.isSupported(name) ? Charset.forName(name) : StandardCharsets.UTF_8;
    }

    protected String buildControlFile(File dataFile) {
        String quote = delimitTokens ? "\"" : "";
        StringBuilder ctl = new StringBuilder("LOAD DATA\n");
        if (StringUtils.isNotBlank(infileCharset)) {
            ctl.append("CHARACTERSET ").append(infileCharset).append("\n");
        }
        // The str clause makes the loader split records at the configured terminator instead of at
        // a plain newline.
        ctl.append("INFILE '").append(dataFile.getAbsolutePath()).append("' \"str '")
                .append(lineTerminator.replace("\n", "\\n").replace("\r", "\\r")).append("'\"\n");
        // APPEND adds rows to a table that may already hold data.
        ctl.append("APPEND INTO TABLE ").append(targetTable.getQualifiedTableName(quote, ".", ".")).append("\n");
        ctl.append("FIELDS TERMINATED BY '").append(fieldTerminator).append("' OPTIONALLY ENCLOSED BY '\"'\n");
        ctl.append("TRAILING NULLCOLS\n(");
        // Columns are listed in source order, which is the order of the staged values. A name with
        // no target column is written as given and treated as character data.
        String[] names = sourceTable.getColumnNames();
        for (int i = 0; i < names.length; i++) {
            Column column = targetTable.getColumnWithName(names[i]);
            ctl.append(i > 0 ? ",\n" : "\n").append(quote).append(column != null ? column.getName() : names[i]).append(quote);
            int type = column == null ? Types.VARCHAR : column.getMappedTypeCode();
            // Date and timestamp columns must be staged in this format. CLOB and long text columns
            // get a large length, since the loader's default character field length is short.
            if (type == Types.TIMESTAMP || type == Types.DATE) {
                ctl.append(" TIMESTAMP 'YYYY-MM-DD HH24:MI:SS.FF'");
            } else if (type == Types.CLOB || type == Types.LONGVARCHAR) {
                ctl.append(" CHAR(2147483647)");
            }
        }
        return ctl.append("\n)\n").toString();
    }

    /**
     * EZConnect when it is set, else the part of the JDBC URL after its '@'.
     */
    protected String getConnectString() {
        if (StringUtils.isNotBlank(ezConnect)) {
            return ezConnect;
        }
        // A URL without '@' is returned whole, and a null URL stays null.
        return dbUrl != null && dbUrl.contains("@") ? dbUrl.substring(dbUrl.indexOf('@') + 1) : dbUrl;
    }

    protected void deleteStagingFiles() {
        // With the keep setting on, the files remain on disk but the fields are still cleared
        // below.
        if (dataResource != null && !writerSettings.isKeepBulkStagingFiles()) {
            String baseName = dataResource.getFile().getAbsolutePath().replaceAll("\\.dat$", "");
            dataResource.delete();
            for (String suffix : new String[] { ".ctl", ".log", ".bad" }) {
                new File(baseName + suffix).delete();
            }
        }
        // Cleared in every case, so the next bulkWrite creates a new resource.
        dataResource = null;
        dataOutput = null;
    }

}
