package com.rennero.raymedi.common.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Plain JDBC calls shared by the handlers.
 */
public class DatabaseUtil {

    /** Runs the query; closing the result set closes its statement. */
    public static ResultSet getResultSet(Connection con, String sql) throws SQLException {
        Statement statement = con.createStatement();
        statement.closeOnCompletion();
        return statement.executeQuery(sql);
    }

    public static int executeUpdate(Connection con, String sql) throws SQLException {
        try (Statement statement = con.createStatement()) {
            return statement.executeUpdate(sql);
        }
    }

    /** Runs the prepared statement; the caller closes it. */
    public static int executeUpdate(Connection con, PreparedStatement statement) throws SQLException {
        return statement.executeUpdate();
    }
}
