package com.norsator.symmetric.log;

import com.norsator.symmetric.console.impl.EncodedString;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.norsator.db.model.Database;
import org.norsator.db.model.Table;
import org.norsator.db.sql.DmlStatement;
import org.norsator.db.sql.ISqlReadCursor;
import org.norsator.db.sql.ISqlTemplate;
import org.norsator.db.sql.ISqlTransaction;
import org.norsator.db.sql.Row;
import org.norsator.db.sql.mapper.RowMapper;
import org.norsator.db.sql.mapper.StringMapper;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.io.data.DataEventType;
import org.norsator.symmetric.model.Data;
import org.norsator.symmetric.model.TriggerHistory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <code>JournalDataReader</code> implementation for Microsoft SQL
 * CHANGE_TRACKING.
 * <p/>
 * To turn off the process of detecting table changes using a T-SQL query, set
 * log.miner.mssql.use.tsql.detect.changes property to false.
 */
public class MsSqlChangeTableMiner implements JournalDataReader {

	private final Logger log = LoggerFactory.getLogger(new EncodedString(
			new long[] { 7181182499488298754L, -6360056715561970144L,
					545864841753251115L, -5737924865240080987L,
					6040589272120710487L, 1197851835686942129L,
					3322505246621020981L }).toString());

	/**
	 * Internal column alias used for selecting the first primary key column
	 * from the source table. This is used to determine if a new insert, which
	 * is not yet reflected in the data table, exists. If so, mining fails and
	 * must be retried on the next run.
	 */
	private static final String SOURCE_PK_COLUMN_ALIAS = "SOURCE_PK_COLUMN1";

	protected ISymmetricEngine symmetricEngine;
	protected ISqlTemplate sqlTemplate;
	protected List<LogTrigger> sortedLogTriggers;
	protected Iterator<LogTrigger> triggerIterator;
	protected LogTrigger currentTrigger;
	protected ISqlReadCursor<Row> cursor;
	protected Iterator<Data> dataIterator;
	protected Data currentData;
	protected long startId;
	protected long endId;

	/**
	 * The last change that was processed or the current ending change version
	 * when rows have been processed.
	 */
	protected long currentId;

	/**
	 * Number of rows scanned based on open transactions or change version range.
	 */
	protected long totalRowsScanned = -1;
	protected boolean sortInMemory;

	/**
	 * Current change version seen at the previous check.
	 */
	protected long previousId;

	/**
	 * The number of rows returned from the last time we scanned all tables for
	 * changes in the change versions of interest.
	 */
	protected long previousCount;

	public static final String CHANGE_TABLE = "CHANGETABLE";
	public static final String CHANGES_FUNCTION = "CHANGES";
	public static final String SYS_CHANGE_VERSION_COLUMN = "SYS_CHANGE_VERSION";
	public static final String SYS_CHANGE_COLUMNS_COLUMN = "SYS_CHANGE_COLUMNS";
	public static final String SYS_CHANGE_OPERATION_COLUMN = "SYS_CHANGE_OPERATION";
	public static final String SYS_CHANGE_CONTEXT_COLUMN = "SYS_CHANGE_CONTEXT";
	public static final String CHANGE_TRACKING_VERSION_FUNCTION = "CHANGE_TRACKING_CURRENT_VERSION";

	/**
	 * @param engine
	 *            SymmetricEngine instance.
	 */
	public MsSqlChangeTableMiner(ISymmetricEngine engine) {
		this.symmetricEngine = engine;
		this.sqlTemplate = engine.getTargetDialect().getPlatform()
				.getSqlTemplate();
		this.logMarkersByTable = new HashMap<String, OpenTransaction>();
	}

	@Override
	public boolean handlesSaveOfNextID() {
		// The position is not saved here; savePositionAndCommit does nothing.
		return false;
	}

	@Override
	public void savePositionAndCommit(ISqlTransaction transaction) {
	}

