/*
 * Converts a mined OracleLogRow into a DataObject. The row's table and owner select a
 * CollectionDefinition, the DML parser turns the operation and SQL into a ChangeRecord, origin
 * headers come from the row's SCN and timestamps, and for DML rows a JSON-like body holds
 * "idData", "rowData" and, except for inserts, "oldData". Each value section is typed by the
 * schema's field types, then gets the row's BLOB, CLOB and XML values.
 */
package com.norsator.symmetric.console.impl;

import java.text.SimpleDateFormat;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

public class RowDataConverter {
    /**
     * Set only by configure; supplies the table definition that types every value.
     */
    private TableLoader ddlReader;
    
    /**
     * Shared formatter for the origin timestamp headers.
     */
    private final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS");
    
    private DmlStatementParser statementParser;
    
    private TimestampConverter timestampConverter = new TimestampConverter();

    public RowDataConverter() {
        
    }
    
    /**
     * Must run before toDataObject, which dereferences both collaborators.
     */
    public void configure(DmlStatementParser statementParser, TableLoader ddlReader) {
        this.statementParser = statementParser;
        this.ddlReader = ddlReader;
    }

    /**
     * The data id is the row's SCN. The savepoint rollback value is copied only for rows that
     * report a DML with savepoint rollback, and the change data is built only for DML rows, so
     * other operations carry headers and identifiers but no data.
     */
    public DataObject toDataObject(OracleLogRow oracleLogRow) throws MetadataException, SqlParseException {
        CollectionDefinition schema = ddlReader.getTable(oracleLogRow.getTableName(), oracleLogRow.getOwner());
        ChangeRecord statement = statementParser.parseStatement(oracleLogRow.getOperation(), oracleLogRow.getSql(), schema);
        DataObject dataObject = new DataObject();
        addOriginMetadata(oracleLogRow, dataObject);
        dataObject.setCollectionName(statement.getTable());
        dataObject.setDataId(oracleLogRow.getScn());
        dataObject.setEventType(statement.getOperation());
        dataObject.setTransactionId(oracleLogRow.getTransactionId());
        dataObject.setRowid(oracleLogRow.getRowId());
        if (oracleLogRow.isDmlWithSavepointRollback()) {
            dataObject.setSavepointRollback(oracleLogRow.getSavepointRollback());
        }
        if (oracleLogRow.isDml()) {
            dataObject.setData(buildChangeData(schema, statement, oracleLogRow));
        }
        return dataObject;
    }
    
    /**
     * Every header is always written; when the row has no commit timestamp, the commit header is
     * put with a null value.
     */
    protected void addOriginMetadata(OracleLogRow oracleLogRow, DataObject dataObject) {
        dataObject.putHeader("origin-datasource", "OracleDataSource");
        dataObject.putHeader("origin-scn", String.valueOf(oracleLogRow.getScn()));
        dataObject.putHeader("origin-cscn", String.valueOf(oracleLogRow.getCscn()));
        dataObject.putHeader("origin-timestamp", timestampFormat.format(oracleLogRow.getTimestamp()));
        String commitTimestampStr = null;
        if (oracleLogRow.getCommitTimestamp() != null) {
            commitTimestampStr = timestampFormat.format(oracleLogRow.getCommitTimestamp());
        }
        dataObject.putHeader("origin-commit-timestamp", commitTimestampStr);
    }

    /**
     * Schema and catalog are added only when the parsed statement supplies non-empty values, while
     * the collection name is always set.
     */
    protected JsonValue2 buildChangeData(CollectionDefinition schema, ChangeRecord statement, OracleLogRow oracleLogRow) {
        ObjectValue data = new ObjectValue();
        if (!StringUtils.isEmpty(statement.getSchema())) {
            data.putString("schema", statement.getSchema());
        }
        if (!StringUtils.isEmpty(statement.getCatalog())) {
            data.putString("catalog", statement.getCatalog());
        }
        data.putString("collectionName", statement.getTable());
        addIdData(statement, data, schema, oracleLogRow);
        addRowData(statement, data, schema, oracleLogRow);
        // inserts carry no old values
        if (statement.getOperation() != ChangeRecord.OP_INSERT) {
            addOldData(statement, data, schema, oracleLogRow);
        }
        return data;
    }
    
