/*
 * Models one link between a source and a target endpoint on a configuration canvas. The link holds
 * table groups keyed by channel, trigger id prefix, target catalog/schema and a
 * source-catalog/schema flag, plus subset rules and transform sets keyed by transform point and
 * original source catalog/schema. Adding tables merges them into a group whose keys match after
 * blank catalog/schema values are resolved to defaults, and otherwise creates a new group.
 * Removing tables also prunes subset rules and transforms and clears per-table checks, and each of
 * these mutations recomputes outgoingTableCount or outgoingTransformed. checkForConfigChanges
 * turns the transient new/removed flags into name lists supplied by the caller.
 */
package com.norsator.symmetric.console.ui.canvas;

import static org.apache.commons.lang3.Strings.CS;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.norsator.symmetric.console.model.AbstractSubsetRule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.io.data.transform.TransformPoint;
import org.norsator.symmetric.service.impl.TransformService;

public class ConfigCanvasLink {

	private String targetEndpointGuid;
	private String targetEndpointId;
	private String sourceDiagramEndpointUuid;
	private String targetDiagramEndpointUuid;

	/**
	 * Order matters here because removeTables(int) removes a group by its position in this list.
	 */
	@JsonIgnore
	private List<ConfigCanvasTableGroup> tableGroupList = new ArrayList<>();
	@JsonIgnore
	private List<AbstractSubsetRule> subsetRuleList = new ArrayList<>();
	/**
	 * Lookups read only the first element of each set, so an empty set would make
	 * iterator().next() throw NoSuchElementException; the removal paths drop sets once they become
	 * empty.
	 */
	@JsonIgnore
	private List<Set<ConfigCanvasTransformTable>> transformList = new ArrayList<>();

	private boolean userCreated;
	/**
	 * These flags hold the pending change state that checkForConfigChanges reads; setNew and
	 * setRemoved keep them consistent with each other and with the transforms.
	 */
	private transient boolean isNew;
	private transient boolean removed;

	/**
	 * Recomputed from the groups after each addTables or removeTables call, but the constructor
	 * and the setter can store any value.
	 */
	private int outgoingTableCount = 0;

	/**
	 * Only the constructor, the setter and clear write this; nothing in this class derives it from
	 * the groups.
	 */
	private int incomingTableCount = 0;

	private boolean outgoingTransformed;

	private boolean incomingTransformed;

	public ConfigCanvasLink(String targetEndpointGuid
							, String targetEndpointId
							, String sourceDiagramEndpointUuid
							, String targetDiagramEndpointUuid) {
		// Chains to the count constructor so that both table counts start at zero.
		this(targetEndpointGuid, targetEndpointId, 0, 0);
		this.sourceDiagramEndpointUuid = sourceDiagramEndpointUuid;
		this.targetDiagramEndpointUuid = targetDiagramEndpointUuid;
	}

	public ConfigCanvasLink(String targetEndpointGuid, String targetEndpointId, int outgoingTableCount, int incomingTableCount) {
		this.targetEndpointGuid = targetEndpointGuid;
		this.targetEndpointId = targetEndpointId;
		this.outgoingTableCount = outgoingTableCount;
		this.incomingTableCount = incomingTableCount;
	}

	/**
	 * @param channelId May be null
	 * @param triggerIdPrefix May be null
	 * @param defaultTargetCatalog Only required if targetCatalog is not explicitly passed
	 * @param defaultTargetSchema Only required if targetSchema is not explicitly passed
	 */
	public void addTables(Set<ConfigCanvasTable> tableSet, String channelId, String triggerIdPrefix,
			String targetCatalog, String targetSchema, boolean useSourceCatalogSchema,
			String defaultTargetCatalog, String defaultTargetSchema) {

		// Trimming turns a whitespace-only prefix into null, so it matches groups stored with a
		// null prefix.
		triggerIdPrefix = StringUtils.trimToNull(triggerIdPrefix);
		// Blank values resolve to the defaults only for comparison; a new group at 92 keeps the
		// raw arguments. For example, targetSchema "" with default "public" matches a group stored
		// with a null schema.
		String newTargetCatalog = StringUtils.defaultIfBlank(targetCatalog, defaultTargetCatalog);
		String newTargetSchema = StringUtils.defaultIfBlank(targetSchema, defaultTargetSchema);
		boolean mergedTables = false;

		for (ConfigCanvasTableGroup tableGroup : tableGroupList) {
			String tableGroupTargetCatalog = StringUtils.defaultIfBlank(tableGroup.getTargetCatalog(), defaultTargetCatalog);
			String tableGroupTargetSchema = StringUtils.defaultIfBlank(tableGroup.getTargetSchema(), defaultTargetSchema);

			// All five keys must match. channelId is not defaulted, so null matches only null.
			if (CS.equals(channelId, tableGroup.getChannelId())
					&& CS.equals(triggerIdPrefix, tableGroup.getTriggerIdPrefix())
					&& CS.equals(newTargetCatalog, tableGroupTargetCatalog)
					&& CS.equals(newTargetSchema, tableGroupTargetSchema)
					&& useSourceCatalogSchema == tableGroup.isUseSourceCatalogSchema()) {
				tableGroup.addTables(tableSet);
				mergedTables = true;
				// The loop stops at the first match, so at most one group receives the tables.
				break;
			}
		}
		if (!mergedTables) {
			tableGroupList.add(new ConfigCanvasTableGroup(tableSet, channelId, triggerIdPrefix,
					targetCatalog, targetSchema, useSourceCatalogSchema));
		}
		// The count is the sum of group sizes. For example, groups of 3 and 2 tables give 5.
		outgoingTableCount = getTableCount();
	}

