package com.norsator.symmetric.db.bulk;

import com.norsator.symmetric.console.impl.EncodedString;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZonedDateTime;

import org.apache.commons.lang3.StringUtils;
import org.norsator.db.model.Column;
import org.norsator.db.model.Table;
import org.norsator.db.platform.DatabaseInfo;
import org.norsator.db.sql.JdbcSqlTransaction;
import org.norsator.symmetric.io.data.CsvUtils;
import org.postgresql.copy.CopyIn;
import org.postgresql.copy.CopyManager;
import org.postgresql.copy.PGCopyOutputStream;
import org.postgresql.jdbc.PgConnection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is used to write binary or CSV data to the PostgreSQL driver via the
 * COPY command.
 */
public class PgCopyWriter implements AutoCloseable
{
    /** SLF4J Logger **/
    private static final Logger log = LoggerFactory.getLogger(new EncodedString(new long[] {7629626168067822750L, 2898884396115344083L, 7304595917969517255L, -3909606313850973759L, -4435369658792549291L, 4585975259294667062L, -2532973317261900846L, -4205191722432087439L}).toString());
    
    public static final String UNSUPPORTED_COLUMN_TYPE_MESSAGE = "Unsupported PostgreSQL column type";
    public static final String UNSUPPORTED_TIMESTAMP_MESSAGE = "Unsupported PostgreSQL timestamp value";
    
    private PostgresBulkCopyBinaryWriter dataStream;
    
    /** Is the data written to the stream in binary format. */
    protected final boolean binaryMode;
    
    /** Stream MemoryBuffer setting */
    protected final int bufferSize;
    
    /**  Number of rows written so far */
    private long rowCount;
    /**  The actual PostgreSQL copy stream to write data to. */
    protected CopyIn copyIn;
    
    /**  Reusable buffer for BIT column values. */
    private final byte[] bitBuffer = createBitBuffer();

    /** The actual internal PostgreSQL COPY stream. */
    protected CopyManager copyManager;
    
    /** The time the writer was created, in milliseconds. */
    private final long startMillis = System.currentTimeMillis();
    /**  The TimeSpan the BulkImport took in milliseconds. */
    private long durationMillis;
    
    private JdbcSqlTransaction transaction;

    private String savePointName;

    private boolean originalAutoCommit = false;
    
    public static final String SAVEPOINT_PREFIX = "savepoint ";
    public static final String ROLLBACK_TO_SAVEPOINT_PREFIX = "rollback to savepoint ";
    public static final String RELEASE_SAVEPOINT_PREFIX = "release savepoint ";

    /**
     * Initializes the PgCopyWriter on the connection of the given transaction and starts the COPY command.
     *
     * @param copyTransaction - Transaction to have writes committed or rollback upon error
     * @param targetTable Table instance for getting the table and columns and their order related to the COPY sql command 
     * @param dbInfo - Used for getting catalog separator and schema separator 
     * @param binaryCopyModeOn When this flag is set to true, We are building a sql statement 
     * 		for 			COPY ... FROM STDIN 	BINARY
     * 		Else, builds the final as: 	COPY ... FROM STDIN with delimiter ',' csv quote ''''
     * @param savePointName Name of the savepoint to create, "symcopyin" when null
     * @throws SQLException 
     * @throws IOException 
     */    
    public PgCopyWriter(JdbcSqlTransaction copyTransaction, Table targetTable, DatabaseInfo dbInfo, boolean binaryCopyModeOn, String savePointName) throws SQLException, IOException
    {
        checkTransaction(copyTransaction);
        this.transaction = copyTransaction;
        this.binaryMode = binaryCopyModeOn;
        // The binary writer's default buffer size, 0xFFFF / 3 = 21845 bytes.
        this.bufferSize = PostgresBulkCopyBinaryWriter.DEFAULT_BUFFER_SIZE;
        this.durationMillis = 0L;
        this.rowCount = 0L;
        
        // The name is appended unquoted to the SAVEPOINT, ROLLBACK TO SAVEPOINT and RELEASE
        // SAVEPOINT statements, so it must be a plain identifier.
        this.savePointName = (savePointName == null ? "symcopyin" : savePointName);
        
        Connection connection = copyTransaction.getConnection();
        // Remembered so restoreAutoCommit can switch auto-commit back on after the commit or
        // rollback.
        this.originalAutoCommit = connection.getAutoCommit();
        if(this.originalAutoCommit) {
			log.info(
					"Switching current connection's AutoCommit mode to false because PostgreSQL does not support SAVEPOINTs on auto-committed transactions. SavePoint="
							+ this.savePointName);
        	// With auto-commit off, the savepoint, the COPY and the later release or rollback all
        	// run in one transaction.
        	connection.setAutoCommit(false);
        }
        
        // CopyManager needs the driver's own PgConnection, not a pool wrapper. unwrap throws
        // SQLException if the connection is not a PostgreSQL driver connection.
        PgConnection pgConnection = connection.unwrap(PgConnection.class);
        this.copyManager = new CopyManager(pgConnection);
        
        // The savepoint must exist before copyIn starts. While a COPY is open, the connection
        // cannot run other statements.
        createSavepoint();
        
        String sql = generateCopyStatement(targetTable, dbInfo, binaryMode);
        
        // From here until endCopy or cancelCopy, the connection is busy with this COPY.
        this.copyIn = copyManager.copyIn(sql);
		PGCopyOutputStream passthroughStream = new PGCopyOutputStream(this.copyIn);
        
        // A binary COPY stream must start with the fixed PGCOPY header before the first row. In
        // CSV mode dataStream stays null and writeCsvRow writes straight to copyIn.
        if (binaryCopyModeOn) {
            this.dataStream = new PostgresBulkCopyBinaryWriter(passthroughStream, bufferSize);
            // Write the Binary Header to the stream
	        this.dataStream.writeHeader();
        } else {
        	this.dataStream = null;
        }

        log.debug(String.format("Initialized PGCOPY command and data stream. BinaryMode=%b, SavePoint=%s, MemoryBufferSize=%d, SQL=%s", //
        		this.binaryMode, 				// Binary Mode
        		this.savePointName, 				// Savepoint name 
        		this.bufferSize, 			// MemoryBufferSize
        		sql));   					// Final Sql statement 
    }