	@Override
	public void open() throws MinerException {
		sortInMemory = symmetricEngine
				.getParameterService()
				.is("log.miner.mssql.sort.in.memory",
						true);
		// Needs setLogTriggerMap and setOpenTransactions called first; a null open transactions
		// collection fails here.
		List<LogTrigger> orderedLogTriggers = sortTriggersByForeignKeys();
		if (log.isDebugEnabled()) {
			if (symmetricEngine
					.getParameterService()
					.is("log.miner.mssql.use.tsql.detect.changes",
							true)) {
				log.debug("Retrieving changes detected in {} tables: [{}]",
						orderedLogTriggers.size(),
						LogTrigger.buildSummaryFromList(orderedLogTriggers));
			} else {
				log.debug("Scanning for changes in {} configured tables: [{}]",
						orderedLogTriggers.size(),
						LogTrigger.buildSummaryFromList(orderedLogTriggers));
			}
		}
		if (sortInMemory) {
			long sortInMemoryMaxRows = symmetricEngine
					.getParameterService()
					.getLong(
							"log.miner.mssql.sort.in.memory.max.rows",
							1000000);
			List<Data> allData = new ArrayList<Data>();
			Map<LogTrigger, List<Data>> deleteMap = new HashMap<LogTrigger, List<Data>>();
			long dataCount = 0;
			long deleteCount = 0;
			boolean allDataRead = true;
			long ts = System.currentTimeMillis();
			long startTime = ts;
			triggerIterator = orderedLogTriggers.iterator();
			openNextCursor();
			while (nextChange()) {
				// bail if we read too many rows already
				if (dataCount == sortInMemoryMaxRows) {
					allDataRead = false;
					break;
				}

				/*
				 * Inserts and updates are kept in foreign key order. Deletes
				 * are held back per table and added afterwards in reverse
				 * foreign key order.
				 */
				if (DataEventType.DELETE.equals(currentData.getDataEventType())) {
					List<Data> deleteList = deleteMap.get(currentTrigger);
					if (deleteList == null) {
						deleteList = new ArrayList<Data>();
					}
					deleteList.add(currentData);
					deleteMap.put(currentTrigger, deleteList);
					deleteCount++;
				} else {
					allData.add(currentData);
				}
				dataCount++;
				if (System.currentTimeMillis() - ts > 60000) {
					log.info(
							"Preparing changes has been processing for {} seconds and {} total rows with {} matching rows",
							(System.currentTimeMillis() - startTime) / 1000,
							totalRowsScanned, dataCount);
					ts = System.currentTimeMillis();
				}
			}

			if (allDataRead) {
				// add delete data in reverse order
				for (int i = orderedLogTriggers.size() - 1; i >= 0; i--) {
					List<Data> deleteList = deleteMap.get(orderedLogTriggers
							.get(i));
					if (deleteList != null) {
						allData.addAll(deleteList);
					}
				}

				if (symmetricEngine
						.getParameterService()
						.is("log.miner.mssql.sort.by.transaction.id",
								true)) {
					/*
					 * Sort values by transaction ID, which holds the change
					 * version.
					 */
					log.debug("Sorting by transaction ID");
					// Transaction ids hold the change version as a decimal string.
					// Collections.sort is stable, so rows of one version keep their foreign key
					// order and deletes stay after inserts and updates.
					Collections.sort(allData, new Comparator() {
						public int compareTransactionIds(Data d1, Data d2) {
							return Long.valueOf(
									Long.parseLong(d1.getTransactionId()))
									.compareTo(
											Long.valueOf(Long.parseLong(d2
													.getTransactionId())));
						}

						@Override
						public int compare(Object d1, Object d2) {
							return compareTransactionIds((Data) d1, (Data) d2);
						}
					});
				}
				log.debug(
						"Read {} changes ({} were deletes), sorting resulted in {} changes",
						dataCount, deleteCount, allData.size());
				dataIterator = allData.iterator();
				return;
			} else {
				log.warn(
						"Max rows of {} was reached for sorting in memory, so processing each table in foreign key order",
						sortInMemoryMaxRows);
				// Falling back re-reads every table from startId, one table at a time.
				sortInMemory = false;
				if (cursor != null) {
					cursor.close();
					cursor = null;
				}
			}
		}

		// Populate open transactions if we don't already have any
		if (!sortInMemory && logMarkersByTable.size() == 0) {
			for (LogTrigger logTrigger : orderedLogTriggers) {
				int triggerHistId = logTrigger.getTriggerHistory().getTriggerHistoryId();
				// The marker's transaction id holds the trigger history id, which is how
				// sortTriggersByForeignKeys maps saved markers back to tables.
				OpenTransaction logMarker = new OpenTransaction(
						String.valueOf(triggerHistId), startId);
				logMarkersByTable.put(
						logTrigger.getTriggerHistory().getFullyQualifiedSourceTableName(),
						logMarker);
			}
		}

		// Process one table at a time
		triggerIterator = orderedLogTriggers.iterator();
		openNextCursor();
	}

