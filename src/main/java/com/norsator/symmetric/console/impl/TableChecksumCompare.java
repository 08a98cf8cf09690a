/*
 * Produces one table-level value per side of a compare request and stores it with timing stats in
 * a staged "table" resource. With table checksums enabled, it makes sure a finished "row" file
 * exists, running the RowExtractor if needed. It then folds the second column of each "cs" record
 * into the request's checksum algorithm. Otherwise it runs a count(*) query with the initial load
 * filter, and the count itself becomes the value. getTable also resolves the target table's
 * catalog, schema and name, applying a LOAD transform first, and these names go into the target
 * stats record.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.model.CompareTableStatus;
import com.norsator.symmetric.console.service.ICompareService;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.List;
import java.util.zip.Checksum;

import org.norsator.db.model.Table;
import org.norsator.exception.IoException;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.csv.CsvReader;
import org.norsator.symmetric.csv.CsvWriter;
import org.norsator.symmetric.db.ISymmetricDialect;
import org.norsator.symmetric.io.data.CsvUtils;
import org.norsator.symmetric.io.data.transform.TransformPoint;
import org.norsator.symmetric.io.stage.IStagedResource;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.ProcessInfo;
import org.norsator.symmetric.service.impl.TransformService;
import org.norsator.symmetric.util.SymmetricUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Computes table level statistics: either a checksum over the extracted row file or the row
 * count of the table, and writes them to the table stats file.
 */
public class TableChecksumCompare extends AbstractCompareService {

    final protected Logger log = LoggerFactory.getLogger(TableChecksumCompare.class);

    /**
     * Used only on the checksum path, to build the row file when none is ready.
     */
    protected RowExtractor rowExtractor;

    public TableChecksumCompare(ISymmetricEngine engine, ICompareService compareService) {
        this.engine = engine;
        this.compareService = compareService;
        this.rowExtractor = new RowExtractor(engine, compareService);
    }

    public void computeTableStats(CompareTableStatus status, boolean isSource,
            ProcessInfo processInfo) {

        long count = 0l;
        long countMillis = 0l;
        long checksum = 0l;
        long checksumMillis = 0l;
        Table table = getTable(status, isSource);

        // If compare options included the table checksum method, export rows to the row file
        // when missing, then calculate the checksum value.
        if (status.getCompareRequest().isUseTableChecksum()) {
            IStagedResource resourceRow = findResource(status, "row");

            // A row file that is absent or not yet DONE is regenerated before checksumming.
            if (resourceRow == null || !resourceRow.exists()
                    || resourceRow.getState() != IStagedResource.State.DONE) {
                rowExtractor.extractRows(status, isSource, processInfo);

                resourceRow = findResource(status, "row");
            }

            processInfo.setStatus(ProcessInfo.ProcessStatus.PROCESSING);

            log.info("Calculating checksum for compare request {} for table {}", status.getNodeCompareIdStep(),
                    (isSource ? status.getSourceTableName() : status.getTargetTableName()));

            long ts = System.currentTimeMillis();

            // On this path count stays 0 and no row count is set on the status.
            checksum = calculateChecksum(status, resourceRow);

            checksumMillis = System.currentTimeMillis() - ts;

            if (isSource) {
                status.setSourceTableChecksumMillis(checksumMillis);
            } else {
                status.setTargetTableChecksumMillis(checksumMillis);
            }

        } else {
            // Otherwise query the row count of the table and use it as the checksum
            processInfo.setStatus(ProcessInfo.ProcessStatus.QUERYING);

            // The query runs through the engine's target dialect whether isSource is true or
            // false.
            ISymmetricDialect dialect = engine.getTargetDialect();

            boolean useQuote = engine.getParameterService().is("db.delimited.identifier.mode");
            // quote is null when delimited identifier mode is off, so the table name is built
            // without delimiters.
            String quote = useQuote ? dialect.getPlatform().getDatabaseInfo().getDelimiterToken() : null;

            // Yields e.g. "select count(*) from <qualified name> t where <initial load
            // condition>"; the alias t is available to that condition.
            String sql = "select count(*) from "
                    + table.getFullyQualifiedTableName(quote) + " t where "
                    + getInitialLoadSelect(status, isSource, table);

            log.info("Querying row count for compare request {} for table {}: {}", status.getNodeCompareIdStep(), table.getName(), sql);

            long ts = System.currentTimeMillis();
            count = dialect.getPlatform().getSqlTemplateDirty().queryForLong(sql);
            // On this path the count itself is the value written after "cs".
            checksum = count;
            countMillis = System.currentTimeMillis() - ts;

            if (isSource) {
                status.setSourceRowCount(count);
                status.setSourceRowCountMillis(countMillis);
            } else {
                status.setTargetRowCount(count);
                status.setTargetRowCountMillis(countMillis);
            }
        }

        IStagedResource resourceTableChecksum = createResource(status, "table");

        try (CsvWriter writer = new CsvWriter(resourceTableChecksum.getOutputStream(), ',',
                Charset.defaultCharset())) {

            // The file has three records: "stats_columns" with field names, "stats" with their
            // values in the same order, and "cs" with the value. The target side adds the resolved
            // catalog, schema and table names.
            writer.write("stats_columns");
            if (isSource) {
                writer.writeRecord(new String[] { "sourceRowCount", "sourceRowCountMillis", "sourceRowExtractMillis",
                        "sourceRowChecksumMillis", "sourceRowExtractSize", "sourceRowSortMillis" });
            } else {
                writer.writeRecord(new String[] { "targetRowCount", "targetRowCountMillis", "targetRowExtractMillis",
                        "targetRowChecksumMillis", "targetRowExtractSize", "targetRowSortMillis", "targetCatalogName"
                        , "targetSchemaName", "targetTableName" });
            }

            writer.write("stats");
            if (isSource) {
                // These values come from the status, so fields not set in this method are written
                // with whatever the status already holds.
                writer.writeRecord(new String[] { String.valueOf(status.getSourceRowCount()),
                        String.valueOf(status.getSourceRowCountMillis()),
                        String.valueOf(status.getSourceRowExtractMillis()),
                        String.valueOf(status.getSourceRowChecksumMillis()),
                        String.valueOf(status.getSourceRowExtractSize()),
                        String.valueOf(status.getSourceRowSortMillis())});
            } else {
                writer.writeRecord(new String[] { String.valueOf(status.getTargetRowCount()),
                        String.valueOf(status.getTargetRowCountMillis()),
                        String.valueOf(status.getTargetRowExtractMillis()),
                        String.valueOf(status.getTargetRowChecksumMillis()),
                        String.valueOf(status.getTargetRowExtractSize()),
                        String.valueOf(status.getTargetRowSortMillis()),
                        status.getTargetCatalogName(),
                        status.getTargetSchemaName(),
                        status.getTargetTableName()});
            }
            writer.write("cs");
            writer.write(String.valueOf(checksum));
            writer.endRecord();

        } catch (IOException e) {
            throw new IoException(e);
        }

        // Reached only if writing succeeded; an IOException is rethrown as IoException before the
        // state changes.
        resourceTableChecksum.setState(IStagedResource.State.DONE);
    }