    /**
     * No connection is involved. copyIn and copyManager stay null, so the savepoint, commit and
     * rollback helpers return at once, and finishCopy only closes dataStream.
     */
    public PgCopyWriter(OutputStream debugOutputStream, boolean binaryCopyModeOn) throws FileNotFoundException, SQLException
    {
        this.binaryMode = binaryCopyModeOn;
        this.bufferSize = PostgresBulkCopyBinaryWriter.DEFAULT_BUFFER_SIZE;
        this.durationMillis = 0L;
        this.rowCount = 0L;

        this.copyIn = null;
        this.copyManager = null;
        
        String sql = "COPY TEST!";
        
        if (binaryCopyModeOn) {
            this.dataStream = new PostgresBulkCopyBinaryWriter(debugOutputStream, bufferSize);
	        this.dataStream.writeHeader();
        } else {
        	this.dataStream = new PostgresBulkCopyBinaryWriter(debugOutputStream, bufferSize);
        }

        log.warn(String.format("Initialized IN DEBUG mode PGCOPY command and data stream. BinaryMode=%b, MemoryBufferSize=%d, SQL=%s", //
        		this.binaryMode, 				// Binary Mode
        		this.bufferSize, 			// MemoryBufferSize
        		sql));   					// Final Sql statement 
    }

    private void createSavepoint() {
		// A null copyManager means the debug writer, or a writer that has already finished or been
		// cancelled.
		if(copyManager == null) return;
		checkTransaction(transaction);
		transaction.execute(SAVEPOINT_PREFIX + savePointName);
        log.debug("Created savepoint for PGCOPY. SavePoint={}", savePointName);
	}
    
    /**
     * Releases the savepoint, then commits the whole transaction. restoreAutoCommit still needs
     * the transaction, so it runs before the field is cleared. Any later call that reaches
     * checkTransaction then throws.
     */
    private void commitCopy() throws SQLException {
    	if(copyManager == null) return;
		checkTransaction(transaction);
    	transaction.execute(RELEASE_SAVEPOINT_PREFIX + savePointName);
    	transaction.commit();
    	restoreAutoCommit();
    	transaction = null;
    	log.debug("Committed PGCOPY command and released savepoint={}", savePointName);
	}

	/**
	 * Rolls back to the savepoint and then rolls back the whole transaction, even when the
	 * savepoint is already gone (a failed commit ends the transaction). Uncommitted work done
	 * on this transaction before the writer was created is discarded too.
	 */
	private void rollbackToSavepoint() throws SQLException {
    	if(copyManager == null) return;
		checkTransaction(transaction);
		try {
	    	transaction.execute(ROLLBACK_TO_SAVEPOINT_PREFIX + savePointName);
		} finally {
	    	transaction.rollback();
			restoreAutoCommit();
			transaction = null;
		}
    	log.debug("Rolledback PGCOPY command and savepoint={}", savePointName);
	}

	private void restoreAutoCommit() throws SQLException {
		// Only turns auto-commit back on if the constructor turned it off.
		if(copyManager == null || !originalAutoCommit) return;
		checkTransaction(transaction);
		Connection connection = transaction.getConnection();
		connection.setAutoCommit(originalAutoCommit);
	}

	protected void checkTransaction(JdbcSqlTransaction someTransaction) {
		if(someTransaction != null) return;
    	throw new BulkValueException("Encountered a null jdbcTransaction instance!");
	}