    protected void addIdData(ChangeRecord statement, ObjectValue data, CollectionDefinition schema, OracleLogRow oracleLogRow) {
        addValues(data, schema , "idData", statement.getPrimaryKeyValues(), oracleLogRow);
    }
    
    protected void addRowData(ChangeRecord statement, ObjectValue data, CollectionDefinition schema, OracleLogRow oracleLogRow) {
        addValues(data, schema, "rowData", statement.getValues(), oracleLogRow);
    }
    
    protected void addOldData(ChangeRecord statement, ObjectValue data, CollectionDefinition schema, OracleLogRow oracleLogRow) {
        addValues(data, schema, "oldData", statement.getOldValues(), oracleLogRow);
    }
    
    /**
     * Values whose field name is not in the schema are dropped. NUMBER and TIMESTAMP types are
     * converted first, then the literal EMPTY_CLOB() or EMPTY_BLOB() becomes an empty string, so a
     * HEX column holding EMPTY_BLOB() is stored as "" rather than as a HexValue. All other values
     * stay strings.
     */
    protected void addValues(ObjectValue data, CollectionDefinition schema, String valueFieldName, Map<String, String> values, OracleLogRow oracleLogRow) {
        ObjectValue objectValue = new ObjectValue();
        for (String fieldName : values.keySet()) {
            FieldDescriptor fieldDefinition = schema.getField(fieldName);
            if (fieldDefinition != null) {
                ValueType type = fieldDefinition.getType();
                if (type == ValueType.NUMBER) {
                    NumberValue numberValue = new NumberValue(values.get(fieldName));
                    objectValue.put(fieldName, numberValue);
                }
                else if (type == ValueType.TIMESTAMP) {
                    objectValue.put(fieldName, timestampConverter.parseTimestamp(values.get(fieldName)));
                }
                else if (Strings.CS.equals(values.get(fieldName), "EMPTY_CLOB()") || Strings.CS.equals(values.get(fieldName), "EMPTY_BLOB()")) {
                    objectValue.put(fieldName, new StringValue2(""));
                }
                else if (type == ValueType.HEX) {
                    objectValue.put(fieldName, new HexValue(values.get(fieldName)));
                }
                else {
                    objectValue.putString(fieldName, values.get(fieldName));
                }
            }
        }
        // The row's LOB maps are added to every section this method builds, so idData, rowData and
        // oldData all carry the same BLOB and CLOB entries; a null buffer becomes a null-valued
        // entry rather than being skipped.
        for (String blobFieldName : oracleLogRow.getBlobValues().keySet()) {
            StringBuilder blob = oracleLogRow.getBlobValues().get(blobFieldName);
            if (blob != null) {
                objectValue.put(blobFieldName, new HexValue(oracleLogRow.getBlobValues().get(blobFieldName).toString()));
            }
            else {
                objectValue.put(blobFieldName, new HexValue(null));
            }
        }
        for (String clobFieldName : oracleLogRow.getClobValues().keySet()) {
            StringBuilder clob = oracleLogRow.getClobValues().get(clobFieldName);
            if (clob != null) {
                objectValue.put(clobFieldName, new StringValue2(oracleLogRow.getClobValues().get(clobFieldName).toString()));
            }
            else {
                objectValue.put(clobFieldName, new StringValue2(null));
            }
        }
        // Unlike BLOBs and CLOBs, XML entries that are null or empty are left out entirely.
        for (String xmlFieldName : oracleLogRow.getXmlValues().keySet()) {
            StringBuilder xmlValue = oracleLogRow.getXmlValues().get(xmlFieldName);
            if (xmlValue != null && xmlValue.length() > 0) {
                objectValue.putString(xmlFieldName, xmlValue.toString());
            }
        }
        data.put(valueFieldName, objectValue);   
    }
}
