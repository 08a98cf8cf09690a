/*
 * Holds the server-side state of the table-mapping diagram: source and target tables kept sorted
 * by name, the selected table on each side, the read-only flag, and maps from each source table to
 * its linked targets. The diagram component serializes this object to JSON, so its getters,
 * including those of each table entry, decide what the client sees.
 */
package com.norsator.symmetric.console.ui.canvas;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class TransformDiagramDetail {
    /**
     * Ordered by lower-cased name, so the comparator also decides equality. A table whose name
     * differs only in case from one already present is not added, and a null name throws when
     * compared.
     */
    private Set<TransformDiagramTable> sourceTableSet = new TreeSet<>((TransformDiagramTable t0, TransformDiagramTable t1) -> {
        return t0.getName().toLowerCase().compareTo(t1.getName().toLowerCase());
    });
    private Set<TransformDiagramTable> targetTableSet = new TreeSet<>((TransformDiagramTable t0, TransformDiagramTable t1) -> {
        return t0.getName().toLowerCase().compareTo(t1.getName().toLowerCase());
    });
	private String selectedSourceTableName;
    private String selectedTargetTableName;
    private Map<String, Set<String>> linkMap = new HashMap<>();
    private Map<String, String> autoLinkMap = new HashMap<>();
    private boolean readOnly;
    
    public Set<TransformDiagramTable> getSourceTableSet() {
        return sourceTableSet;
    }
    /**
     * Replaces the sorted set with whatever the caller passes, so ordering and case-insensitive
     * merging then depend on that set.
     */
    public void setSourceTableSet(Set<TransformDiagramTable> sourceTableSet) {
        this.sourceTableSet = sourceTableSet;
    }
	public Set<TransformDiagramTable> getTargetTableSet() {
        return targetTableSet;
    }
    public void setTargetTableSet(Set<TransformDiagramTable> targetTableSet) {
        this.targetTableSet = targetTableSet;
    }
	public String getSelectedSourceTableName() {
		return selectedSourceTableName;
	}
	public void setSelectedSourceTableName(String selectedSourceTableName) {
		this.selectedSourceTableName = selectedSourceTableName;
	}
    public String getSelectedTargetTableName() {
		return selectedTargetTableName;
	}
	public void setSelectedTargetTableName(String selectedTargetTableName) {
		this.selectedTargetTableName = selectedTargetTableName;
	}    
    public Map<String, Set<String>> getLinkMap() {
        return linkMap;
    }
    /**
     * Creates the target set the first time a source is linked; putting it back matters only for
     * that new set. Adding the same pair twice leaves one entry. For example, addLink("A","B")
     * then addLink("A","C") gives A -> {B, C}.
     */
    public void addLink(String sourceTableName, String targetTableName) {
        Set<String> targetTableNameSet = linkMap.get(sourceTableName);
        if (targetTableNameSet == null) {
            targetTableNameSet = new HashSet<>();
        }
        targetTableNameSet.add(targetTableName);
        linkMap.put(sourceTableName, targetTableNameSet);
    }

	/**
	 * Has no setter; callers fill it through the returned map.
	 */
	public Map<String, String> getAutoLinkMap() {
		return autoLinkMap;
	}
	public boolean isReadOnly() {
        return readOnly;
    }
    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public class TransformDiagramTable {

        private String name;
        private boolean exists;
        /**
         * Null when no count was given, which is always the case with the two-argument
         * constructor.
         */
        private Integer mappedColumnCount;
        
        public TransformDiagramTable(String name, boolean exists) {
            this(name, exists, null);
        }
        
        public TransformDiagramTable(String name, boolean exists, Integer mappedColumnCount) {
            this.name = name;
            this.exists = exists;
            this.mappedColumnCount = mappedColumnCount;
        }
        
        public String getName() {
            return name;
        }
        
        public boolean isExists() {
            return exists;
        }

        public Integer getMappedColumnCount() {
            return mappedColumnCount;
        }

        public void setMappedColumnCount(Integer mappedColumnCount) {
            this.mappedColumnCount = mappedColumnCount;
        }

    }

}