	/**
     * Helper function that generates a COPY table_name command.
     *
     * @param targetTable Table Instance
     * @param dbInfo DatabaseInfo Instance (for getting the delimiter and separators
     * @param binaryCopyModeOn true for a binary COPY, false for a CSV COPY
     * @return SQL Statement
     */
    public static String generateCopyStatement(Table targetTable, DatabaseInfo dbInfo, final boolean binaryCopyModeOn) {
        
    	// The same delimiter token quotes the table name and every column name.
    	String quote = dbInfo.getDelimiterToken();
		String catalogSeparator = dbInfo.getCatalogSeparator();
		String schemaSeparator = dbInfo.getSchemaSeparator();
		
		Column[] columns = targetTable.getColumns();
        
        String qualifiedTableName = targetTable.getQualifiedTableName(quote, catalogSeparator, schemaSeparator);
        // Leave room for each column type string! 
        StringBuilder sql = new StringBuilder(qualifiedTableName.length() + (columns.length * 20));

        sql.append("COPY ");
        sql.append(qualifiedTableName);
        
        sql.append("(");
        for (int columnNo = 0; columnNo < columns.length; columnNo++)
        {
        	Column column = columns[columnNo];
            String columnName = column.getName();
            
            // Empty and all-whitespace names are rejected before any SQL is sent.
            if(StringUtils.isWhitespace(columnName)) {
            	throw new BulkValueException("generateCopyStament - Error: Column #" + (columnNo) + " has blank name (or whitespace)! Table=" + qualifiedTableName);
            }
            if(columnNo > 0) sql.append(",");
            sql.append(quote);
            sql.append(columnName);
            sql.append(quote);
            
            if(log.isDebugEnabled()) {
            log.debug("generateCopyStament - Table=" + qualifiedTableName + ", Column #"+(columnNo) + " ["+column.getName()+"] , MappedTypeCode=" + column.getMappedTypeCode() + " , MappedType=" + column.getMappedType() + " , JdbcTypeCode=" + column.getJdbcTypeCode() + " , JdbcTypeName=" + column.getJdbcTypeName() + " , Size=" + column.getSize() + " , SizeAsInt=" + column.getSizeAsInt() + " , Scale=" + column.getScale() + " , PrecisionRadix=" + column.getPrecisionRadix());
            }
        }
        // No space is written before FROM. Columns a and b with quote " give: COPY <qualified
        // name>("a","b")FROM STDIN BINARY.
        sql.append(")");
        if(binaryCopyModeOn)
        	sql.append("FROM STDIN BINARY");
        else
        	sql.append("FROM STDIN with delimiter ',' csv quote ''''");
        
        return sql.toString();
    }

    /**
     *  Returns the TimeSpan the BulkImport needed for the Import.
     * 
     * @return Duration TimeSpan 
     */
    public long getDurationMillis() {
        return this.durationMillis;
    }

    /**
     * Returns the rows inserted per second.
     * 
     * @return Rows inserted per second 
     */
    public double getRowsPerSecond() {
        // rowCount is reset to -1 once the copy finishes or is cancelled.
        final long rowsInserted = this.rowCount;
        final long durationMillis = this.getDurationMillis();
        
        double result = rowsInserted;

        if (durationMillis > 0) {
            // Multiplying by 10000, rounding and dividing by 10 gives rows per second to one
            // decimal. For example, 1234 rows in 2500 ms gives round(4936) / 10 = 493.6. A zero
            // duration returns the raw row count.
            result = Math.round((rowsInserted * 10000.0) / durationMillis) / (10.0);
        }

        return result;
    }
    
    public long getDurationSeconds() {
		// Integer division truncates, so 2999 ms reports 2 seconds.
		return durationMillis / 1000L;
	}

	/* (non-Javadoc)
     * @see java.lang.AutoCloseable#close()
     */
    @Override
    public void close() throws SQLException
    {
    	// Duration info 
    	this.durationMillis = System.currentTimeMillis() - this.startMillis;
    	
    	
    	// The duration is taken before finishCopy, so time spent ending the COPY and committing is
    	// not included.
    	this.finishCopy();
    }

