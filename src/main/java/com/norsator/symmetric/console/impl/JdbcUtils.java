/*
 * Static JDBC helpers: a hex-to-text decoder, and close methods that accept null and log an
 * SQLException as a warning instead of rethrowing it.
 */
package com.norsator.symmetric.console.impl;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JdbcUtils {

    private final static Logger LOG = LoggerFactory.getLogger(JdbcUtils.class);

    public static String hexToString(String hex) {
        StringBuilder result = new StringBuilder();
        // Reads two hex digits per character, so "4142" gives "AB"; with an odd length the last
        // digit is ignored, and a non-hex pair throws NumberFormatException.
        for (int i = 0; i < hex.length() - 1; i += 2) {
            String output = hex.substring(i, (i + 2));
            int decimal = Integer.parseInt(output, 16);
            result.append((char) decimal);
        }
        return result.toString();
    }

    public static void closeConnection(Connection conn) {
        try {
            // Null is accepted, so callers can close in a finally block whether or not the
            // resource was ever opened.
            if (conn != null) {
                conn.close();
            }
        } catch (SQLException e) {
            LOG.warn("Failed to close connection", e);
        }
    }

    public static void closeStatement(Statement st) {
        try {
            if (st != null) {
                st.close();
            }
        } catch (SQLException e) {
            LOG.warn("Failed to close statement", e);
        }
    }

    public static void closeResultSet(ResultSet rs) {
        try {
            if (rs != null) {
                rs.close();
            }
        } catch (SQLException e) {
            LOG.warn("Failed to close result set", e);
        }
    }
}
