/*
 * Builds a PostgresBulkDatabaseWriter for each batch. The writer opens a PgCopyWriter lazily on a
 * table's first insert and maps each row's values onto the matching target columns. finishCopy
 * closes the COPY when the table ends, or before a non-insert or node-table row goes to the
 * default writer, which keeps rows in arrival order. If the batch ends in error, an open COPY is
 * aborted instead. copyColumns and valueIndexes are computed once per table, reset in start, and
 * reused when a later COPY in the same table is opened.
 */
package com.norsator.symmetric.db.bulk;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.norsator.db.model.Column;
import org.norsator.db.model.Table;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.db.platform.postgresql.PostgreSqlDatabasePlatform;
import org.norsator.db.sql.JdbcSqlTransaction;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.db.ISymmetricDialect;
import org.norsator.symmetric.io.AbstractBulkDatabaseWriter;
import org.norsator.symmetric.io.data.Batch;
import org.norsator.symmetric.io.data.CsvData;
import org.norsator.symmetric.io.data.DataEventType;
import org.norsator.symmetric.io.data.IDataWriter;
import org.norsator.symmetric.io.data.writer.Conflict;
import org.norsator.symmetric.io.data.writer.DataWriterStatisticConstants;
import org.norsator.symmetric.io.data.writer.DatabaseWriterSettings;
import org.norsator.symmetric.io.data.writer.IDatabaseWriterErrorHandler;
import org.norsator.symmetric.io.data.writer.IDatabaseWriterFilter;
import org.norsator.symmetric.io.data.writer.ResolvedData;
import org.norsator.symmetric.io.data.writer.TransformWriter;
import org.norsator.symmetric.load.AbstractDataLoaderFactory;
import org.norsator.symmetric.load.IDataLoaderFactory;
import org.norsator.symmetric.model.Channel;

/**
 * Bulk loader for PostgreSQL targets, registered as "postgres_bulk". Inserted rows of each table
 * are streamed with COPY through PgCopyWriter (CSV, or the binary format when
 * postgres.bulk.copy.binary is true); updates, deletes and the node's own tables go through the
 * default writer.
 */
public class PostgresBulkDataLoaderFactory extends AbstractDataLoaderFactory implements IDataLoaderFactory {

    /**
     * Only the parameter service is kept; the binary flag is read each time a writer is built.
     */
    public PostgresBulkDataLoaderFactory(ISymmetricEngine engine) {
        this.parameterService = engine.getParameterService();
    }

    @Override
    public String getTypeName() {
        return "postgres_bulk";
    }

    @Override
    public IDataWriter getDataWriter(String sourceNodeId, Channel channel, ISymmetricDialect symmetricDialect,
            TransformWriter transformWriter, List<IDatabaseWriterFilter> filters, List<IDatabaseWriterErrorHandler> errorHandlers,
            List<? extends Conflict> conflictSettings, List<ResolvedData> resolvedData) {
        // Filters, error handlers, conflict settings and resolved data are all folded into the
        // writer settings.
        return new PostgresBulkDatabaseWriter(symmetricDialect.getPlatform(), symmetricDialect.getTargetPlatform(),
                symmetricDialect.getTablePrefix(), buildDatabaseWriterSettings(filters, errorHandlers, conflictSettings, resolvedData),
                parameterService.is("postgres.bulk.copy.binary", false));
    }

    @Override
    public boolean isPlatformSupported(IDatabasePlatform platform) {
        // An instanceof check, so subclasses of the PostgreSQL platform are accepted as well.
        return platform instanceof PostgreSqlDatabasePlatform;
    }

    /**
     * Streams the inserted rows of a table into one COPY; the COPY ends, and is committed, when
     * the table ends or another kind of row arrives.
     */
    public static class PostgresBulkDatabaseWriter extends AbstractBulkDatabaseWriter {

        /**
         * Passed to PgCopyWriter to choose the binary COPY format instead of CSV.
         */
        protected boolean binaryMode;

        protected PgCopyWriter copyWriter;

        /** The target columns that the incoming rows carry, in the order of the row values. */
        protected Column[] copyColumns;

        /**
         * For each copy column, the position of its value in the source row. Source columns (id,
         * legacy, name) with no legacy column in the target give indexes [0, 2].
         */
        protected int[] valueIndexes;

