/*
 * Supplies the bulk extract source with a bcp command configured from ase.bulk.load.* parameters.
 * It also supplies a cursor that rewrites DATE and TIME values in the staged bcp output into ISO
 * forms. Both factory methods override hooks of BulkExtractSource. The cursor reads the staged
 * data file one row at a time. Only when the table has a DATE or TIME column does it pass each
 * row's tokens through convertFields before they become CSV insert data.
 */
package com.norsator.symmetric.db.bulk;

import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.text.StringEscapeUtils;
import org.norsator.db.model.Column;
import org.norsator.db.model.Table;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.extract.SelectFromTableEvent;
import org.norsator.symmetric.extract.SelectFromTableOptions;
import org.norsator.symmetric.io.data.Batch;
import org.norsator.symmetric.io.stage.IStagedResource;
import org.norsator.symmetric.model.OutgoingBatch;

public class AseBulkLoader extends BulkExtractSource {
    public AseBulkLoader(ISymmetricEngine engine, OutgoingBatch outgoingBatch, Batch batch,
            SelectFromTableEvent event, boolean isSingleLocalTarget) {
        super(engine, outgoingBatch, batch, event, isSingleLocalTarget);
    }

    @Override
    protected BcpCommand createBcpCommand(IDatabasePlatform platform, String dbUrl) {
        // A blank command parameter falls back to plain bcp in the BcpCommand constructor, which
        // also queries the platform for the server name.
        AseBcpCommand bcpCommand = new AseBcpCommand(platform,
                parameterService.getString("ase.bulk.load.bcp.cmd"), dbUrl);
        // The terminator parameters are Java-escaped text, so a value written as \t becomes a real
        // tab. A null or empty result is ignored by the setter and leaves that terminator unset.
        bcpCommand.setFieldTerminator(StringEscapeUtils.unescapeJava(
                parameterService.getString("ase.bulk.load.field.terminator")));
        bcpCommand.setRowTerminator(StringEscapeUtils.unescapeJava(
                parameterService.getString("ase.bulk.load.row.terminator")));
        return bcpCommand;
    }
    
    @Override
    protected StagedDataCursor createBcpCursor(SelectFromTableOptions options, String fieldTerminator,
            String rowTerminator) {
        // The cursor gets the loader's batch, source table and staged data file. The terminators
        // passed in have to match those the file was written with, or rows and fields split in the
        // wrong places.
        return new DateConvertingCursor(batch, sourceTable, dataResource, options, fieldTerminator, rowTerminator);
    }
    
    public class DateConvertingCursor extends StagedDataCursor {
        /**
         * These formatters belong to one cursor and are reused for every row. A DATE value in MMM
         * dd yyyy form is parsed here and written back as yyyy-MM-dd.
         */
        protected final SimpleDateFormat monthDayYearFormat = new SimpleDateFormat("MMM dd yyyy");
        protected final SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        protected final SimpleDateFormat timeWithAmPmFormat = new SimpleDateFormat("hh:mm:ss:SSSaa");
        protected final SimpleDateFormat time24Format = new SimpleDateFormat("HH:mm:ss.SSS");

        public DateConvertingCursor(Batch batch, Table table, IStagedResource dataFile, 
                SelectFromTableOptions options, String fieldTerminator, String rowTerminator) {
            super(batch, table, dataFile, options, fieldTerminator, rowTerminator);
            // convertDates is decided once, here. If no column maps to DATE or TIME, readNextData
            // never calls convertFields.
            Column[] columns = table.getColumns();
            for (int i = 0; i < columns.length; i++) {
                int type = columns[i].getMappedTypeCode();
                if (type == Types.DATE || type == Types.TIME) {
                    convertDates = true;
                    break;
                }
            }
        }

        // Rewrites date and time values from the bcp output format to ISO formats
        @Override
        protected void convertFields(String[] parsedData) {
            Column[] columns = table.getColumns();
            // A null in the last columns leaves no token for them, since split drops trailing
            // empty strings.
            for (int i = 0; i < columns.length && i < parsedData.length; i++) {
                int type = columns[i].getMappedTypeCode();
                // Empty tokens stand for nulls and are kept unchanged.
                if (parsedData[i] == null || parsedData[i].isEmpty()) {
                    continue;
                }
                if (type == Types.DATE) {
                    try {
                        Date date = monthDayYearFormat.parse(parsedData[i]);
                        parsedData[i] = isoDateFormat.format(date);
                    } catch (ParseException e) {
                        // A value that does not match the expected pattern aborts the read rather
                        // than passing through unconverted.
                        throw new RuntimeException(e);
                    }
                } else if (type == Types.TIME) {
                    try {
                        // Example: 02:30:15:250PM parses with the 12-hour pattern and is written
                        // as 14:30:15.250.
                        Date date = timeWithAmPmFormat.parse(parsedData[i]);
                        parsedData[i] = time24Format.format(date);
                    } catch (ParseException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
    }
    
}