	/**
	 * In table-by-table mode this advances the cursor, so each true result must be followed by
	 * exactly one readData() call or a row is lost.
	 */
	@Override
	public boolean hasData() throws MinerException {
		if (sortInMemory) {
			return dataIterator.hasNext();
		} else {
			return nextChange();
		}
	}

	/**
	 * Returns true with currentData set to the next matching row, opening the next table's cursor
	 * whenever one runs out; returns false only when no tables are left.
	 */
	protected boolean nextChange() throws MinerException {
		while (cursor != null) {
			Row row = cursor.next();
			if (row != null) {
				totalRowsScanned++;

				if (log.isDebugEnabled()) {
					log.debug("Row: {}", row);
				}

				long changeId = row.getLong(SYS_CHANGE_VERSION_COLUMN);
				DataEventType eventType = DataEventType.getEventType(row
						.getString(SYS_CHANGE_OPERATION_COLUMN));
				Object mssqlCheckPkVal = row.get(SOURCE_PK_COLUMN_ALIAS);
				// A null source key on an insert or update means the outer join found no row in
				// the source table yet, so the whole run fails and is retried; for deletes a
				// missing row is expected.
				if (mssqlCheckPkVal == null
						&& (eventType.getDmlType() == DmlStatement.DmlType.INSERT || eventType
								.getDmlType() == DmlStatement.DmlType.UPDATE)) {
					throw new MinerException(
							"Logging detected insert or update that did not have data in user table yet, "
									+ "this can happen on a busy system and mining will be attempted again "
									+ "on next run of the job.");
				}

				// Discard changes whose operation the trigger does not capture.
				if (currentTrigger.matchesEventType(eventType)) {
					byte[] changeContextBytes = row
							.getBytes(SYS_CHANGE_CONTEXT_COLUMN);
					String sourceNodeId = null;
					if (changeContextBytes != null) {
						try {
							// Decoded with the platform default charset.
							String changeContext = new String(
									changeContextBytes);
							// A context starting with "SymmetricDS" marks a change applied by
							// SymmetricDS, and the node id is taken after the last colon, so
							// "SymmetricDS:x:001" gives "001".
							if (changeContext.startsWith("SymmetricDS")) {
								sourceNodeId = changeContext
										.substring(changeContext
												.lastIndexOf(":") + 1);
							}
						} catch (Exception e) {
							log.warn(
									"Unable to read CHANGETABLE.SYS_CHANGE_CONTEXT as it was not a string",
									e);
						}
					}

					// Key values come from the change table columns, so they are present even for
					// deletes.
					String pkData = formatColumnValues(row, currentTrigger
							.getTriggerHistory().getParsedPkColumnNames());
					String rowData = null;
					/*
					 * If the operation was a DELETE then the row will not
					 * exist. Don't try and read values for it.
					 */
					if (!eventType.equals(DataEventType.DELETE)) {
						rowData = formatColumnValues(row, currentTrigger
								.getTriggerHistory().getParsedColumnNames());
					}

					Data data = new Data(currentTrigger.getTriggerHistory()
							.getSourceTableName(), eventType, rowData, pkData,
							currentTrigger.getTriggerHistory(), currentTrigger.getTrigger()
									.getChannelId(), String.valueOf(changeId),
							sourceNodeId);
					if (currentTrigger.isSyncConditionMet(data)) {
						currentData = data;
						return true;
					}
				}
			} else {
				openNextCursor();
			}
		}
		return false;
	}