	public void removeTables(int tableGroupIndex) {
		// An index outside the list is ignored, and nothing changes.
		if (tableGroupIndex >=0 && tableGroupIndex < tableGroupList.size()) {
			// The removed group's own table set drives the cascade into subset rules and
			// transforms.
			Set<ConfigCanvasTable> removedTableSet = tableGroupList.remove(tableGroupIndex).getTableSet();
			removeTablesFromSubsetRulesAndTransforms(removedTableSet);
			resetChecks(removedTableSet);
			outgoingTableCount = getTableCount();
		}
	}

	/**
	 * Tables are matched by catalog, schema and name inside each group, and groups left empty are
	 * dropped. The per-table checks are then reset on the passed objects, not on the matched group
	 * members.
	 */
	public void removeTables(Collection<ConfigCanvasTable> tablesToRemove) {
		List<ConfigCanvasTableGroup> newTableGroupList = new ArrayList<>();
		for (ConfigCanvasTableGroup group : tableGroupList) {
			group.removeTables(tablesToRemove);
			if (!group.getTableSet().isEmpty()) {
				newTableGroupList.add(group);
			}
		}
		tableGroupList = newTableGroupList;

		removeTablesFromSubsetRulesAndTransforms(tablesToRemove);
		resetChecks(tablesToRemove);
		outgoingTableCount = getTableCount();
	}

	private void removeTablesFromSubsetRulesAndTransforms(Collection<ConfigCanvasTable> tablesToRemove) {
		List<AbstractSubsetRule> newSubsetRuleList = new ArrayList<>();
		for (AbstractSubsetRule rule : subsetRuleList) {
			// Each rule prunes its own tables, and a rule left with no tables is discarded.
			rule.removeTables(tablesToRemove);
			if (!rule.getTableSet().isEmpty()) {
				newSubsetRuleList.add(rule);
			}
		}
		subsetRuleList = newSubsetRuleList;

		List<Set<ConfigCanvasTransformTable>> newTransformList = new ArrayList<>();
		for (Set<ConfigCanvasTransformTable> transformSet : transformList) {
			Set<ConfigCanvasTransformTable> newTransformSet = new HashSet<>();
			for (ConfigCanvasTransformTable transform : transformSet) {
				boolean removeEntry = false;
				String fullyQualifiedTableName = transform.getFullyQualifiedSourceTableName();

				for (ConfigCanvasTable tableToRemove : tablesToRemove) {
					// A transform's source is compared with the removed table's target-side name,
					// because addTransformIfInUse matches a transform's source catalog/schema
					// against a group's target catalog/schema.
					if (fullyQualifiedTableName.equals(tableToRemove.getFullyQualifiedTargetTableName())) {
						removeEntry = true;
						break;
					}
				}
				if (!removeEntry) {
					newTransformSet.add(transform);
				}
			}
			if (!newTransformSet.isEmpty()) {
				newTransformList.add(newTransformSet);
			}
		}
		transformList = newTransformList;

		// Recomputed from whether any transform set survived the pruning.
		outgoingTransformed = !transformList.isEmpty();
	}

	private void resetChecks(Collection<ConfigCanvasTable> tables) {
		for (ConfigCanvasTable table : tables) {
			table.setSkippedForeignKeyCheck(false);
			// Leaves source-table existence unset (null) rather than false, together with clearing
			// the skipped foreign key flag.
			table.setSourceTableExists(null);
		}
	}