	/**
	 * Finalize the Bulk-Copy Operation When {rowCount} > 0 then close the stream {dataStream} then call the {copyIn} instance to endCopy
	 * When {rowCount} < 1 then cancel the stream {dataStream} and then call the {copyIn} instance to cancelCopy     
	 */
	private void finishCopy() {
		try 
    	{
            if(copyIn != null) {
				// An inactive copyIn has already ended. Nothing is committed, but the finally
				// block still clears all state.
				if( copyIn.isActive()) {
					if(this.rowCount > 0) {
		                // dataStream is closed before endCopy so its buffered bytes reach copyIn
		                // before the server is told the data is complete.
		                if(dataStream != null) dataStream.close();
		                copyIn.endCopy();
		                // Cleared after committing, so if commitCopy throws, cancelCopy still
		                // rolls the transaction back and restores auto-commit.
		                commitCopy();
		                copyIn = null;
		                log.trace("Closed PGCOPY stream and committed {} rows", rowCount);
					} else {
		                if(dataStream != null) dataStream.cancel();
		                copyIn.cancelCopy();
		                // The cancelled COPY aborts the transaction, so it is first rolled back to
		                // the savepoint; then the savepoint is released, the transaction
		                // committed and auto-commit restored.
		                transaction.execute(ROLLBACK_TO_SAVEPOINT_PREFIX + savePointName);
		                commitCopy();
		                copyIn = null;
		                log.warn("Cancelled PGCOPY operation, because there were zero data rows to send!");
					}				
            	}
            } else { 
				// Debug writer path: there is no driver stream, only the output stream to close.
				if(dataStream != null) dataStream.close();
            }
        }
        catch (Exception ex)
        {
        	Throwable cause = ex.getCause();
    		// Errors raised while cancelling are only logged here, so the exception thrown is the
    		// one that stopped the finish. A non-null cause is rethrown in preference to its
    		// wrapper.
    		cancelCopy(false);
    		if (null != cause) {
				throw new BulkValueException(cause);
			}
    		
			throw new BulkValueException(ex);
    		
        }
        finally
        {
        	// After finishing, the writer cannot be reused: the streams and copyManager are gone
        	// and rowCount is -1.
        	this.dataStream = null;
        	this.copyIn = null;
        	this.rowCount = -1;
        	this.copyManager = null;
        }
	}

	/**
	 * throwErrors is false when called from finishCopy and true from abortCopy.
	 */
	private void cancelCopy(boolean throwErrors) {
		try { 
			if(dataStream != null) {
				dataStream.cancel(); 
				dataStream = null;
			}
	        if(copyIn != null) { 
				if( copyIn.isActive()) {
			        copyIn.cancelCopy();							
            	}
		        copyIn = null;
		        // The rollback only runs when a COPY was still open. The savepoint is undone and
		        // then the transaction is rolled back.
		        rollbackToSavepoint();
            }
        }
        catch (Exception ex)
        {
        	log.error("Error while cancelling PGCOPY operation", ex);
        	
        	if(throwErrors) {
	        	Throwable cause = ex.getCause();
	    		if (null != cause) {
					throw new BulkValueException(cause);
				}
	    		
				throw new BulkValueException(ex);
        	}
        }
        finally
        {
        	this.dataStream = null;
        	this.copyIn = null;
        	this.rowCount = -1;
        	this.copyManager = null;
        }
	}

    /**
     * Aborts the Import and rolls back the changes.
     * @return Number of rows considered for the import
     */
    public long abortCopy() throws SQLException
    {
    	// Read before cancelCopy resets rowCount to -1.
    	long rowNo = this.rowCount;
    	
    	this.cancelCopy(true);
    	
        return rowNo;
    }

	public long getRowCount() {
		return this.rowCount;
	}

	public long writeRowHeader(int columnCount) {
		// Incremented first, so rows are numbered from 1. In CSV mode this method only counts and
		// updates the duration.
		++this.rowCount;
		
		if(binaryMode) {
			this.dataStream.startRow(columnCount);
		}
        
		// Duration info 
    	this.durationMillis = System.currentTimeMillis() - this.startMillis;
    	
        if(binaryMode && log.isTraceEnabled()) {
        	long byteCount = this.dataStream.getRowBytes() + 4;
			log.trace(String.format("Wrote header for data row number %d with %d columns, Stream.size=%d, BinaryMode=%b, TotalDuration.ms=%d", //
    				this.rowCount, 
    				columnCount, 
    				byteCount, 
    				this.binaryMode,
    				this.durationMillis));
        }

        return this.rowCount;
	}

	/**
     * Writes a NULL value to the PostgreSQL data stream.
     */
    public void writeNull()  
    {
        if(!binaryMode) throw new BulkValueException("Unsupported when BinaryMode is OFF");

        this.dataStream.writeTrailer();
    }

    /**
     * A null or empty string counts as NULL, so an empty text value is stored as NULL. It throws
     * for required columns. A true result means NULL was already written and the caller must write
     * nothing else for this column.
     */
    protected Boolean handleNullValue(String strValue, Column column) {
		if(!binaryMode) {
			log.debug("Received request to check column {}, but copy mode is not Binary!", column.getName());
        	throw new BulkValueException("Unsupported when BinaryMode is OFF");
		}
		if( strValue == null || strValue.length() < 1) {
			if(column.isRequired()) {
				log.warn("There was no value provided for column {}, but this column does not allow NULLs!", column.getName());
				throw new BulkValueException("Empty value (NULL) is not allowed for column " + column.getName());
			}
			this.dataStream.writeTrailer();
			return true;
		}
		return false;
	}

    /**
     * Writes a BigInteger to the PostgreSQL data stream.
     */
    public void writeBigintColumn(String strValue, Column column) 
    {
    	if(handleNullValue(strValue, column))
    		return;
    	
    	// A malformed number propagates as NumberFormatException, unwrapped.
    	long value = Long.parseLong(strValue);
    	
        this.dataStream.writeLongValue(value);
    }
    
