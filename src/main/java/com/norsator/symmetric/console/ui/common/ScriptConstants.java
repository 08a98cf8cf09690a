/*
 * Holds fixed string tables: delimiter and comment command texts, $(...) variable placeholders,
 * built-in object entries and plain data variable names. The private constructor prevents
 * instances.
 */
package com.norsator.symmetric.console.ui.common;

public final class ScriptConstants {
    private ScriptConstants() {}
    
    public static final int TABLE_SELECTED_COLUMN_WIDTH = 36;
    
    public static final String[] COMMANDS = new String[] { "delimiter /;", "delimiter ~;", "delimiter go", "comment ##",
    "comment --", "comment //", "comment begin", "comment end" };

	public static final String[] VARIABLES = new String[] { "$(nodeId)", "$(catalogName)", "$(schemaName)",
			"$(tableName)", "$(fullTableName)", "$(sourceNodeId)", "$(sourceNodeExternalId)",
			"$(sourceNodeGroupId)", "$(targetNodeId)", "$(targetNodeExternalId)", "$(targetNodeGroupId)" };

	/**
	 * Each entry joins a variable name and its type with " - ", for example engine and Engine.
	 */
	public static final String[] BUILT_IN_VARIABLES = new String[] { "context - DataContext", "currentBatch - IncomingBatch",
			"engine - Engine", "log - Logger", "sourceNode - Node", "targetNode - Node" };

	public static final String[] DATA_VARIABLES = new String[] { "sourceNodeExternalId", "sourceNodeGroupId",
			"sourceNodeId", "targetNodeGroupId", "targetNodeExternalId", "targetNodeId" };

}