	public boolean hasTableBeenAdded(ConfigCanvasTable table, String defaultCatalog, String defaultSchema) {
		return tableGroupList.stream()
				.anyMatch(g -> g.containsByName(
						table.getCatalog(), table.getSchema(), table.getName(),
						defaultCatalog, defaultSchema));
	}

	/**
	 * A convenience method to get a single set of all the tables that are part of any table group of this link.
	 */
	@JsonIgnore
	public Set<ConfigCanvasTable> getAllTables() {
		// Builds a new set on each call, so tables present in several groups collapse under Set
		// equality and the size can be below outgoingTableCount.
		Set<ConfigCanvasTable> tableSet = new HashSet<>();
		for (ConfigCanvasTableGroup tableGroup : tableGroupList) {
			tableSet.addAll(tableGroup.getTableSet());
		}
		return tableSet;
	}

	@JsonIgnore
	private int getTableCount() {
		int tableCount = 0;
		for (ConfigCanvasTableGroup tableGroup : tableGroupList) {
			tableCount += tableGroup.getTableSet().size();
		}

		return tableCount;
	}

	public ConfigCanvasTableGroup getTableGroup(String channelId, String triggerIdPrefix,
			String targetCatalog, String targetSchema, boolean useSourceCatalogSchema,
			String defaultTargetCatalog, String defaultTargetSchema) {

		// Uses the same default resolution and key match as addTables, but the prefix is not
		// trimmed here, so a whitespace-only prefix will not match a group stored with null.
		String searchTargetCatalog = StringUtils.defaultIfBlank(targetCatalog, defaultTargetCatalog);
		String searchTargetSchema = StringUtils.defaultIfBlank(targetSchema, defaultTargetSchema);

		for (ConfigCanvasTableGroup tableGroup : tableGroupList) {
			String tableGroupTargetCatalog = StringUtils.defaultIfBlank(tableGroup.getTargetCatalog(), defaultTargetCatalog);
			String tableGroupTargetSchema = StringUtils.defaultIfBlank(tableGroup.getTargetSchema(), defaultTargetSchema);

			if (CS.equals(channelId, tableGroup.getChannelId())
					&& CS.equals(triggerIdPrefix, tableGroup.getTriggerIdPrefix())
					&& CS.equals(searchTargetCatalog, tableGroupTargetCatalog)
					&& CS.equals(searchTargetSchema, tableGroupTargetSchema)
					&& useSourceCatalogSchema == tableGroup.isUseSourceCatalogSchema()) {
				return tableGroup;
			}
		}
		return null;
	}

	/**
	 * Returns the first rule whose name matches exactly (case-sensitive), or null.
	 */
	public AbstractSubsetRule getSubsetRule(String subsetRuleName) {
		for (AbstractSubsetRule subsetRule : subsetRuleList) {
			if (subsetRule.getName().equals(subsetRuleName)) {
				return subsetRule;
			}
		}
		return null;
	}