    public void writeInt8(long value)
    {
        if(!binaryMode) throw new BulkValueException("Unsupported when BinaryMode is OFF");
        
        this.dataStream.writeLongValue(value);
    }
    
    /**
     * Creates a new Reusable Byte Buffer instance for creating bit based PostgreSQL messages.
     * 
     * @return a new 5-byte buffer
     */
    private byte[] createBitBuffer()
    {
        // Bytes 0 to 3 never change. Only index 4 is rewritten for each value.
        byte[] arr = new byte[5];

        arr[0] = 0;
        arr[1] = 0;
        arr[2] = 0;
        arr[3] = 1;
        // 5th byte is the value data
        arr[4] = 0;

        return arr;
    }

    public void writeBitColumn(String strValue, Column column)  
    {
    	if(handleNullValue(strValue, column))
    		return;
    	
    	int numBits = column.getSizeAsInt();
    	this.writeBits(strValue, numBits);
    }
    
    /**
     * Writes a single-bit BIT value to the PostgreSQL data steam.
     * 
     * @param 	value "0" or "1"; its length must equal {numBits}
     * @param 	numBits - Column size, only 0 or 1 is supported
     */    
    public void writeBits(String value, int numBits) 
    {
        if(!binaryMode) throw new BulkValueException("Unsupported when BinaryMode is OFF");
        
        // Only sizes 0 and 1 pass. The value must also have exactly numBits characters.
        if(numBits > 1 || numBits < 0) 
        	throw new BulkValueException("Too many bits in the column. Unsupported BIT(N) column size (" + numBits + ") fow row #" + this.rowCount);
        
        if(value == null || value.length() != numBits) 
        	throw new BulkValueException("Empty or invalid number of character-bit values. Expected, per column size " + numBits + " fow row #" + this.rowCount);
        
        byte b = value.charAt(0) == '1' ? (byte)1 : (byte)0;
        // The bit goes into the high bit of the data byte: '1' gives 0x80, any other character
        // gives 0x00.
        this.bitBuffer[4] = (byte) ((b & 0x1) << 7);
        
        // The buffer is shared across calls and written immediately, so one writer must not be
        // used from several threads.
        this.dataStream.writeByteArray(bitBuffer);
    }
    
    public void writeBooleanColumn(String strValue, Column column)  
    {
    	if(handleNullValue(strValue, column))
    		return;
    	
    	// "1" and "true" in any case give true. Everything else, including "0", "t" and "yes",
    	// gives false.
    	Boolean bValue = "1".equals(strValue) || Boolean.parseBoolean(strValue);
    	
        this.dataStream.writeBoolean(bValue);
    }
    
    public void writeBoolean(boolean value)  
    {
        if(!binaryMode) throw new BulkValueException("Unsupported when BinaryMode is OFF");
        
        this.dataStream.writeBoolean(value);
    }
    
    public void writeCharColumn(String strValue, Column column)  
    {
    	if(handleNullValue(strValue, column))
    		return;

        int maxLength = column.getSizeAsInt();
        if(maxLength < 0) throw new BulkValueException("Invalid max length provided for VARCHAR ("+maxLength+") fow row #" + this.rowCount);
        int valueLength = strValue.length();
        

        if(valueLength > maxLength) throw new BulkValueException("Length of provided value exceeds column size ("+valueLength+"> CHAR " + maxLength + ") fow row #" + this.rowCount);
        
        // CHAR values are right-padded with spaces to the column size. For example, "ab" in
        // CHAR(5) is sent as "ab   ". Lengths count UTF-16 chars.
        if(valueLength == maxLength) {
            this.dataStream.writeString(strValue);
        } else {
            String paddedValue = strValue + " ".repeat((maxLength - valueLength));
            this.dataStream.writeString(paddedValue);
        }
    }
    
    public void writeVarcharColumn(String strValue, Column column)  
    {
    	if(handleNullValue(strValue, column))
    		return;

        int maxLength = column.getSizeAsInt();
        if(maxLength < 0) throw new BulkValueException("Invalid max length provided for VARCHAR ("+maxLength+") fow row #" + this.rowCount);
        int valueLength = strValue.length();

        // A VARCHAR size of 0 skips the length check.
        if(maxLength > 0 && valueLength > maxLength) throw new BulkValueException("Length of provided value exceeds column size ("+valueLength+"> VARCHAR " + maxLength + ") fow row #" + this.rowCount);
        
        this.dataStream.writeString(strValue);
    }

    public void writeTextColumn(String strValue, Column column)  
    {
    	if(handleNullValue(strValue, column))
    		return;
        
        this.dataStream.writeString(strValue);
    }

    public void writeDateColumn(String strValue, Column column)  
    {
    	if(handleNullValue(strValue, column))
    		return;

    	LocalDateTime value = PostgresBulkValues.parseDate(strValue);
    	
        writeDate(value);
    }
    
    public void writeDate(LocalDateTime value)  
    {
        int postgresDays = PostgresBulkValues.toPgDate(value);
        
        this.writeDays(postgresDays);
    }
    
