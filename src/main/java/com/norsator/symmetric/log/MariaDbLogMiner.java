/*
 * Reuses the MySQL log miner, changing only its configuration. It switches the directory and index
 * parameter keys to MariaDB-specific names, sets the MariaDB flag, and reports errors as
 * LogMinerException2.
 */
package com.norsator.symmetric.log;

import com.norsator.symmetric.console.impl.LogMinerOptions;

import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.symmetric.ISymmetricEngine;

public class MariaDbLogMiner extends MysqlLogMiner {

    public MariaDbLogMiner(ISymmetricEngine engine, IDatabasePlatform platform, LogMinerOptions options) {
        super(engine, platform, options);
        // These fields are assigned after super() returns, so any use of them inside the parent
        // constructor sees the parent's values, not these.
        this.directoryParameter = "log.miner.mariadb.directory";
        this.indexParameter = "log.miner.mariadb.index";
        this.isMariaDb = true;
    }

    @Override
    protected RuntimeException createException(String message, Throwable cause) {
        // Picks the LogMinerException2 constructor that matches which arguments are non-null; if both
        // are null, it wraps a null cause.
        if (message != null) {
            if (cause != null) {
                return new LogMinerException2(message, cause);
            } else {
                return new LogMinerException2(message);
            }
        } else {
            return new LogMinerException2(cause);
        }
    }
}