	/**
	 * Returns false when the transform's source table is not in use on this link; otherwise
	 * returns whether the transform was newly added to its set.
	 */
	public boolean addTransformIfInUse(TransformService.TransformTableNodeGroupLink newTransform, String defaultSourceCatalog, String defaultSourceSchema) {
		String originalSourceCatalog = null;
		String originalSourceSchema = null;
		boolean inUse = false;
		String sourceCatalog = newTransform.getSourceCatalogName();
		String sourceSchema = newTransform.getSourceSchemaName();

		// Check the list of tables that are included in replication.
		for (ConfigCanvasTableGroup tableGroup : tableGroupList) {
			// Compares raw values with no default resolution, so a group with a null target schema
			// matches only a transform whose source schema is null.
			if (CS.equals(sourceCatalog, tableGroup.getTargetCatalog())
					&& CS.equals(sourceSchema, tableGroup.getTargetSchema())) {
				for (ConfigCanvasTable table : tableGroup.getTableSet()) {
					if (table.getName().equals(newTransform.getSourceTableName())) {
						// Records the replicated table's own catalog/schema as the original
						// source, which later selects the transform set.
						originalSourceCatalog = table.getCatalog();
						originalSourceSchema = table.getSchema();
						inUse = true;
						break;
					}
				}
			}
			if (inUse) {
				break;
			}
		}

		// If it's a LOAD transform and we've not found the table in replication, check whether it's the
		// target of an EXTRACT transform.
		TransformPoint transformPoint = newTransform.getTransformPoint();
		if (!inUse) {
			if (TransformPoint.LOAD.equals(transformPoint)) {
				for (Set<ConfigCanvasTransformTable> transformSet : transformList) {
					// A set's transform point is taken from its first element.
					if (TransformPoint.EXTRACT.equals(transformSet.iterator().next().getTransformPoint())) {
						for (ConfigCanvasTransformTable extractTransform : transformSet) {
							if (CS.equals(sourceCatalog, extractTransform.getTargetCatalogName())
									&& CS.equals(sourceSchema, extractTransform.getTargetSchemaName())
									&& newTransform.getSourceTableName().equals(extractTransform.getTargetTableName())) {
								originalSourceCatalog = extractTransform.getOriginalSourceCatalogName();
								originalSourceSchema = extractTransform.getOriginalSourceSchemaName();
								inUse = true;
								// This break leaves only the inner loop, so a matching transform
								// in a later EXTRACT set overwrites the recorded originals.
								break;
							}
						}
					}
				}
			}
			if (!inUse) {
				return false;
			}
		}

		if (newTransform.getTargetTableName() == null) {
			// Mutates the caller's transform so that a missing target name defaults to the source
			// name.
			newTransform.setTargetTableName(newTransform.getSourceTableName());
		}

		outgoingTransformed = true;

		// Groups the transform with others of the same point and original source catalog/schema,
		// resolving blanks to the given defaults.
		Set<ConfigCanvasTransformTable> transformSet = getTransformSet(transformPoint, originalSourceCatalog, originalSourceSchema,
				defaultSourceCatalog, defaultSourceSchema);
		if (transformSet == null) {
			transformSet = new HashSet<>();
			transformList.add(transformSet);
		}

		// The result is Set.add's: false if an equal transform is already in the set.
		return transformSet.add(new ConfigCanvasTransformTable(newTransform, originalSourceCatalog, originalSourceSchema));
	}

	public void addTransforms(Set<ConfigCanvasTransformTable> newTransformSet, String defaultSourceCatalog, String defaultSourceSchema, int index) {
		// A non-negative index inserts the set as its own entry at that position without merging,
		// which lets a set come back at the position removeTransforms took it from.
		if (index > -1) {
			transformList.add(index, newTransformSet);
		} else {
			// The merge path requires a non-empty set, because its first element picks the target
			// set.
			ConfigCanvasTransformTable firstTransform = newTransformSet.iterator().next();
			Set<ConfigCanvasTransformTable> existingTransformSet = getTransformSet(firstTransform.getTransformPoint(),
					firstTransform.getOriginalSourceCatalogName(), firstTransform.getOriginalSourceSchemaName(),
					defaultSourceCatalog, defaultSourceSchema);
			if (existingTransformSet != null) {
				existingTransformSet.addAll(newTransformSet);
			} else {
				transformList.add(newTransformSet);
			}
		}
		outgoingTransformed = true;
	}

	public void removeTransforms(int index) {
		// An out-of-range index throws IndexOutOfBoundsException from List.remove. The flag clears
		// only when no set remains.
		transformList.remove(index);
		if (transformList.isEmpty()) {
			outgoingTransformed = false;
		}
	}

	public Set<ConfigCanvasTransformTable> getTransformSet(TransformPoint transformPoint,
			String originalSourceCatalog, String originalSourceSchema,
			String defaultSourceCatalog, String defaultSourceSchema) {

		String searchSourceCatalog = StringUtils.defaultIfBlank(originalSourceCatalog, defaultSourceCatalog);
		String searchSourceSchema = StringUtils.defaultIfBlank(originalSourceSchema, defaultSourceSchema);

		for (Set<ConfigCanvasTransformTable> transformSet : transformList) {
			ConfigCanvasTransformTable firstTransform = transformSet.iterator().next();

			String transformSourceCatalog = StringUtils.defaultIfBlank(firstTransform.getOriginalSourceCatalogName(), defaultSourceCatalog);
			String transformSourceSchema = StringUtils.defaultIfBlank(firstTransform.getOriginalSourceSchemaName(), defaultSourceSchema);

			// transformPoint must be non-null, since equals is called on it. Only each set's first
			// element is compared.
			if (transformPoint.equals(firstTransform.getTransformPoint())
					&& CS.equals(searchSourceCatalog, transformSourceCatalog)
					&& CS.equals(searchSourceSchema, transformSourceSchema)) {
				return transformSet;
			}
		}
		return null;
	}