    public void writeDays(int postgresDays)  
    {
        if(!binaryMode) throw new BulkValueException("Unsupported when BinaryMode is OFF");
        
        this.dataStream.writeIntValue(postgresDays);
    }
    
    public void writeLocalDate(LocalDate value)  
    {
        this.writeDate(value.atStartOfDay());
    }

    public void writeInt4Column(String strValue, Column column) 
    {
    	if(handleNullValue(strValue, column))
    		return;

    	int value = Integer.parseInt(strValue);

    	this.dataStream.writeIntValue(value);
    }

    public void writeInt4(int value)
    {
        if(!binaryMode) throw new BulkValueException("Unsupported when BinaryMode is OFF");

        this.dataStream.writeIntValue(value);
    }
    
    public void writeJsonColumn(String strValue, Column column)  
    {
    	if(handleNullValue(strValue, column))
    		return;

        this.dataStream.writeString(strValue);
    }
    
    /**
     * Writes a JSONB value to the PostgreSQL data stream.
     */
    public void writeJsonbColumn(String strValue, byte jsonVersion, Column column) 
    {
    	if(handleNullValue(strValue, column))
    		return;

    	
    	int valueLength = strValue == null ? 0 : strValue.length();
    	if( valueLength < 1 ) {
    		this.dataStream.writeTrailer();
    		return;
    	}
    	
    	// jsonb binary input expects a format version byte ahead of the JSON text. writeColumn
    	// passes 1.
    	byte[] jsonBytes = PostgresBulkValues.toVersionedUtf8Bytes(strValue, jsonVersion);
        this.dataStream.writeByteArray(jsonBytes);
    }
    
    /**
     * Writes a BigDecimal to the PostgreSQL data stream.
     * 
     * @throws IOException 
     */
    public void writeNumericColumn(String strValue, Column column) throws IOException 
    {
    	if(handleNullValue(strValue, column))
    		return;
    	
    	BigDecimal value = new BigDecimal(strValue);
    	
    	this.writeNumeric(value, column.getSizeAsInt(), column.getScale());
    }
    
    /**
     * Writes a BigDecimal to the PostgreSQL data stream.
     * 
     * @throws IOException 
     */
    public void writeNumeric(BigDecimal value, int colPrecision, int colScale) throws IOException 
    {
        if(!binaryMode) throw new BulkValueException("Unsupported when BinaryMode is OFF");

        int valPrecision = value.precision();
        int valScale = value.scale();
        
        // A column precision or scale of 0 or 1 skips the matching check. For example, 123.45 has
        // precision 5 and scale 2, and fails against NUMERIC(4,2).
        if(colPrecision > 1 && valPrecision > colPrecision) 
        	throw new BulkValueException("Precision of provided value exceeds column precision ("+valPrecision+" > " + colPrecision + ") for value "+value+" in row #" + this.rowCount);
        if(colScale > 1 && valScale > colScale) 
        	throw new BulkValueException("Scale of provided value exceeds column scale ("+valScale+" > " + colScale + ") for value "+value+" in row #" + this.rowCount);

        this.dataStream.writeNumeric(value);
    }
    
    /**
     * Writes a double as a numeric value to the PostgreSQL data stream.
     * 
     * @throws IOException 
     */
    public void writeDoubleNumeric(double value, int colPrecision, int colScale) throws IOException 
    {
        if(!binaryMode) throw new BulkValueException("Unsupported when BinaryMode is OFF");
        
        // valueOf goes through Double.toString, so 0.1 becomes 0.1 and not its exact binary
        // expansion. A whole number such as 1.0 gets scale 1.
        BigDecimal decimalValue = BigDecimal.valueOf(value);

        int valPrecision = decimalValue.precision();
        int valScale = decimalValue.scale();
        
        if(colPrecision > 0 && valPrecision > colPrecision) 
        	throw new BulkValueException("Precision of provided value exceeds column precision ("+valPrecision+" > " + colPrecision + ") for value "+value+" (in decimal=" + decimalValue + ") in row #" + this.rowCount);
        // Scale is always checked here, so colScale 0 rejects 1.0 as well as 1.5.
        if(valScale > colScale) 
        	throw new BulkValueException("Scale of provided value exceeds column scale ("+valScale+" > " + colScale + ") for value "+value+" (in decimal=" + decimalValue + ") in row #" + this.rowCount);

        this.dataStream.writeNumeric(decimalValue);
    }
    
    public void writeFloatColumn(String strValue, Column column) 
    {
    	if(handleNullValue(strValue, column))
    		return;

    	// Accepts "NaN" and "Infinity". Bad text throws NumberFormatException.
    	float value = Float.valueOf(strValue);
    	
    	this.dataStream.writeFloatValue(value);
    }

    public void writeFloat(float value)
    {
        if(!binaryMode) throw new BulkValueException("Unsupported when BinaryMode is OFF");

        this.dataStream.writeFloatValue(value);
    }

