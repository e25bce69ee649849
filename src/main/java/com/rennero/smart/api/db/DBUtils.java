/*
 * Closes JDBC resources in cleanup code without letting a close failure escape: a null argument is
 * ignored and an SQLException is only logged as a warning, so the exception that led to the
 * cleanup is not replaced.
 */
package com.rennero.smart.api.db;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Null-safe, quiet closing of statements and result sets.
 */
public class DBUtils {

    private static final Logger LOGGER = Logger.getLogger("DBUtils.class");

    public static void closeStatement(NamedPreparedStatement statement) {
        if (statement != null) {
            try {
                statement.close();
            } catch (SQLException se) {
                LOGGER.log(Level.WARNING, "Exception while closing the statement", se);
            }
        }
    }

    public static void closeResultSet(ResultSet resultSet) {
        if (resultSet != null) {
            try {
                resultSet.close();
            } catch (SQLException se) {
                LOGGER.log(Level.WARNING, "Exception while closing the result set", se);
            }
        }
    }
}