	/**
	 * This is used to record the added/removed changes being made to this link.
	 */
	public void checkForConfigChanges(boolean endpointRemoved,
			Collection<String> addedTableNames,
			Collection<String> addedSubsetRuleNames,
			Collection<String> addedTransformNames,
			Collection<String> removedTableNames,
			Collection<String> removedSubsetRuleNames,
			Collection<String> removedTransformNames) {

		// When the link or its endpoint is removed, every table, rule and transform is reported as
		// removed, whatever its own flag says. Names are appended to the caller's collections, so
		// lists can receive duplicates.
		if (endpointRemoved || removed) {
			for (ConfigCanvasTableGroup tableGroup : tableGroupList) {
				removedTableNames.addAll(tableGroup.getTableSet().stream()
						.map(t -> t.getName())
						.collect(Collectors.toList()));
			}

			removedSubsetRuleNames.addAll(subsetRuleList.stream()
					.map(r -> r.getName())
					.collect(Collectors.toList()));

			for (Set<ConfigCanvasTransformTable> transformSet : transformList) {
				removedTransformNames.addAll(transformSet.stream()
						.map(t->t.getSourceTableName()+" to "+t.getTargetTableName())
						.collect(Collectors.toList()));
			}
		} else {
			for (ConfigCanvasTableGroup tableGroup : tableGroupList) {
				// A removed group reports all its tables as removed. Otherwise each table's own
				// flag decides, and any table not flagged removed is reported as added.
				if (tableGroup.isRemoved()) {
					removedTableNames.addAll(tableGroup.getTableSet().stream()
							.map(t -> t.getName())
							.collect(Collectors.toList()));
				} else {
					addedTableNames.addAll(tableGroup.getTableSet().stream()
							.filter(t -> !t.isRemoved())
							.map(t -> t.getName())
							.collect(Collectors.toList()));

					removedTableNames.addAll(tableGroup.getTableSet().stream()
							.filter(t -> t.isRemoved())
							.map(t -> t.getName())
							.collect(Collectors.toList()));
				}
			}

			addedSubsetRuleNames.addAll(subsetRuleList.stream()
					.filter(r -> !r.isRemoved())
					.map(r -> r.getName())
					.collect(Collectors.toList()));

			removedSubsetRuleNames.addAll(subsetRuleList.stream()
					.filter(r -> r.isRemoved())
					.map(r -> r.getName())
					.collect(Collectors.toList()));

			for (Set<ConfigCanvasTransformTable> transformSet : transformList) {
				addedTransformNames.addAll(transformSet.stream()
						.filter(t -> !t.isRemoved())
						.map(t->t.getSourceTableName()+" to "+t.getTargetTableName())
						.collect(Collectors.toList()));

				removedTransformNames.addAll(transformSet.stream()
						.filter(t -> t.isRemoved())
						.map(t->t.getSourceTableName()+" to "+t.getTargetTableName())
						.collect(Collectors.toList()));
			}
		}
	}

	/**
	 * Removes all the tables, subset rules and transforms and resets counts
	 */
	public void clear() {
		// Clears the existing lists in place, so references obtained earlier from the getters see
		// them empty.
		tableGroupList.clear();
		subsetRuleList.clear();
		transformList.clear();
		outgoingTableCount = 0;
		incomingTableCount = 0;
		outgoingTransformed = false;
		incomingTransformed = false;
	}

	public String getTargetEndpointGuid() {
		return targetEndpointGuid;
	}

	public String getTargetEndpointId() {
		return targetEndpointId;
	}

	public void setTargetEndpointId(String targetEndpointId) {
		this.targetEndpointId = targetEndpointId;
	}

	public String getSourceDiagramEndpointUuid() {
		return sourceDiagramEndpointUuid;
	}

	public String getTargetDiagramEndpointUuid() {
		return targetDiagramEndpointUuid;
	}

	/**
	 * Returns the live list rather than a copy. The removal methods replace the list objects, so a
	 * reference held across a removal no longer reflects this link.
	 */
	public List<ConfigCanvasTableGroup> getTableGroupList() {
		return tableGroupList;
	}

	public List<AbstractSubsetRule> getSubsetRuleList() {
		return subsetRuleList;
	}

	public List<Set<ConfigCanvasTransformTable>> getTransformList() {
		return transformList;
	}

	public boolean isUserCreated() {
		return userCreated;
	}

	public void setUserCreated(boolean userCreated) {
		this.userCreated = userCreated;
	}

	@JsonIgnore
	public boolean isNew() {
		return this.isNew;
	}

