/*
 * Writes incoming rows to a Spark SQL target. For ordinary tables it replaces the inherited insert
 * with a plain prepared INSERT, while the system's own tables still use the superclass path. Start
 * runs checkTargetTableHasColumns after the inherited start. The custom insert records load time,
 * an insert count and per-table insert stats in the batch statistics.
 */
package com.norsator.symmetric.db.sparksql;

import org.norsator.db.model.Table;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.db.sql.DmlStatement;
import org.norsator.symmetric.io.data.CsvData;
import org.norsator.symmetric.io.data.DataEventType;
import org.norsator.symmetric.io.data.writer.AbstractDatabaseWriter;
import org.norsator.symmetric.io.data.writer.DynamicDefaultDatabaseWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SparkSqlDatabaseWriter extends DynamicDefaultDatabaseWriter {
    private static final Logger logger = LoggerFactory.getLogger(SparkSqlDatabaseWriter.class);

    public SparkSqlDatabaseWriter(
            IDatabasePlatform symmetricPlatform,
            IDatabasePlatform targetPlatform,
            String prefix) {
        super(symmetricPlatform, targetPlatform, prefix);
    }

    @Override
    public boolean start(Table table) {
        // The inherited result is kept and returned unchanged, and the column check runs whether
        // or not the inherited start succeeded.
        boolean canStart = super.start(table);

        checkTargetTableHasColumns();

        return canStart;
    }

    @Override
    protected AbstractDatabaseWriter.LoadStatus insert(CsvData data) {
        // A missing target table is tested under an empty name. Tables recognised as symmetric
        // tables keep the inherited insert.
        if (this.isSymmetricTable(this.targetTable != null ? this.targetTable.getName() : "")) {
            return super.insert(data);
        }

        // The timer covers statement building, preparing and execution, and it is stopped only on
        // the normal path, after the counters are updated.
        statistics.get(batch).startTimer("LOADMILLIS");
        // A fresh INSERT statement is built and prepared for every row, using the writer's text
        // column expression. Execute then binds the row's values to it.
        currentDmlStatement = getPlatform().createDmlStatement(DmlStatement.DmlType.INSERT, targetTable,
                writerSettings.getTextColumnExpression());
        logger.debug("Preparing dml for insert: {}.", currentDmlStatement.getSql());
        this.prepare();

        Object[] lookupDataValues = getRowData(data, CsvData.ROW_DATA);
        execute(data, lookupDataValues);
        statistics.get(batch).increment("INSERTCOUNT", 1);
        statistics.get(batch).incrementTableStats(targetTable.getName(), DataEventType.INSERT.getCode(), 1);

        statistics.get(batch).stopTimer("LOADMILLIS");

        // Reports SUCCESS whenever execute returns, with no conflict or row-count check.
        return AbstractDatabaseWriter.LoadStatus.SUCCESS;
    }
}
