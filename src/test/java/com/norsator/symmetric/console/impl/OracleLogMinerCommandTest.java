package com.norsator.symmetric.console.impl;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsator.symmetric.db.LocalProxy;

import java.sql.SQLException;

import org.junit.jupiter.api.Test;

/**
 * The LogMiner dump loads the Oracle driver and reaches its connect, refused on a closed local
 * port.
 */
class OracleLogMinerCommandTest {

    @Test
    void reachesTheOracleDriver() throws Exception {
        int port = LocalProxy.closedPort();
        String url = "jdbc:oracle:thin:@localhost:" + port + ":FREE";
        SQLException e = assertThrows(SQLException.class,
                () -> new OracleLogMinerCommand().run(new String[] { "-u", "sym", "-p", "sym", "-c", url }));
        assertTrue(e.getClass().getName().startsWith("java.sql.SQLRecoverable") || e.getMessage().contains("ORA-"), e.toString());
    }
}