	/**
	 * Passing true also marks every current transform new and clears removed. Passing false
	 * changes only this link's flag.
	 */
	public void setNew(boolean isNew) {
		this.isNew = isNew;
		if (isNew) {
			setTransformsNew(true);
			removed = false;
		}
	}

	public void setTransformsNew(boolean isNew) {
		for (Set<ConfigCanvasTransformTable> transformSet : transformList) {
			for (ConfigCanvasTransformTable transform : transformSet) {
				transform.setNew(isNew);
			}
		}
	}

	public boolean isRemoved() {
		return removed;
	}

	/**
	 * setNew(false) leaves the transforms untouched, so they are cleared separately. Passing false
	 * only resets this flag.
	 */
	public void setRemoved(boolean removed) {
		this.removed = removed;
		if (removed) {
			setNew(false);
			setTransformsNew(false);
		}
	}

	public int getOutgoingTableCount() {
		return outgoingTableCount;
	}

	/**
	 * Not reconciled with the groups; the next add or remove overwrites it.
	 */
	public void setOutgoingTableCount(int outgoingTableCount) {
		this.outgoingTableCount = outgoingTableCount;
	}

	public int getIncomingTableCount() {
		return incomingTableCount;
	}

	public void setIncomingTableCount(int incomingTableCount) {
		this.incomingTableCount = incomingTableCount;
	}

	public boolean isOutgoingTransformed() {
		return outgoingTransformed;
	}

	public void setOutgoingTransformed(boolean outgoingTransformed) {
		this.outgoingTransformed = outgoingTransformed;
	}

	public boolean isIncomingTransformed() {
		return incomingTransformed;
	}

	public void setIncomingTransformed(boolean incomingTransformed) {
		this.incomingTransformed = incomingTransformed;
	}

	/**
	 * A non-static inner class, so each group keeps a reference to its enclosing link. Its
	 * tableSet field is inherited from HasConfigCanvasTableSet.
	 */
	public class ConfigCanvasTableGroup extends HasConfigCanvasTableSet {

		private String channelId;
		private String triggerIdPrefix;
		private String targetCatalog;
		private String targetSchema;
		private boolean useSourceCatalogSchema;
		/**
		 * Read by checkForConfigChanges to report the whole group as removed.
		 */
		private transient boolean removed;

		/**
		 * @param channelId May be null
		 * @param triggerIdPrefix May be null
		 */
		public ConfigCanvasTableGroup(Collection<ConfigCanvasTable> tableCollection,
				String channelId, String triggerIdPrefix, String targetCatalog, String targetSchema,
				boolean useSourceCatalogSchema) {
			this.channelId = channelId;
			this.triggerIdPrefix = triggerIdPrefix;
			// Catalog and schema are stored raw, possibly null or blank, and defaults are applied
			// only when groups are compared.
			this.targetCatalog = targetCatalog;
			this.targetSchema = targetSchema;
			this.useSourceCatalogSchema = useSourceCatalogSchema;
			addTables(tableCollection);
		}

		public void addTables(Collection<ConfigCanvasTable> tablesToAdd) {
			tableSet.addAll(tablesToAdd);
		}

		/**
		 * Matches by catalog, schema and name rather than by equals, then replaces tableSet with a
		 * new set, so a set obtained earlier from getTableSet is not changed.
		 */
		public void removeTables(Collection<ConfigCanvasTable> tablesToRemove) {
			Set<ConfigCanvasTable> newTableSet = new HashSet<>();

			for (ConfigCanvasTable table : tableSet) {
				boolean removeTable = false;
				for (ConfigCanvasTable tableToRemove : tablesToRemove) {
					if (CS.equals(table.getCatalog(), tableToRemove.getCatalog())
							&& CS.equals(table.getSchema(), tableToRemove.getSchema())
							&& table.getName().equals(tableToRemove.getName())) {
						removeTable = true;
						break;
					}
				}
				if (!removeTable) {
					newTableSet.add(table);
				}
			}

			tableSet = newTableSet;
		}

		public String getChannelId() {
			return channelId;
		}

		public String getTriggerIdPrefix() {
			return triggerIdPrefix;
		}

		public String getTargetCatalog() {
			return targetCatalog;
		}

		public String getTargetSchema() {
			return targetSchema;
		}

		public boolean isUseSourceCatalogSchema() {
			return useSourceCatalogSchema;
		}

		public boolean isRemoved() {
			return removed;
		}

		public void setRemoved(boolean removed) {
			this.removed = removed;
		}
	}
}
