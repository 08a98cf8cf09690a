/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.io.data.transform;

public enum TransformPoint {
    EXTRACT, LOAD
}
