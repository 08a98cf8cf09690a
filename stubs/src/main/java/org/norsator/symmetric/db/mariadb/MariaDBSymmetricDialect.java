/* Stand-in for the host engine, not the real one: only the members that the project calls. */
package org.norsator.symmetric.db.mariadb;

import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.symmetric.db.mysql.MySqlSymmetricDialect;
import org.norsator.symmetric.service.IParameterService;

public class MariaDBSymmetricDialect extends MySqlSymmetricDialect {

    public MariaDBSymmetricDialect(IParameterService parameterService, IDatabasePlatform platform) {
        super(parameterService, platform);
    }
}
