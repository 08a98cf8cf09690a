/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.service.impl;

import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.db.sql.ISqlTemplate;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.common.TableConstants;
import org.norsator.symmetric.service.IParameterService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * What the engine's services share: the engine, its parameters and its database.
 */
public abstract class AbstractService {

    protected final Logger log = LoggerFactory.getLogger(getClass());

    protected ISymmetricEngine engine;

    protected IParameterService parameterService;

    protected AbstractService(ISymmetricEngine engine) {
        this.engine = engine;
        this.parameterService = engine == null ? null : engine.getParameterService();
    }

    protected IDatabasePlatform getPlatform() {
        return engine.getDatabasePlatform();
    }

    protected ISqlTemplate getSqlTemplate() {
        return engine.getSqlTemplate();
    }

    protected static java.sql.Timestamp timestamp(java.util.Date date) {
        return date == null ? null : new java.sql.Timestamp(date.getTime());
    }

    protected String tableName(String name) {
        return TableConstants.getTableName(parameterService.getTablePrefix(), name);
    }
}