    /**
     * Reads every record of the row file and feeds the second column of each "cs" record to the
     * request's checksum algorithm in file order, so the result depends on row order. With no "cs"
     * records, the algorithm's initial value is returned.
     */
    protected long calculateChecksum(CompareTableStatus status, IStagedResource resourceRow) {

        long checksum = 0l;

        Checksum checksumAlgo = getChecksumAlgo(status.getCompareRequest());

        try (CsvReader reader = CsvUtils.getCsvReaderDquote(new InputStreamReader(resourceRow
                .getInputStream()))) {
            while (reader.readRecord()) {
                String[] tokens = reader.getValues();
                // The length check keeps a lone "cs" token from causing an index error.
                if (tokens[0].equals("cs") && tokens.length > 1) {
                    updateChecksum(checksumAlgo, tokens[1]);
                }
            }

            checksum = checksumAlgo.getValue();

        } catch (IOException e) {
            throw new IoException(e);
        } finally {
            resourceRow.close();
        }
        return checksum;
    }

    /**
     * For the target side, a LOAD-point transform's catalog, schema and table names, with node
     * variables replaced, are put on the status before the superclass lookup runs.
     */
    @Override
    protected Table getTable(CompareTableStatus status, boolean isSource) {

        if (!isSource) {
            Node sourceNode = findNode(status.getSourceNodeId(), status.getCompareRequest());
            Node targetNode = findNode(status.getTargetNodeId(), status.getCompareRequest());

            List<TransformService.TransformTableNodeGroupLink> transforms = engine.getTransformService()
                    .findTransformsFor(sourceNode.getNodeGroupId(), targetNode.getNodeGroupId(),
                            status.getSourceTableName());

            // When several transforms match, only the first is considered.
            if (transforms != null && transforms.size() > 0) {
                TransformService.TransformTableNodeGroupLink transform = transforms.get(0);
                if (transform.getTransformPoint() == TransformPoint.LOAD) {
                    status.setTargetCatalogName(SymmetricUtils.replaceNodeVariables(sourceNode,
                                    targetNode, transform.getTargetCatalogName()));
                    status.setTargetSchemaName(SymmetricUtils.replaceNodeVariables(sourceNode,
                            targetNode, transform.getTargetSchemaName()));
                    status.setTargetTableName(SymmetricUtils.replaceNodeVariables(sourceNode,
                            targetNode, transform.getTargetTableName()));
                }
            }
        }

        Table table = super.getTable(status, isSource);

        // Overwrites the target names with those of the table actually found, so computeTableStats
        // writes the real catalog, schema and name.
        if (!isSource) {
            status.setTargetCatalogName(table.getCatalog());
            status.setTargetSchemaName(table.getSchema());
            status.setTargetTableName(table.getName());
        }

        return table;
    }
}