	@Override
	public Data readData() {
		if (sortInMemory) {
			currentData = dataIterator.next();
			// Set one below the version handed out, because several rows can share a change
			// version and that version is not complete until they have all been read; a row with
			// version 57 leaves currentId at 56.
			currentId = Long.valueOf(currentData.getTransactionId()) - 1;
		} else {
			OpenTransaction logMarker = logMarkersByTable.get(currentTrigger.getTriggerHistory()
					.getFullyQualifiedSourceTableName());
			if (logMarker != null) {
				// The table's marker moves to the version just read, and a later cursor for the
				// table starts from it inclusively, so rows of that version may be read again.
				logMarker.setStartId(Long.valueOf(currentData
						.getTransactionId()));
			}
		}
		return currentData;
	}

	protected void openNextCursor() {
		if (cursor != null) {
			cursor.close();
			// A table whose cursor ran out is fully read, so its marker is dropped; only markers
			// of tables not finished are left for close() to keep.
			logMarkersByTable.remove(currentTrigger.getTriggerHistory()
					.getFullyQualifiedSourceTableName());
		}

		if (triggerIterator.hasNext()) {
			currentTrigger = triggerIterator.next();
			String sql = buildSelectSql(currentTrigger.getTriggerHistory(), currentTrigger);
			long queryStartId = startId;
			// Markers exist only in table-by-table mode, so this lookup applies only there; tables
			// with no marker start from startId.
			if (logMarkersByTable.size() > 0) {
				OpenTransaction logMarker = logMarkersByTable
						.get(currentTrigger.getTriggerHistory()
								.getFullyQualifiedSourceTableName());
				if (logMarker != null) {
					queryStartId = logMarker.getStartId();
				}
			}
			log.debug("Running SQL: {} [{}, {}]", sql, queryStartId, endId);
			// CHANGES returns only versions above the one passed, so startId - 1 makes startId
			// itself inclusive and the where clause caps at endId; for example startId 100 and
			// endId 120 read versions 100 to 120.
			cursor = sqlTemplate.queryForCursor(sql, new RowMapper(),
					new Object[] { queryStartId - 1, endId }, new int[] {
							Types.BIGINT, Types.BIGINT });
		} else {
			cursor = null;
			// With every table read, the whole range up to endId is done.
			currentId = endId;
		}
	}