    public void writeSmallintColumn(String strValue, Column column) 
    {
    	if(handleNullValue(strValue, column))
    		return;

    	// Parsed as int so the SMALLINT range check gives a clear error: "40000" fails in
    	// writeInt2, while "3000000000" already fails in parseInt.
    	int value = Integer.parseInt(strValue);

    	this.writeInt2(value);
    }

    public void writeInt2(int value)
    {
        if(!binaryMode) throw new BulkValueException("Unsupported when BinaryMode is OFF");

        if(value < Short.MIN_VALUE) throw new BulkValueException("Incoming value is too small for a SMALLINT column ("+value+"<" + Short.MIN_VALUE + ")");
        if(value > Short.MAX_VALUE) throw new BulkValueException("Incoming value is too large for a SMALLINT column ("+value+">" + Short.MAX_VALUE + ")");
        
        this.dataStream.writeShortValue(value);
    }
    
    public void writeString(String value)
    {
        if(!binaryMode) throw new BulkValueException("Unsupported when BinaryMode is OFF");

        this.dataStream.writeString(value);
    }
    
    public void writeTimeColumn(String strValue, Column column) 
    {
    	if(handleNullValue(strValue, column))
    		return;

    	// Both parse and stream errors are wrapped in BulkValueException. A non-null cause is used
    	// in preference to the wrapper.
    	try {
			LocalDateTime value = PostgresBulkValues.parseTime(strValue);
			this.writeTimeValue(value);
			
		} catch (Exception ex) {
			log.error("writeTime - Failed to parse LocalDateTime text=" + strValue, ex);
        	Throwable cause = ex.getCause();
    		if (null != cause) {
				throw new BulkValueException(cause);
			}
    		
			throw new BulkValueException(ex);
		}
    }
    
    public void writeTimeValue(LocalDateTime value) 
    {
        long postgresMicroSeconds = PostgresBulkValues.toPgMicros(value);

        this.writeTimeMicros(postgresMicroSeconds);
    }
    
    public void writeTimeMicros(long postgresMicroSeconds) 
    {
        if(!binaryMode) throw new BulkValueException("Unsupported when BinaryMode is OFF");

        this.dataStream.writeLongValue(postgresMicroSeconds);
    }
    
    public void writeTimestampColumn(String strValue, Column column) 
    {
    	if(handleNullValue(strValue, column))
    		return;

    	try {
			LocalDateTime value = PostgresBulkValues.parseTimestamp(strValue);
			this.writeTimestampValue(value);
			
		} catch (Exception ex) {
			log.error("writeTimestamp - Failed to parse LocalDateTime text=" + strValue, ex);
        	Throwable cause = ex.getCause();
    		if (null != cause) {
				throw new BulkValueException(cause);
			}
    		
			throw new BulkValueException(ex);
		}
    }
    
    public void writeTimestampValue(LocalDateTime value) 
    {
        long postgresMicroSeconds = PostgresBulkValues.toPgMicros(value);

        this.writeTimestampMicros(postgresMicroSeconds);
    }
    
    public void writeTimestampMicros(long postgresMicroSeconds) 
    {
        if(!binaryMode) throw new BulkValueException("Unsupported when BinaryMode is OFF");

        this.dataStream.writeLongValue(postgresMicroSeconds);
    }
    
    public void writeTimestampTzColumn(String strValue, Column column) 
    {
    	if(handleNullValue(strValue, column))
    		return;

    	try {
			ZonedDateTime value = PostgresBulkValues.parseTimestampTz(strValue);
			this.writeZonedDateTime(value);
			
		} catch (Exception ex) {
			log.error("writeTimestampWithTimeZone - Failed to parse ZonedDateTime text=" + strValue, ex);
        	Throwable cause = ex.getCause();
    		if (null != cause) {
				throw new BulkValueException(cause);
			}
    		
			throw new BulkValueException(ex);
		}
    }
    
    public void writeZonedDateTime(ZonedDateTime value) 
    {
        long postgresMicroSeconds = PostgresBulkValues.zonedToPgMicros(value);

        this.writeTimestampMicros(postgresMicroSeconds);
    }

	private long writeBinaryRow(Column[] columns, String[] parsedData) throws IOException {
		
		// Checked before the row header is written, so a count mismatch never leaves a
		// half-written row. Zero columns are also rejected.
		if( columns.length != parsedData.length || columns.length < 1) {
			throw new BulkValueException("Incoming data has wrong number of columns ("+ parsedData.length +") compared to the target table ("+ columns.length +")!");
		}
		long currRowNumber = writeRowHeader(columns.length);
		
		for( int i = 0 ; i < columns.length ; i++ ) {
			Column column = columns[i];
			String strValue = parsedData[i];
			// Values are written in array order, which must match the column list of the COPY
			// statement.
			writeColumn(column, strValue);
		}
		
		if(log.isTraceEnabled())
			log.trace("Done writing row of binary data. RowNumber={}, Column.count={}, Stream.size={}",
						currRowNumber, columns.length, this.dataStream.getStreamSize()); 
		return currRowNumber;
	}

