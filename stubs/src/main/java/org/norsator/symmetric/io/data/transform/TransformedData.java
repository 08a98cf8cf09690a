/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.io.data.transform;

import java.util.LinkedHashMap;
import java.util.Map;

import org.norsator.symmetric.io.data.DataEventType;

/**
 * A row after a table transform: its target table and column values.
 */
public class TransformedData {

    protected TransformTable transformation;

    protected DataEventType targetDmlType;

    protected Map<String, String> targetValues = new LinkedHashMap<>();

    public TransformedData(TransformTable transformation, DataEventType targetDmlType) {
        this.transformation = transformation;
        this.targetDmlType = targetDmlType;
    }

    public TransformTable getTransformation() {
        return transformation;
    }

    public DataEventType getTargetDmlType() {
        return targetDmlType;
    }

    public Map<String, String> getTargetValues() {
        return targetValues;
    }
}