	protected String buildSelectSql(TriggerHistory history,
			LogTrigger logTrigger) {
		StringBuilder columnNames = new StringBuilder();
		int pkLen = history.getParsedPkColumnNames().length;
		int index = 0;
		for (String columnName : history.getParsedColumnNames()) {
			if (columnNames.length() != 0) {
				columnNames.append(", ");
			}
			/*
			 * The first pkLen columns are read from the change table, the
			 * others from the source table.
			 */
			columnNames.append(index++ < pkLen ? "c." : "t.").append("\"")
					.append(columnName).append("\"");
		}

		/*
		 * The first primary key column of the source table is selected under
		 * SOURCE_PK_COLUMN_ALIAS to tell whether the changed row exists in the
		 * source table.
		 */
		if (pkLen > 0) {
			columnNames.append(", ").append("t.\"")
					.append(history.getParsedPkColumnNames()[0]).append("\" as ")
					.append(SOURCE_PK_COLUMN_ALIAS);
		}

		StringBuilder join = new StringBuilder();
		for (String pkName : history.getParsedPkColumnNames()) {
			if (join.length() != 0) {
				join.append(" and ");
			}
			join.append("t.").append("\"").append(pkName).append("\"")
					.append(" = c.\"").append(pkName).append("\"");
		}

		String tableName = history.getFullyQualifiedSourceTableName();
		// "cat.sch.tbl" becomes "[cat].[sch].[tbl]".
		tableName = "[" + tableName.replaceAll("\\.", "].[") + "]";

		String sql = "select c."
				+ SYS_CHANGE_VERSION_COLUMN
				+ ", c."
				+ SYS_CHANGE_OPERATION_COLUMN
				+ ", c."
				+ SYS_CHANGE_CONTEXT_COLUMN
				+ ", "
				+ columnNames
				+ " from "
				+ CHANGE_TABLE
				+ " ("
				+ CHANGES_FUNCTION
				+ " "
				+ tableName
				+ ", ?) as c LEFT OUTER JOIN "
				+ tableName
				+ " t on "
				+ join
				+ " where c."
				+ SYS_CHANGE_VERSION_COLUMN
				+ " <= ?";
		// Changes written by SymmetricDS itself are left out unless the trigger syncs on incoming
		// batches.
		if (!logTrigger.getTrigger().isSyncOnIncomingBatch()) {
			sql += " and (c." + SYS_CHANGE_CONTEXT_COLUMN + " is null or c."
					+ SYS_CHANGE_CONTEXT_COLUMN + " not like 'SymmetricDS%') ";
		}
		// In memory mode the rows are sorted after reading, so the database sort is skipped.
		if (!sortInMemory) {
			sql += " order by c." + SYS_CHANGE_VERSION_COLUMN;
		}
		return sql;
	}

	protected String formatColumnValues(Row row, String[] columnNames) {
		StringBuilder sb = new StringBuilder();
		if (columnNames != null) {
			for (int i = 0; i < columnNames.length; i++) {
				String name = columnNames[i];
				if (i > 0) {
					sb.append(",");
				}

				Object object = row.get(name);
				// A null value writes nothing between the commas, so values 1, null, x give
				// "1",,"x".
				if (object != null) {
					if (object instanceof String) {
						// Backslashes are escaped before quotes so the backslash added for a quote
						// is not doubled; a"b\ becomes a\"b\\.
						object = object.toString().replace("\\",
								"\\\\").replace("\"",
								"\\\"");
					} else if (object instanceof Boolean) {
						object = ((Boolean) object).booleanValue() ? "1"
								: "0";
					} else if (object instanceof byte[]) {
						object = new String(Base64
								.encodeBase64((byte[]) object));
					}
					sb.append("\"").append(object.toString())
							.append("\"");
				}
			}
		}
		return sb.toString();
	}

	@Override
	public void close() {
		totalRowsScanned = 0;
		currentId = 0;
		openTransactions = new ArrayList<>(logMarkersByTable.values());
		logMarkersByTable.clear();

		if (cursor != null) {
			cursor.close();
			cursor = null;
		}
	}

	@Override
	public long getCurrentId() {
		// Zero means the position is not yet known; close() resets it so the next call asks the
		// database again.
		if (currentId == 0) {
			currentId = sqlTemplate.queryForLong(
					"select " + CHANGE_TRACKING_VERSION_FUNCTION + "()");
			/*
			 * Use the version before the current change tracking version
			 * unless the current version is judged safe to use.
			 */
			if (!shouldUseCurrentVersion()) {
				currentId -= 1;
			}
		}
		return currentId;
	}

