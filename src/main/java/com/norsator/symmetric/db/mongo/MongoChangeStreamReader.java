/*
 * Reads changes from a Mongo change stream over the platform's default database and turns each
 * change into a Data row for the log miner. open() builds a cursor that resumes after the token
 * saved under "log.miner.next.id", and starts a MongoChangeStreamThread that holds both that
 * cursor and changeEventQueue. readData() takes events from changeEventQueue and keeps each one's
 * resume token, and savePositionAndCommit() stores that token for the next open(). When conversion
 * reports nested columns, one extra Data per nested table is queued in dataQueue, and readData()
 * returns those before it takes the next event. The build methods share currentChangeEvent and
 * currentEventType, so nested rows are built while their parent event is still current.
 */
package com.norsator.symmetric.db.mongo;

import com.norsator.symmetric.log.IncomingTransaction;
import com.norsator.symmetric.log.JournalDataReader;
import com.norsator.symmetric.log.LogTrigger;
import com.norsator.symmetric.log.MinerException;
import com.norsator.symmetric.log.OpenTransaction;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.model.changestream.ChangeStreamDocument;
import com.mongodb.client.model.changestream.FullDocument;

import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;

import org.apache.commons.lang3.StringUtils;
import org.bson.BsonDocument;
import org.bson.BsonString;
import org.bson.Document;
import org.norsator.db.sql.ISqlTransaction;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.io.data.CsvUtils;
import org.norsator.symmetric.io.data.DataEventType;
import org.norsator.symmetric.model.Data;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerHistory;
import org.norsator.symmetric.model.TriggerReBuildReason;
import org.norsator.symmetric.model.TriggerRouter;
import org.norsator.symmetric.service.IParameterService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of {@link JournalDataReader} that reads
 * from a Mongo change stream and returns the changes as
 * a stream of triggered data.
 *
 */
public class MongoChangeStreamReader implements JournalDataReader {

    private final Logger logger = LoggerFactory.getLogger(MongoChangeStreamReader.class.getName());
	protected ISymmetricEngine engine;
	protected MongoClient mongoClient;
	protected MongoPlatform platform;
	
	/**
	 * Watches the whole database rather than one collection, and is created at most once, by the
	 * first open().
	 */
	protected MongoCursor<ChangeStreamDocument<Document>> changeStreamCursor;
	/**
	 * Keyed by "database.collection", the same form built from each event's namespace in
	 * buildChangeData and buildNestedData.
	 */
	protected Map<String, LogTrigger> logTriggerMap;
	/**
	 * Holds the token of the last event taken by readData(), or the one rebuilt from the saved
	 * position in open(); while it is null, savePositionAndCommit saves and commits nothing.
	 */
	protected BsonDocument resumeToken;
	/**
	 * buildNestedData reads this event's type, transaction number and key, so it must still be the
	 * event whose document produced the nested values.
	 */
	protected ChangeStreamDocument<Document> currentChangeEvent;
	protected DataEventType currentEventType;
	
	protected MongoChangeStreamThread changeStreamThread;
	protected Thread workerThread;
	protected BlockingQueue<ChangeStreamDocument<Document>> changeEventQueue;
	protected IParameterService parameterService;
	/**
	 * Holds rows for nested tables that were split out of the current event's document; these rows
	 * are drained before the next change event is read.
	 */
	protected BlockingQueue<Data> dataQueue;

	public MongoChangeStreamReader(ISymmetricEngine engine, IParameterService parameterService) {
		this.engine = engine;
		// This cast assumes the engine's target platform is a MongoPlatform; any other platform
		// fails here with a ClassCastException.
		this.platform = (MongoPlatform) engine.getTargetDialect().getTargetPlatform();
		this.mongoClient = platform.getMongoClient(true);
		// Both queues are unbounded LinkedBlockingDeques, so adding to them never blocks.
		this.changeEventQueue = new LinkedBlockingDeque<ChangeStreamDocument<Document>>();
		this.dataQueue = new LinkedBlockingDeque<Data>();
		this.parameterService = parameterService;
	}

