/*
 * Holds the server-side state of the column-mapping diagram: source and target column names, their
 * primary-key subsets, the current selection, the read-only and auto-map flags, and the set of
 * column links. addTransformColumn merges repeated source/target pairs into one link that keeps
 * one transform type per include-on slot. Each link works out its connector text from those slots.
 * The diagram component serializes the whole object to JSON, so the getters decide what the client
 * receives.
 */
package com.norsator.symmetric.console.ui.canvas;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.Strings;
import org.norsator.symmetric.io.data.transform.TransformColumn;

public class TransformColumnsDiagramDetail {
    private Set<String> sourceColumnSet = new HashSet<>();
    private Set<String> targetColumnSet = new HashSet<>();
    private Set<String> sourcePkSet = new HashSet<>();
    private Set<String> targetPkSet = new HashSet<>();
    private String selectedSourceColumn;
    private String selectedTargetColumn;
    /**
     * The set does not merge links by itself; addTransformColumn's search does. There is no
     * setter, so links are added through addTransformColumn or by changing the returned set.
     */
    private Set<DiagramTransformColumn> transformColumnSet = new HashSet<>();
    private boolean autoMap;
    private boolean readOnly;
    
    public Set<String> getSourceColumnSet() {
        return sourceColumnSet;
    }
    public void setSourceColumnSet(Set<String> sourceColumnSet) {
        this.sourceColumnSet = sourceColumnSet;
    }
    public Set<String> getTargetColumnSet() {
        return targetColumnSet;
    }
    public void setTargetColumnSet(Set<String> targetColumnSet) {
        this.targetColumnSet = targetColumnSet;
    }
    public Set<String> getSourcePkSet() {
        return sourcePkSet;
    }
    public void setSourcePkSet(Set<String> sourcePkSet) {
        this.sourcePkSet = sourcePkSet;
    }
    public Set<String> getTargetPkSet() {
        return targetPkSet;
    }
    public void setTargetPkSet(Set<String> targetPkSet) {
        this.targetPkSet = targetPkSet;
    }
    public String getSelectedSourceColumn() {
        return selectedSourceColumn;
    }
    public void setSelectedSourceColumn(String selectedSourceColumn) {
        this.selectedSourceColumn = selectedSourceColumn;
    }
    public String getSelectedTargetColumn() {
        return selectedTargetColumn;
    }
    public void setSelectedTargetColumn(String selectedTargetColumn) {
        this.selectedTargetColumn = selectedTargetColumn;
    }
    public Set<DiagramTransformColumn> getTransformColumnSet() {
        return transformColumnSet;
    }

    /**
     * Finds the first link whose source and target match exactly (case-sensitive; two nulls count
     * as equal) and overwrites only the slot named by includeOn, leaving the other slots as they
     * were. pk can be raised to true here, but passing false never clears it. With no match, a new
     * link is added. includeOn must not be null, since a switch on null throws
     * NullPointerException.
     */
    public void addTransformColumn(String sourceColumn, String targetColumn, String transformType, boolean pk, TransformColumn.IncludeOnType includeOn) {
        for (DiagramTransformColumn transformColumn : transformColumnSet) {
            if (Strings.CS.equals(sourceColumn, transformColumn.getSourceColumn()) && Strings.CS.equals(targetColumn, transformColumn.getTargetColumn())) {
                switch (includeOn) {
                case ALL:
                    transformColumn.setAllTransformType(transformType);
                    break;
                case INSERT:
                    transformColumn.setInsertTransformType(transformType);
                    break;
                case UPDATE:
                    transformColumn.setUpdateTransformType(transformType);
                    break;
                case DELETE:
                    transformColumn.setDeleteTransformType(transformType);
                    break;
                }
                if (pk) {
                    transformColumn.setPk(pk);
                }
                return;
            }
        }
        transformColumnSet.add(new DiagramTransformColumn(sourceColumn, targetColumn, transformType, pk, includeOn));
    }

    public boolean isAutoMap() {
        return autoMap;
    }
    public void setAutoMap(boolean autoMap) {
        this.autoMap = autoMap;
    }
    public boolean isReadOnly() {
        return readOnly;
    }
    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public class DiagramTransformColumn {

        private String sourceColumn;
        private String targetColumn;
        /**
         * These four fields are transient, so the mapper in the diagram components leaves them out
         * of the JSON; the client sees them only through getLabel.
         */
        private transient String allTransformType;
        private transient String insertTransformType;
        private transient String updateTransformType;
        private transient String deleteTransformType;
        private boolean pk;

        /**
         * Only the slot matching includeOn receives the type. The other three start null, which
         * getLabel reads as unset.
         */
        public DiagramTransformColumn(String sourceColumn, String targetColumn, String transformType, boolean pk, TransformColumn.IncludeOnType includeOn) {
            this.sourceColumn = sourceColumn;
            this.targetColumn = targetColumn;
            this.pk = pk;
            switch (includeOn) {
            case ALL:
                this.allTransformType = transformType;
                break;
            case INSERT:
                this.insertTransformType = transformType;
                break;
            case UPDATE:
                this.updateTransformType = transformType;
                break;
            case DELETE:
                this.deleteTransformType = transformType;
                break;
            }
        }

        /**
         * Returns null when the all slot is null or "copy" and the per-operation slots are either
         * all unset or all "copy". If only the all slot is set, its type is returned. Otherwise
         * the all slot is ignored and the set per-operation slots are listed. For example, insert
         * "lookup", update unset and delete "copy" give "lookup (I), copy (D)".
         */
        public String getLabel() {
            boolean includeOnAll = insertTransformType == null && updateTransformType == null && deleteTransformType == null;
            if ((allTransformType == null || allTransformType.equals("copy")) && (includeOnAll ||
                    ("copy".equals(insertTransformType) && "copy".equals(updateTransformType) && "copy".equals(deleteTransformType)))) {
                return null;
            } else if (includeOnAll) {
                return allTransformType;
            } else {
                StringBuilder labelBuilder = new StringBuilder();
                addTransformTypeToLabel(labelBuilder, insertTransformType, "I");
                addTransformTypeToLabel(labelBuilder, updateTransformType, "U");
                addTransformTypeToLabel(labelBuilder, deleteTransformType, "D");
                return labelBuilder.toString();
            }
        }
        
        /**
         * Skips unset slots and adds a comma separator only between entries, so the label never
         * starts with one.
         */
        private void addTransformTypeToLabel(StringBuilder labelBuilder, String transformType, String dmlType) {
            if (transformType != null) {
                if (!labelBuilder.isEmpty()) {
                    labelBuilder.append(", ");
                }
                labelBuilder.append(transformType + " (" + dmlType + ")");
            }
        }

        public String getSourceColumn() {
            return sourceColumn;
        }

        public String getTargetColumn() {
            return targetColumn;
        }

        public void setAllTransformType(String allTransformType) {
            this.allTransformType = allTransformType;
        }

        public void setInsertTransformType(String insertTransformType) {
            this.insertTransformType = insertTransformType;
        }

        public void setUpdateTransformType(String updateTransformType) {
            this.updateTransformType = updateTransformType;
        }

        public void setDeleteTransformType(String deleteTransformType) {
            this.deleteTransformType = deleteTransformType;
        }

        public boolean isPk() {
            return pk;
        }

        public void setPk(boolean pk) {
            this.pk = pk;
        }

    }

}
