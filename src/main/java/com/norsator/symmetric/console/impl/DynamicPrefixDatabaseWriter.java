/*
 * Database writer with no behavior of its own: it passes the symmetric platform, the target
 * platform and the schema straight to DynamicDefaultDatabaseWriter.
 */
package com.norsator.symmetric.console.impl;

import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.symmetric.io.data.writer.DynamicDefaultDatabaseWriter;

public class DynamicPrefixDatabaseWriter extends DynamicDefaultDatabaseWriter {

	public DynamicPrefixDatabaseWriter(IDatabasePlatform symmetricPlatform, IDatabasePlatform targetPlatform, String symmetricSchema) {
		super(symmetricPlatform, targetPlatform, symmetricSchema);
	}

}
