/*
 * Gathers LOB data that the log spreads over several rows into the row that starts it. collectLobs
 * appends the first LOB write's chunk to that row's BLOB or CLOB buffer and rewrites the row as an
 * UPDATE that sets the column to an empty LOB. It then peeks at the following rows, folding in
 * trim rows and further chunks for the same table and column until some other row appears.
 */
package com.norsator.symmetric.console.impl;

import java.sql.SQLException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LobHandler {
    private final Logger log = LoggerFactory.getLogger(this.getClass());
    private DmlStatementParser statementParser;

    public void setStatementParser(DmlStatementParser statementParser) {
        this.statementParser = statementParser;
    }

    public boolean collectLobs(OracleLogReader logResultSet, OracleLogRow oracleLogRow) throws SQLException {
        boolean hasLobsFlag = false;
        
        // Rows that are not LOB writes, trims or empty-LOB rows return false without reading
        // ahead.
        if( (oracleLogRow.isLobWrite()) || oracleLogRow.isLobTrim() || oracleLogRow.hasEmptyLob()) {
            OracleLogRow potentialBlobRow = null;
            // Lob_Writes may contain multiple lobs spanning multiple records
            int internalCommitCount = 0;
            // Stays null when the starting row is a trim or empty-LOB row, so any later LOB write
            // fails the column match and ends the scan.
            String lobColumnName = null;

            if(oracleLogRow.isLobWrite()) {
                //append lob data of first record 
                LobWrite lobWrite = this.statementParser.parseLobWrite(oracleLogRow, (CollectionDefinition)null);
               
                appendLob(oracleLogRow, oracleLogRow, lobWrite);
                
                lobColumnName = lobWrite.getColumnName();
                String emptyType = null;
                // Hex data marks a BLOB, so the placeholder is EMPTY_BLOB(); otherwise the column
                // is treated as a CLOB.
                if(lobWrite.isHex()) {
                    emptyType = "EMPTY_BLOB()";
                } else {
                    emptyType = "EMPTY_CLOB()";
                }
                   
                oracleLogRow.setOperation("UPDATE");
                
                // The where clause comes from the parsed LOB write; owner O, table T, CLOB column
                // C and where ID = 1 give "update O.T set C = EMPTY_CLOB() where ID = 1".
                oracleLogRow.setSql("update " + oracleLogRow.getOwner() + "." + oracleLogRow.getTableName() 
                        + " set " + lobWrite.getColumnName() + " = " + emptyType + " where " + lobWrite.getWhere());
                
                hasLobsFlag = true;
                
            }         
            while((potentialBlobRow = logResultSet.peekRow()) != null) {
                // Only commits increment the counter; the first two are skipped, and a third falls
                // through to the checks below.
                if(potentialBlobRow.isCommit() && internalCommitCount++ < 2) {
                    // Skip up to two internal commits for this LOB
                    this.log.debug( "Skipping internal LOB commit for SCN " + potentialBlobRow.getScn());
                	// Read next row
                    continue;
                } else if(potentialBlobRow.isLobWrite()) {
                    // A chunk is joined only when owner, table and column all match the starting
                    // row; the first mismatch returns at once.
                    if(oracleLogRow.getOwner().equals(potentialBlobRow.getOwner())
                            && oracleLogRow.getTableName().equals(potentialBlobRow.getTableName())) {                 
                        LobWrite potentialLobWrite = this.statementParser.parseLobWrite(potentialBlobRow, (CollectionDefinition)null);
                        
                        if(potentialLobWrite.getColumnName().equals(lobColumnName)) {
                            // Append the lob data
                            potentialBlobRow.processRow();
                            appendLob(oracleLogRow, potentialBlobRow, potentialLobWrite);                            
                            hasLobsFlag = true;
                        } else {
                            // Next column name - exit
                        	return hasLobsFlag;
                        }
                    } else {
                        // Not next record - exit
                    	return hasLobsFlag;
                    }
                } else if(potentialBlobRow.isLobTrim()) {
                    // Process the trim row
                    potentialBlobRow.processRow();
                    hasLobsFlag = true;
                } else {
                    return hasLobsFlag;
                }
            }
            
        }
        return hasLobsFlag;
    }
    
    /**
     * Picks the BLOB map for hex data and the CLOB map otherwise, keyed by column name; the first
     * chunk creates the buffer and later chunks are appended in call order, so the value is
     * rebuilt in row order.
     */
    protected LobWrite appendLob(OracleLogRow oracleLogRow, OracleLogRow potentialBlobRow, LobWrite potentialLobWrite) {
        Map<String, StringBuilder> lobValues = null;
        if(potentialLobWrite.isHex()) {
            lobValues = oracleLogRow.getBlobValues();                            
        } else {
            lobValues = oracleLogRow.getClobValues(); 
        }
        
        StringBuilder lob = lobValues.get(potentialLobWrite.getColumnName());
        if(lob == null) {
            lob = new StringBuilder();
            lobValues.put(potentialLobWrite.getColumnName(), lob);
        }
        
        lob.append(potentialLobWrite.getData());
        
        return potentialLobWrite;
    }
    
}