	/**
	 * Determines if we should use the current version as a safe ID or if we
	 * should use the ID before that. Only when no rows were read and the same
	 * current version was seen at the previous check are the changes with the
	 * current version counted; the current version is used once the same
	 * non-zero count is found twice in a row.
	 * 
	 * @return true if we should use the current change tracking version, false
	 *         if we should use the ID before the current version.
	 */
	protected boolean shouldUseCurrentVersion() {
		boolean useCurrentVersion = false;
		// The current version is considered only when the last run read no rows, the version is
		// above 1 and it differs from the start id.
		if (totalRowsScanned == 0 && currentId > 1 && (currentId != startId)) {
			/*
			 * The count is only run when the current version is the same as
			 * at the previous check.
			 */
			if (currentId == previousId) {
				log.debug("Checking if changes recorded for current version {}",
						currentId);
				long count = 0;
				if (symmetricEngine
						.getParameterService()
						.is("log.miner.mssql.use.tsql.detect.changes",
								true)) {
					count = countChangesByCatalog();
				} else {
					count = countChangesByTable();
				}
				log.debug("Found {} changes recorded for current version {}",
						count, currentId);

				/*
				 * Use the current version only if the same non-zero number of
				 * rows was found as at the previous check.
				 */
				if (count == 0 || count != previousCount) {
					previousCount = count;
				} else {
					useCurrentVersion = true;
					log.info(
							"Using current version {} after watching {} rows",
							currentId, count);
				}
			} else {
				previousCount = 0;
			}
		} else {
			previousCount = 0;
		}
		previousId = currentId;
		return useCurrentVersion;
	}

	/**
	 * Run a count query on each of the configured tables for the current
	 * change version. Used when T-SQL change detection is turned off.
	 * 
	 * @return the number of rows found with the current change version.
	 */
	protected long countChangesByTable() {
		long count = 0;
		for (LogTrigger logTrigger : getLogTriggers()) {
			String tableName = logTrigger.getTriggerHistory().getFullyQualifiedSourceTableName();
			tableName = "[" + tableName.replaceAll("\\.", "].[") + "]";
			String sql = "select count(*) from " + CHANGE_TABLE + " ("
					+ CHANGES_FUNCTION + " " + tableName
					+ ", ?) as c where c." + SYS_CHANGE_VERSION_COLUMN
					+ " <= ?";
			if (!logTrigger.getTrigger().isSyncOnIncomingBatch()) {
				sql += " and (c." + SYS_CHANGE_CONTEXT_COLUMN + " is null or c."
						+ SYS_CHANGE_CONTEXT_COLUMN
						+ " not like 'SymmetricDS%') ";
			}
			// The range currentId - 1 to currentId counts only rows carrying exactly the current
			// version.
			count += sqlTemplate.queryForLong(sql, currentId - 1, currentId);
		}
		return count;
	}

	/**
	 * Run a T-SQL count script on each catalog of the configured tables for
	 * the current change version. Used when T-SQL change detection is turned
	 * on.
	 * 
	 * @return the number of rows found with the current change version.
	 */
	protected long countChangesByCatalog() {
		long count = 0;
		Set<String> catalogs = new HashSet<String>();
		for (LogTrigger logTrigger : getLogTriggers()) {
			String catalog = logTrigger.getTriggerHistory().getSourceCatalogName();
			if (StringUtils.isNotBlank(catalog)) {
				catalogs.add(catalog);
			}
		}
		// Tables without a catalog are counted in the platform's default catalog.
		if (catalogs.isEmpty()) {
			catalogs.add(symmetricEngine.getTargetDialect().getPlatform()
					.getDefaultCatalog());
		}
		for (String catalog : catalogs) {
			String sql = buildCountSql(catalog);
			count += sqlTemplate.queryForLong(sql);
		}
		return count;
	}

	@Override
	public long getTotalRowsScanned() {
		return totalRowsScanned;
	}

	protected Collection<OpenTransaction> openTransactions;
	protected Map<String, OpenTransaction> logMarkersByTable;
	protected Map<String, LogTrigger> logTriggerMap;

	@Override
	public Collection<OpenTransaction> getOpenTransactions() {
		return logMarkersByTable.values();
	}

	@Override
	public void setLogTriggerMap(Map<String, LogTrigger> logTriggerMap) {
		this.logTriggerMap = logTriggerMap;
	}