	private void writeColumn(Column column, String strValue) throws IOException {
		String jdbcTypeName = column.getJdbcTypeName();
		int mappedTypeCode = column.getMappedTypeCode();
		// Handle postgres specific jdbcTypeName when the mappedTypeCode is ambiguous, 
		// for example (-1) matches TEXT, JSON, and JSONB all on the same type code :( 
		switch (mappedTypeCode) {
			case -101: writeTimestampTzColumn(strValue, column); break; // TIMESTAMP WITH TIME ZONE type code
			case Types.BIGINT: writeBigintColumn(strValue, column); break;
			// LONGVARCHAR covers text, json and jsonb alike. Only an exact lower-case jdbc type
			// name selects json or jsonb. Anything else is written as text.
			case Types.LONGVARCHAR:
				if(jdbcTypeName.equals("jsonb")) { writeJsonbColumn(strValue, (byte)1/*JSONB binary format version*/, column); break;}
				if(jdbcTypeName.equals("json")) { writeJsonColumn(strValue, column); break;}
				writeTextColumn(strValue, column); break;
			case Types.CHAR: writeCharColumn(strValue, column); break;
			case Types.NUMERIC: writeNumericColumn(strValue, column); break;
			case Types.INTEGER: writeInt4Column(strValue, column); break;
			case Types.SMALLINT: writeSmallintColumn(strValue, column); break;
			case Types.REAL: writeFloatColumn(strValue, column); break;
			case Types.VARCHAR: 
				if( column.getJdbcTypeCode() == Types.BIT ) {
					// BIT columns arrive mapped to VARCHAR with a BIT jdbc type code
					writeBitColumn(strValue, column); break;
				} else {
					writeVarcharColumn(strValue, column);
				} break;
			case Types.BOOLEAN: writeBooleanColumn(strValue, column); break;
			case Types.DATE: writeDateColumn(strValue, column); break;
			case Types.TIME: writeTimeColumn(strValue, column); break;
			case Types.TIMESTAMP: writeTimestampColumn(strValue, column); break;
			default: {
				// The raw value is included in the error message.
				String err = String.format("%s! Column=%s, MappedTypeCode=%d, MappedType=%s, JdbcTypeName=%s, Value=%s", //
						UNSUPPORTED_COLUMN_TYPE_MESSAGE, // 
						column.getName(), 			// 
						column.getMappedTypeCode(), // 
						column.getMappedType(),  	// 
						jdbcTypeName, 			// 
						strValue);	
				throw new BulkValueException(err);
			}
		}
	}

	private long writeCsvRow(Column[] columns, String[] parsedData) throws SQLException {
        // The CSV path does not compare the number of values with the number of columns.
        long currRowNumber = writeRowHeader(columns.length);
        
        // Newline ends the record, and the single quote matches the quote '''' clause of the COPY
        // statement.
        String formattedRowData = CsvUtils.escapeCsvData(parsedData, /*recordDelimiter*/'\n', /*quoteChar*/'\'', 1);
        // PostgreSQL text values cannot contain NUL characters, so they are dropped after
        // escaping.
        formattedRowData = removeNulCharacters(formattedRowData);
        byte[] textDataToLoad = PostgresBulkValues.toUtf8Bytes(formattedRowData);
     
        // The primary constructor always leaves dataStream null in CSV mode, so rows go directly
        // to the driver.
        if(dataStream == null) {
        	// We write the byte[]-array directly into the PG driver's copy stream  
        	copyIn.writeToCopy(textDataToLoad, 0, textDataToLoad.length);
        } else {
        	// We have buffered writing, so pass into the byte stream: 
        	dataStream.writeByteArray(textDataToLoad);
        }
        
        if(log.isTraceEnabled()) {
            
            log.trace("Done writing row of csv data. RowNumber={}, ColumnCount={}", 
            		currRowNumber, columns.length);
        }

        return currRowNumber;
	}
	
	/**
     * Removes NUL characters from the formatted data.
     * @param formattedData
     * @return the data without NUL characters
     */
    protected String removeNulCharacters(String formattedData) {
    	StringBuilder buff = new StringBuilder(formattedData.length());
    	char[] charArr = formattedData.toCharArray();
    	for (char c : charArr) {
			// Keeps every character except U+0000.
			if(c > (char)0) buff.append(c); // Filter 0 Nul characters
		}
    	return buff.toString();
	}

	/**
     * Writes a full row to the PostgreSQL Stream and sends them each individually to the column.
     * 
     * @throws IOException 
     * @throws SQLException 
     */
    public long writeRow(Column[] colDatatypes, String[] parsedData) throws  SQLException, IOException
    {
    	// The mode chosen at construction decides the row format. Both paths increment rowCount
    	// through writeRowHeader.
    	if(binaryMode) {
			return writeBinaryRow(colDatatypes, parsedData);
    	} else {
			return writeCsvRow(colDatatypes, parsedData);
    	}
	}

}
