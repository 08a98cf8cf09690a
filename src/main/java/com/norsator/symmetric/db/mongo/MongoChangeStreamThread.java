package com.norsator.symmetric.db.mongo;

import com.mongodb.client.MongoCursor;
import com.mongodb.client.model.changestream.ChangeStreamDocument;

import java.util.concurrent.BlockingQueue;

import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Copies change stream events from the cursor into the queue until the thread is interrupted.
 * setCursor must be called before start. Any exception ends the thread, including a full bounded
 * queue rejecting add; it is logged.
 */
class MongoChangeStreamThread extends Thread {
	
	private final Logger logger = LoggerFactory.getLogger(MongoChangeStreamThread.class.getName());

	BlockingQueue<ChangeStreamDocument<Document>> queue;
	MongoCursor<ChangeStreamDocument<Document>> cursor;

	public MongoChangeStreamThread(BlockingQueue<ChangeStreamDocument<Document>> queue) {
		this.queue = queue;
	}
	
	public void setCursor(MongoCursor<ChangeStreamDocument<Document>> cursor) {
		this.cursor = cursor;
	}
	
	@Override
	public void run() {
		try {
			while (!Thread.currentThread().isInterrupted()) {
				ChangeStreamDocument<Document> document = cursor.hasNext() ? cursor.next() : null;
			    if (cursor != null && document != null) {
		    		queue.add(document);
			    }
			}
		} catch (Exception ex) {
			logger.error("Change stream thread stopped", ex);
			
		}
	}

}
