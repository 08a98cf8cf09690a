/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.service;

import org.norsator.db.sql.ISqlTransaction;

public interface IContextService {

    String getString(String name);

    long getLong(String name);

    int getInt(String name, int defaultValue);

    void save(String name, String value);

    void save(ISqlTransaction transaction, String name, String value);

    void delete(String name);
}
