/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.service.impl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.norsator.db.sql.ISqlTransaction;
import org.norsator.symmetric.db.ISymmetricDialect;
import org.norsator.symmetric.service.IContextService;
import org.norsator.symmetric.service.IParameterService;

/**
 * Named values the engine keeps between runs of its jobs, in memory.
 */
public class ContextService implements IContextService {

    protected IParameterService parameterService;

    protected ISymmetricDialect symmetricDialect;

    protected Map<String, String> values = new ConcurrentHashMap<>();

    public ContextService(IParameterService parameterService, ISymmetricDialect symmetricDialect) {
        this.parameterService = parameterService;
        this.symmetricDialect = symmetricDialect;
    }

    @Override
    public String getString(String name) {
        return values.get(name);
    }

    @Override
    public long getLong(String name) {
        String value = values.get(name);
        return value == null ? 0 : Long.parseLong(value);
    }

    @Override
    public int getInt(String name, int defaultValue) {
        String value = values.get(name);
        return value == null ? defaultValue : Integer.parseInt(value);
    }

    @Override
    public void save(String name, String value) {
        if (value == null) {
            values.remove(name);
        } else {
            values.put(name, value);
        }
    }

    @Override
    public void save(ISqlTransaction transaction, String name, String value) {
        save(name, value);
    }

    @Override
    public void delete(String name) {
        values.remove(name);
    }
}
