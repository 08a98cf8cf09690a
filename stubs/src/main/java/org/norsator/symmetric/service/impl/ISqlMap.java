/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.service.impl;

/**
 * SQL statements by name.
 */
public interface ISqlMap {

    String getSql(String... keys);
}