	@Override
	public boolean handlesSaveOfNextID() {
	    // The resume token position is saved by this reader in savePositionAndCommit()
		return true;
	}

	@Override
	public void setLogTriggerMap(Map<String, LogTrigger> logTriggerMap) {
		this.logTriggerMap = logTriggerMap;
	}

	@Override
	public void setStartId(long id) {
		// Do nothing. This isn't used for Mongo change streams.
		// Other mechanisms are used.
	}

	@Override
	public void setEndId(long id) {
		// Do nothing. This isn't used for Mongo change streams.
		// Other mechanisms are used.
	}

	@Override
	public void setOpenTransactions(Collection<OpenTransaction> openTransactions) {
		// Do nothing. This isn't used for Mongo change streams.
		// Other mechanisms are used.
	}

	@Override
	public void open() throws MinerException {
		// Once the thread exists, later calls do nothing, which keeps one stream and thread
		// running across the no-op close() calls.
		if (changeStreamThread == null) {
			String resumeTokenData = engine.getContextService().getString("log.miner.next.id");
			// Both null and "0" mean no saved position, and in that case the stream starts from
			// the current point instead of resuming.
			if (resumeTokenData != null && !resumeTokenData.equals("0")) {
				resumeToken = new BsonDocument();
				resumeToken.put("_data", new BsonString(resumeTokenData));
			}
			if (resumeToken != null) {
				// With UPDATE_LOOKUP, update events carry the current full document, which
				// buildChangeData needs to produce row data.
				changeStreamCursor = mongoClient.getDatabase(platform.getDefaultCatalog()).watch().resumeAfter(resumeToken).fullDocument(FullDocument.UPDATE_LOOKUP).iterator();
			} else {
				changeStreamCursor = mongoClient.getDatabase(platform.getDefaultCatalog()).watch().fullDocument(FullDocument.UPDATE_LOOKUP).iterator();
			}
			changeStreamThread = new MongoChangeStreamThread(changeEventQueue);
			changeStreamThread.setCursor(changeStreamCursor);
			changeStreamThread.start();
		}
	}

	@Override
	public void close() {
		// Do nothing. The change stream stays open
		// for future reads
	}

	@Override
	public void savePositionAndCommit(ISqlTransaction transaction) {
		if (resumeToken != null) {
			BsonString resumeTokenData = resumeToken.getString("_data");
			if (logger.isDebugEnabled()) {
				logger.debug("Saving position at resume token {} ", resumeTokenData);
			}
			// Uses the key that open() reads, so the next open() resumes after the last event
			// handed out by readData().
			engine.getContextService().save(transaction,	"log.miner.next.id", resumeTokenData.getValue());
			transaction.commit();
		}
	}

	@Override
	/**
	 * Returns true if change events or nested data are queued.
	 */
	public boolean hasData() throws MinerException {
		return !changeEventQueue.isEmpty() || !dataQueue.isEmpty(); 
	}

