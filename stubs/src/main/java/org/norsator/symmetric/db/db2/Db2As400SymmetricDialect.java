/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.db.db2;

import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.symmetric.db.GenericSymmetricDialect;
import org.norsator.symmetric.service.IParameterService;

public class Db2As400SymmetricDialect extends GenericSymmetricDialect {

    public Db2As400SymmetricDialect(IParameterService parameterService, IDatabasePlatform platform) {
        super(parameterService, platform);
    }
}
