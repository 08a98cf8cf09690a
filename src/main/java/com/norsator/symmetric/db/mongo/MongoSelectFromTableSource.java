/*
 * Supplies rows for an initial load from a Mongo collection. Each selectNext() reads the next
 * document from a cursor over the collection named in the trigger history, and converts it into an
 * INSERT Data row with MongoDocumentConverter. The cursor, along with the source and target table
 * lookups, is opened on the first call. Routing state inherited from SelectFromTableSource is
 * filled in before each row. close() releases the cursor.
 */
package com.norsator.symmetric.db.mongo;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCursor;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.extract.ColumnsAccordingToTriggerHistory;
import org.norsator.symmetric.extract.SelectFromTableEvent;
import org.norsator.symmetric.extract.SelectFromTableSource;
import org.norsator.symmetric.io.data.Batch;
import org.norsator.symmetric.io.data.CsvData;
import org.norsator.symmetric.io.data.DataEventType;
import org.norsator.symmetric.model.Data;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.NodeChannel;
import org.norsator.symmetric.model.OutgoingBatch;
import org.norsator.symmetric.model.Router;
import org.norsator.symmetric.model.TriggerHistory;
import org.norsator.symmetric.model.TriggerRouter;
import org.norsator.symmetric.route.SimpleRouterContext;

/**
 * {@link SelectFromTableSource} implementation that pulls data from Mongo for the
 * SymmetricDS initial load process.
 *
 */
public class MongoSelectFromTableSource extends SelectFromTableSource {

	private MongoPlatform platform;
	private MongoClient mongoClient;
	private MongoCursor<Document> documentCursor;

	private TriggerHistory triggerHistory;
	private TriggerRouter triggerRouter;
	private String defaultCatalog;

	private ColumnsAccordingToTriggerHistory columnsLookup;

	private Node targetNode;
	
	public MongoSelectFromTableSource(ISymmetricEngine engine, OutgoingBatch outgoingBatch, Batch batch, SelectFromTableEvent event,
		MongoPlatform platform) {
		super(engine, outgoingBatch, batch, event);
		this.platform = platform;
		this.mongoClient = platform.getMongoClient(true);
		this.defaultCatalog = platform.getDefaultCatalog();
		this.triggerHistory = event.getTriggerHistory();
		this.triggerRouter = event.getTriggerRouter();
		// The target node is looked up from the batch, and together with the local identity it
		// sets up the column lookup.
		this.targetNode = nodeService.findNode(batch.getTargetNodeId(), true);
		columnsLookup = new ColumnsAccordingToTriggerHistory(engine, nodeService.findIdentity(), targetNode);
		this.currentInitialLoadEvent = event;
	}

	protected void startNewCursor(TriggerHistory triggerHistory, TriggerRouter triggerRouter) {
		// A history without a catalog name reads from the platform's default database.
		String databaseName = (triggerHistory.getSourceCatalogName() == null) ? defaultCatalog
				: triggerHistory.getSourceCatalogName();
		// Reads all documents of the collection
		documentCursor = mongoClient.getDatabase(databaseName).getCollection(triggerHistory.getSourceTableName()).find().cursor();
		// Look up the source and target table representations
		sourceTable = columnsLookup.lookup(currentInitialLoadEvent.getTriggerRouter().getRouterId(), triggerHistory, false, true, false, false);
		targetTable = columnsLookup.lookup(currentInitialLoadEvent.getTriggerRouter().getRouterId(), triggerHistory, true, false, false, false);
		// Keeps the history used for the cursor, because selectNext converts every document
		// against it.
		this.triggerHistory = triggerHistory;
		this.triggerRouter = triggerRouter;
	}

	/**
	 * Pulls the next document from the Mongo cursor and calls the
	 * MongoDocumentConverter to transform it into an insert Data element.
	 * Returns null at the end of the cursor.
	 */
	protected CsvData selectNext() {

		// The first call opens the cursor with the history and router taken from the event in the
		// constructor.
		if (documentCursor == null) {
			startNewCursor(triggerHistory, triggerRouter);
		}
		// If there is no next document, send end of cursor (null)
		if (!documentCursor.hasNext()) {
			// Null tells the caller the collection is exhausted.
			return null;
		}

		// The router is taken from the load event on every call, which overwrites the field.
		triggerRouter = currentInitialLoadEvent.getTriggerRouter();
		// An event select of "1=1" counts as no select, so the router's own initial load select
		// decides. Any other non-null event select makes this true.
		initialLoadSelectUsed = (currentInitialLoadEvent.getInitialLoadSelect() != null
				&& !currentInitialLoadEvent.getInitialLoadSelect().equals("1=1")) ? true
						: StringUtils.isNotBlank(triggerRouter.getInitialLoadSelect());

		Router router = triggerRouter.getRouter();
		if (!StringUtils.isBlank(router.getRouterType())) {
			dataRouter = routers.get(router.getRouterType());
		}
		// A blank router type, or one with no registered router, falls back to "default".
		if (dataRouter == null) {
			dataRouter = routers.get("default");
		}

		// The routing context is built once and reused for later rows.
		if (routingContext == null) {
			NodeChannel channel = batch != null ? configurationService.getNodeChannel(batch.getChannelId(), false)
					: new NodeChannel(triggerRouter.getTrigger().getChannelId());
			routingContext = new SimpleRouterContext(batch == null ? null : batch.getTargetNodeId(), channel);
		}

		Document document = documentCursor.next();
		if (document != null) {
			// The delete flag is false, so every trigger history column is emitted. JSON that
			// cannot be read throws a RuntimeException from the converter.
			String csvRow = MongoDocumentConverter.jsonToCsvRow(document.toJson(), triggerHistory, platform.isUseMongoIds(), false);
			Data data = new Data(0, null, csvRow, DataEventType.INSERT, triggerHistory.getSourceTableName(), null, triggerHistory,
					batch.getChannelId(), null, null);
			return data;
		}
		return null;
	}

	@Override
	public void close() {
		// The Mongo cursor is released with the source, at the end of the load or after an error.
		if (documentCursor != null) {
			documentCursor.close();
		}
		super.close();
	}

}