	@Override
	/**
	 * Returns queued nested data first, otherwise builds the data of the
	 * next streamed change and keeps its resume token.
	 */
	public Data readData() {
		if (dataQueue.size() > 0) {
			return dataQueue.remove();
		}
		// remove() throws NoSuchElementException on an empty queue, so callers check hasData()
		// first.
		currentChangeEvent = changeEventQueue.remove();
		// The token is kept before the row is built. Nested rows taken later from dataQueue leave
		// it unchanged, so it still points at their parent event.
		resumeToken = currentChangeEvent.getResumeToken();
		return buildChangeData(currentChangeEvent.getNamespace().getCollectionName());
	}

	
	private Data buildChangeData(String tableName) {
		Data data = new Data();
		// Operations other than insert, update and delete become UNKNOWN. For those, the Data
		// returned keeps only its default values.
		currentEventType = toDataEventType(currentChangeEvent.getOperationType().getValue());
		if (!currentEventType.equals(DataEventType.UNKNOWN)) {
			data.setDataEventType(currentEventType);
			data.setTableName(tableName);
			// When an event has no transaction number, a new random long is used. The nested rows
			// built from that event each draw their own number again.
			data.setTransactionId((currentChangeEvent.getTxnNumber() == null) ? generateTransactionId() : currentChangeEvent.getTxnNumber().toString());
			// For example, collection "orders" in database "shop" looks up "shop.orders". With no
			// match, the row has a type, a table and a transaction id, but no trigger history or
			// values.
			LogTrigger logTrigger = logTriggerMap.get(currentChangeEvent.getNamespace().getDatabaseName() + "." + tableName);
			if (logTrigger != null) {
				data.setTriggerHistory(logTrigger.getTriggerHistory());
				data.setChannelId(logTrigger.getTrigger().getChannelId());
			    // A delete carries only its documentKey, so with Mongo ids the key is converted
			    // against the primary key columns (isDelete true). Other events that have no full
			    // document get no values at all.
			    if (currentChangeEvent.getFullDocument() == null && platform.isUseMongoIds() && currentEventType.equals(DataEventType.DELETE)) {
   			        data.setPkData(MongoDocumentConverter.jsonToCsvRow(currentChangeEvent.getDocumentKey().toJson(), logTrigger.getTriggerHistory(), platform.isUseMongoIds(), true));
			    } else if (currentChangeEvent.getFullDocument() != null) {
    				data.setRowData(MongoDocumentConverter.jsonToCsvRow(currentChangeEvent.getFullDocument().toJson(), logTrigger.getTriggerHistory(), platform.isUseMongoIds(), false));
    				// jsonToCsvRow sets the static flag and nestedColumnValues as a side effect,
    				// so they are read right after that call.
    				boolean containsNested = MongoDocumentConverter.hasNestedColumns();
        			if (containsNested) {
        				MongoDocumentConverter.nestedColumnValues.keySet().forEach(key -> {
        					dataQueue.add(buildNestedData(key));
        				});
        				// Clearing the shared static state stops the next document's conversion
        				// from seeing this event's nested tables.
        				MongoDocumentConverter.setContainsNested(false);
        				MongoDocumentConverter.resetNestedColumns();
        			}
			    }
			}
		}
		return data;
	}
	
	public Data buildNestedData(String tableName) {
		Data data = new Data();
		currentEventType = toDataEventType(currentChangeEvent.getOperationType().getValue());
		if (!currentEventType.equals(DataEventType.UNKNOWN)) {
			data.setDataEventType(currentEventType);
			data.setTableName(tableName);
			data.setTransactionId((currentChangeEvent.getTxnNumber() == null) ? generateTransactionId() : currentChangeEvent.getTxnNumber().toString());			
			// tableName comes from the keys of this map, and columnNames joins its keys in
			// insertion order, for example "a,b".
			LinkedHashMap<String,String> map = MongoDocumentConverter.nestedColumnValues.get(tableName);
			String columnNames = String.join(",", map.keySet());
			LogTrigger logTrigger = logTriggerMap.get(currentChangeEvent.getNamespace().getDatabaseName() + "." + tableName);
			TriggerHistory trigHist = null;
			// The existing history is reused only when its column names equal the joined string
			// exactly. Order counts, so "a,b" does not match "b,a".
			if (logTrigger != null && logTrigger.getTriggerHistory().getColumnNames().equals(columnNames)) {
				trigHist = logTrigger.getTriggerHistory();
				data.setChannelId(logTrigger.getTrigger().getChannelId());
			} else {
				// Otherwise look up the trigger for the table and insert a new
				// trigger history for these columns
				trigHist = findOrCreateTriggerHistory(tableName, columnNames, data);
			}
			data.setTriggerHistory(trigHist);
	  	    if (currentChangeEvent.getFullDocument() == null && platform.isUseMongoIds() && currentEventType.equals(DataEventType.DELETE)) {
		        // A nested delete is keyed by the parent document's key, converted against the
		        // trigger history chosen above.
		        data.setPkData(MongoDocumentConverter.jsonToCsvRow(currentChangeEvent.getDocumentKey().toJson(), trigHist, platform.isUseMongoIds(), true));
	  	    } else {
    			// Values come from the nested map in the same order as columnNames, so they line
    			// up with the trigger history's columns.
    			data.setRowData(CsvUtils.escapeCsvData( map.values().toArray(new String[0])));
	  	    }
		}
		return data;
		
	}
	
