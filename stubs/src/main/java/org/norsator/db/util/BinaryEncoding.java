/* Stand-in for the host engine's library, not the real one: only the members that the project calls. */
package org.norsator.db.util;

/**
 * How binary values are written as text.
 */
public enum BinaryEncoding {
    NONE, HEX, BASE64
}