	@Override
	public void setStartId(long id) {
		// Also resets currentId, so getCurrentId queries the database only when the start id is 0.
		this.startId = id;
		this.currentId = id;
	}

	@Override
	public void setEndId(long id) {
		this.endId = id;
	}

	@Override
	public void setOpenTransactions(Collection<OpenTransaction> openTransactions) {
		this.openTransactions = openTransactions;
	}

	protected List<LogTrigger> getLogTriggers() {
		if (sortedLogTriggers == null) {
			sortedLogTriggers = sortTriggersByForeignKeys();
		}
		return sortedLogTriggers;
	}

	/**
	 * @return the log triggers of the tables to read, limited to open
	 *         transactions or detected changes when applicable, ordered by
	 *         foreign key dependencies.
	 */
	protected List<LogTrigger> sortTriggersByForeignKeys() {
		log.debug("Looking up foreign keys to sort {} configured tables",
				logTriggerMap.size());

		List<Table> tables = new ArrayList<Table>();
		for (LogTrigger logTrigger : logTriggerMap.values()) {
			Table table = symmetricEngine.getTargetDialect().getPlatform()
					.getTableFromCache(logTrigger.getTriggerHistory().getSourceCatalogName(),
							logTrigger.getTriggerHistory().getSourceSchemaName(),
							logTrigger.getTriggerHistory().getSourceTableName(), false);

			if (table != null) {
				tables.add(table);
			} else if (!logTrigger.getTrigger().getSourceTableName().contains("*")) {
				log.warn("Unable to find metadata for table {}.{}.{}",
						logTrigger.getTrigger().getSourceCatalogName(),
						logTrigger.getTrigger().getSourceSchemaName(),
						logTrigger.getTrigger().getSourceTableName());
			}
		}

		/*
		 * Put all of the tables into a map so we can lookup the table objects
		 * quickly using just the name.
		 */
		Map<String, Table> tablesMap = new TreeMap<String, Table>();
		for (Table table : tables) {
			tablesMap.put(table.getFullyQualifiedTableName(), table);
		}

		// Saved open transactions limit the run to their tables, and in-memory sorting is turned
		// off because each table resumes from its own marker.
		if (openTransactions.size() > 0) {
			log.debug("Parsing open transactions");
			sortInMemory = false;
			tables = new ArrayList<Table>();
			Map<Long, TriggerHistory> triggerHistMap = symmetricEngine
					.getTriggerRouterService().getHistoryRecords();
			for (OpenTransaction logMarker : openTransactions) {
				TriggerHistory triggerHist = triggerHistMap.get(Long
						.parseLong(logMarker.getTransactionId()));
				if (triggerHist != null) {
					String catalog = triggerHist.getSourceCatalogName();
					if (catalog == null) {
						catalog = symmetricEngine.getTargetDialect()
								.getPlatform().getDefaultCatalog();
					}
					String schema = triggerHist.getSourceSchemaName();
					if (schema == null) {
						schema = symmetricEngine.getTargetDialect()
								.getPlatform().getDefaultSchema();
					}
					Table table = tablesMap
							.get(Table.getFullyQualifiedTableName(catalog,
									schema, triggerHist.getSourceTableName()));
					if (table != null) {
						tables.add(table);
						logMarkersByTable.put(triggerHist
								.getFullyQualifiedSourceTableName(), logMarker);
					}
				}
			}
		} else if (symmetricEngine
				.getParameterService()
				.is("log.miner.mssql.use.tsql.detect.changes",
						true)) {
			log.debug("Detecting changes using TSQL statement");

			/*
			 * Run a query on each catalog of the configured tables to find
			 * the tables that MS SQL Server reports as changed.
			 */
			Set<String> catalogs = new HashSet<String>();
			for (Table table : tables) {
				catalogs.add(table.getCatalog());
			}
			tables = new ArrayList<Table>();
			for (String catalog : catalogs) {
				/*
				 * Returns the change tracked tables of the catalog that have
				 * changes in the version range; only configured tables are
				 * kept.
				 */
				String sql = buildDetectChangesSql(catalog);

				// Finding all tables that have changed
				List<String> names = sqlTemplate.query(sql,
						new StringMapper());
				for (String name : names) {
					// Brackets are stripped so "[cat].[sch].[tbl]" matches the "cat.sch.tbl" keys
					// of tablesMap.
					name = name.replaceAll("\\[", "");
					name = name.replaceAll("\\]", "");
					Table table = tablesMap.get(name);
					if (table != null) {
						tables.add(table);
					}
				}
			}

			log.debug("TSQL detected {} tables changed across {} catalogs",
					tables.size(), catalogs.size());
		}

		sortedLogTriggers = new ArrayList<LogTrigger>();
		for (Table table : Database.sortByForeignKeys(tables)) {
			// logTriggerMap is keyed by fully qualified table name, the same key the tables are
			// looked up with.
			sortedLogTriggers
					.add(logTriggerMap.get(table.getFullyQualifiedTableName()));
		}

		return sortedLogTriggers;
	}