        public PostgresBulkDatabaseWriter(IDatabasePlatform symmetricPlatform, IDatabasePlatform targetPlatform,
                String tablePrefix, DatabaseWriterSettings settings, boolean binaryMode) {
            super(symmetricPlatform, targetPlatform, tablePrefix, settings);
            this.binaryMode = binaryMode;
        }

        @Override
        public boolean start(Table table) {
            // Cleared so the next table's column match is computed afresh.
            copyColumns = null;
            return super.start(table);
        }

        @Override
        protected void bulkWrite(CsvData data) {
            if (data.getDataEventType() != DataEventType.INSERT || isSymmetricTable(targetTable)) {
                // Closing the COPY before the default write applies the earlier inserts ahead of
                // this row.
                finishCopy();
                writeDefault(data);
                return;
            }
            // A row rejected by filterBefore is dropped without being counted or written.
            if (!filterBefore(data)) {
                return;
            }
            statistics.get(batch).increment(DataWriterStatisticConstants.LINENUMBER);
            statistics.get(batch).startTimer(DataWriterStatisticConstants.LOADMILLIS);
            try {
                if (copyWriter == null) {
                    startCopy();
                }
                // Values are picked through valueIndexes, so values for columns the target lacks
                // are dropped.
                String[] rowData = data.getParsedData(CsvData.ROW_DATA);
                String[] values = new String[copyColumns.length];
                for (int i = 0; i < values.length; i++) {
                    values[i] = rowData[valueIndexes[i]];
                }
                copyWriter.writeRow(copyColumns, values);
            } catch (SQLException | IOException e) {
                // Converts JDBC and stream failures into the platform's unchecked SQL exception.
                throw getTargetPlatform().getSqlTemplate().translate(e);
            } finally {
                statistics.get(batch).stopTimer(DataWriterStatisticConstants.LOADMILLIS);
            }
            statistics.get(batch).increment(DataWriterStatisticConstants.STATEMENTCOUNT);
            filterAfter(data);
        }

        /**
         * Matches the source columns to the target table by name, so the COPY lists only the
         * columns that the rows carry.
         */
        protected void startCopy() throws SQLException, IOException {
            if (copyColumns == null) {
                String[] sourceNames = sourceTable.getColumnNames();
                List<Column> columns = new ArrayList<Column>();
                List<Integer> indexes = new ArrayList<Integer>();
                for (int i = 0; i < sourceNames.length; i++) {
                    Column column = targetTable.getColumnWithName(sourceNames[i]);
                    if (column != null) {
                        columns.add(column);
                        indexes.add(i);
                    }
                }
                copyColumns = columns.toArray(new Column[columns.size()]);
                valueIndexes = indexes.stream().mapToInt(Integer::intValue).toArray();
            }
            // A copy of the target table holding only the matched columns, so the COPY names just
            // those columns.
            Table copyTable = new Table(targetTable.getCatalog(), targetTable.getSchema(), targetTable.getName());
            for (Column column : copyColumns) {
                copyTable.addColumn(column);
            }
            // The target transaction must be a JdbcSqlTransaction; any other type fails this cast.
            copyWriter = new PgCopyWriter((JdbcSqlTransaction) getTargetTransaction(), copyTable,
                    getTargetPlatform().getDatabaseInfo(), binaryMode, null);
        }

        /**
         * Ends the open COPY, which commits its rows.
         */
        protected void finishCopy() {
            if (copyWriter != null) {
                // Cleared before closing, so even if close fails, no later call reuses or aborts
                // this writer.
                PgCopyWriter writer = copyWriter;
                copyWriter = null;
                try {
                    writer.close();
                } catch (SQLException e) {
                    throw getTargetPlatform().getSqlTemplate().translate(e);
                }
            }
        }

        @Override
        public void end(Table table) {
            // finally makes sure super.end runs even when closing the COPY fails.
            try {
                finishCopy();
            } finally {
                super.end(table);
            }
        }

        @Override
        public void end(Batch batch, boolean inError) {
            // On success, end(Table) has already closed the COPY. On error, an open one is aborted
            // so its rows are not loaded.
            if (inError && copyWriter != null) {
                try {
                    copyWriter.abortCopy();
                } catch (SQLException e) {
                    throw getTargetPlatform().getSqlTemplate().translate(e);
                } finally {
                    // Cleared even when the abort fails.
                    copyWriter = null;
                }
            }
            super.end(batch, inError);
        }

    }

}
