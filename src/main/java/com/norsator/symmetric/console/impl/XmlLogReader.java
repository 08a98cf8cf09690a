/*
 * Rebuilds XML column values from a stream of Oracle log rows. After a row for a table that has an
 * XMLType string field, it reads each following group of one XML DOC BEGIN row, XML DOC WRITE rows
 * and an XML DOC END row. The joined text is attached to the first row under the column name.
 * setParsers must be called first, because the table lookup and column-name extraction use the two
 * objects it sets. Rows are inspected with peekRow, and processRow is called on each row that
 * belongs to a group.
 */
package com.norsator.symmetric.console.impl;

import java.sql.SQLException;

public class XmlLogReader {

    private DmlStatementParser statementParser;

    private TableLoader tableLoader;

    public void setParsers(DmlStatementParser statementParser, TableLoader ddlReader) {
        this.statementParser = statementParser;
        tableLoader = ddlReader;
    }

    /**
     * Handle potential XML read operation that may follow the current row provided.
     */
    public boolean processRow(OracleLogReader minerResultSet, OracleLogRow oracleLogRow) throws SQLException {

        // The lookup key is owner.table, for example HR.EMP.
        CollectionDefinition schema = tableLoader.getTable(oracleLogRow.getOwner() + "." + oracleLogRow.getTableName());
        // Tables without an XML column return false at once, before any row is peeked.
        if (!hasXmlColumn(schema)) {
            return false;
        }

        OracleLogRow mainWorkingRow = oracleLogRow;

        oracleLogRow = minerResultSet.peekRow();
        boolean hasXmlFlag = false;
        // One table may hold several XML columns, so successive BEGIN groups are read in turn, and
        // each adds an entry under its own column.
        while (oracleLogRow != null && oracleLogRow.isXmlDocBegin()) {
            hasXmlFlag = true;
            oracleLogRow.processRow();
            readXmlValue(minerResultSet, mainWorkingRow, oracleLogRow);
            oracleLogRow = minerResultSet.peekRow();
        }

        // True only when at least one XML group followed the row.
        return hasXmlFlag;
    }

    protected boolean hasXmlColumn(CollectionDefinition schema) {
        if (schema != null) {
            for (FieldDescriptor field : schema.getFields()) {
                // Every STRING field must carry a DATA_TYPE property, because equals is called on
                // the value read.
                if (ValueType.STRING == field.getType() && field.getProperty("DATA_TYPE").equals("XMLType")) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * assumes the currently processed row is "XML DOC BEGIN:". reads the following rows to rebuild the xml value.
     */
    private void readXmlValue(OracleLogReader minerResultSet, OracleLogRow mainWorkingRow, OracleLogRow xmlRowHeader) {
        OracleLogRow potentialXmlRow = null;

        String xmlTypeFieldName = getXmlColumnName(xmlRowHeader);
        StringBuilder xmlPayload = new StringBuilder();
        // Every row before END must be a WRITE row; any other row throws. If rows run out before
        // END, the text gathered so far is still stored.
        while ((potentialXmlRow = minerResultSet.peekRow()) != null) {
            if (potentialXmlRow.isXmlDocWrite()) {
                // append this row's part to the xml value.
                potentialXmlRow.processRow();
                appendXmlRedo(xmlPayload, potentialXmlRow);
            } else if (potentialXmlRow.isXmlDocEnd()) {
                // end of the xml value; stop reading.
                potentialXmlRow.processRow();
                break;
            } else {
                throw new OracleLogMinerException("Undefined situation. We were reading a XML TYPE, and expecting an XML DOC END. but instead got "
                        + potentialXmlRow);
            }
        }

        // Stores the StringBuilder itself under the column name.
        mainWorkingRow.getXmlValues().put(xmlTypeFieldName, xmlPayload);
    }

    protected void appendXmlRedo(StringBuilder xmlPayload, OracleLogRow potentialXmlRow) {
        String statement = potentialXmlRow.getSql();
        // Removes the XML_REDO := prefix by its length, so every WRITE row must start with it. For
        // example, "XML_REDO := HEXTORAW('3C61')" becomes "HEXTORAW('3C61')".
        statement = statement.substring("XML_REDO := ".length()).trim();
        if (statement.startsWith("HEXTORAW")) {
            // Takes the hex text between HEXTORAW(' and the first ').
            String hex = statement.substring("HEXTORAW('".length(), statement.indexOf("')"));
            xmlPayload.append(JdbcUtils.hexToString(hex));
        } else if (statement.equals("NULL")) {
            return;
        } else {
            throw new OracleLogMinerException("Unknown XML log format :" + statement + " -- " + potentialXmlRow);
        }
    }

    protected String getXmlColumnName(OracleLogRow xmlRowHeader) {
        String sql = xmlRowHeader.getSql();
        // Removes the prefix only if present, then passes the rest to extractSelectColumn.
        if (sql.startsWith("XML DOC BEGIN: ")) {
            sql = sql.substring("XML DOC BEGIN: ".length());
        }
        return statementParser.extractSelectColumn(sql);
    }

}