	/**
	 * Takes the first enabled trigger router whose source table matches the name in any case, and
	 * sets its channel on data as it goes. Returns null when there is no match, and then nothing
	 * is inserted.
	 */
	private TriggerHistory findOrCreateTriggerHistory(String tableName, String columnNames, Data data) {
		TriggerHistory triggerHistory = null;
		Trigger trigger = null;
		List<TriggerRouter> triggerRouters = engine.getTriggerRouterService().getAllTriggerRoutersForCurrentNode(engine.getNodeService().findIdentity().getNodeGroupId());
		for (TriggerRouter tr : triggerRouters) {
			if (tr.isEnabled() && tr.getTrigger().getSourceTableName().equalsIgnoreCase(tableName)) {
				trigger = tr.getTrigger();
				data.setChannelId(trigger.getChannelId());
				break;
			}
		}
		if (trigger != null) {
		    triggerHistory = new TriggerHistory();
		    triggerHistory.setSourceTableName(tableName);
		    triggerHistory.setColumnNames(columnNames);
		    // Every nested column is also recorded as a primary key column.
		    triggerHistory.setPkColumnNames(columnNames);
		    triggerHistory.setTriggerHistoryId(0);
		    triggerHistory.setTriggerId(trigger.getTriggerId());
		    triggerHistory.setLastTriggerBuildReason(TriggerReBuildReason.TRIGGER_HIST_MISSING);
		    triggerHistory.setCreateTime(new Date());
	  	    engine.getTriggerRouterService().insert(triggerHistory);
		    // The cache is cleared so that later lookups see the newly inserted history.
		    engine.getTriggerRouterService().clearCache();
		}
		return triggerHistory;
	}

	public String generateTransactionId() {
        // Uses a new Random each call, and the result may be negative.
        return String.valueOf(new Random().nextLong());
	}

	@Override
	public long getCurrentId() {
		// The position is tracked by the resume token instead
		return 1L;
	}

	@Override
	public long getTotalRowsScanned() {
		// Not tracked
		return 0;
	}

	@Override
	public Collection<OpenTransaction> getOpenTransactions() {
		return null;
	}

	@Override
	public boolean isWaitsForCommit() {
		return false;
	}

	/**
	 * Converts the string value of the change stream operation
	 * to a enum that SymmetricDS can use it. 
	 */
	public DataEventType toDataEventType(String value) {
		// A null or empty value, and any other operation name such as "replace", gives UNKNOWN.
		if (StringUtils.isNotEmpty(value)) {
			if (value.equals("insert")) {
				return DataEventType.INSERT;
			} else if (value.equals("update")) {
				return DataEventType.UPDATE;
			} else if (value.equals("delete")) {
				return DataEventType.DELETE;
			} 
		}
		return DataEventType.UNKNOWN;
	}

	@Override
	public boolean needsIncomingTransactions() {
		return false;
	}

	@Override
	public void setIncomingTransactions(Map<String, IncomingTransaction> incomingTransactions) {
	}

	@Override
	public Set<String> getIncomingMinedTransactionIds() {
		return null;
	}

	@Override
	public void setTransaction(ISqlTransaction transaction) {
	}
}