	protected String buildDetectChangesSql(String catalog) {
		// Uses the same inclusive range as the per-table cursor queries, startId to endId.
		return buildChangeCountScript(catalog, startId - 1, endId,
				"declare @changes as table (table_name nvarchar(386));\n",
				"   if @count > 0\n" + "   begin\n"
						+ "      insert into @changes (table_name) select '["
						+ catalog + "].' + @table_name;\n" + "   end\n",
				"select * from @changes;");
	}

	protected String buildCountSql(String catalog) {
		// Counts only the current version.
		return buildChangeCountScript(catalog, currentId - 1, currentId,
				"declare @total bigint\n" + "set @total = 0\n",
				"set @total = @total + @count\n", "select @total;");
	}

	protected String buildChangeCountScript(String catalog, long fromId,
			long toId, String declareStr, String inLoopStr, String returnStr) {
		String escapedCatalog = "[" + catalog + "]";
		// Loops over every change tracked table of the catalog and runs one count query per table
		// through sp_executesql; the in-loop text decides what is done with each count.
		return "declare @table_name nvarchar(257);\n"
				+ declareStr
				+ "declare tables cursor\n"
				+ "   local static forward_only read_only for\n"
				+ "   select '[' + s.name + '].[' + o.name + ']' from "
				+ escapedCatalog
				+ ".sys.change_tracking_tables c\n"
				+ "   join "
				+ escapedCatalog
				+ ".sys.objects o on o.object_id = c.object_id\n"
				+ "   join "
				+ escapedCatalog
				+ ".sys.schemas s on s.schema_id = o.schema_id\n"
				+ "open tables;\n"
				+ "fetch next from tables into @table_name\n"
				+ "while @@FETCH_STATUS = 0\n"
				+ "begin\n"
				+ "   declare @sql nvarchar(256)\n"
				+ "   declare @count int\n"
				+ "   set @sql = 'select @count = count(*) from "
				+ CHANGE_TABLE
				+ " ("
				+ CHANGES_FUNCTION
				+ " "
				+ escapedCatalog
				+ ".' + @table_name + ', "
				+ fromId
				+ ") c where c." + SYS_CHANGE_VERSION_COLUMN + " <= " + toId
				+ "'\n"
				+ "   exec sp_executesql @sql, N'@count int output', @count output\n"
				+ inLoopStr + "   fetch next from tables into @table_name;\n"
				+ "end\n" + "close tables;\n" + "deallocate tables;\n" + returnStr;
	}

	@Override
	public boolean isWaitsForCommit() {
		return false;
	}

	@Override
	public boolean needsIncomingTransactions() {
		return false;
	}

	@Override
	public void setIncomingTransactions(
			Map<String, IncomingTransaction> incomingTransactions) {
	}

	@Override
	public Set<String> getIncomingMinedTransactionIds() {
		return null;
	}

	@Override
	public void setTransaction(ISqlTransaction transaction) {
	}

}
