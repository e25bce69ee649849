/*
 * Static JDBC helpers built on NamedPreparedStatement, with parameters bound by name from maps.
 * Each method prepares a statement on the caller's connection, binds values, executes, and closes
 * its own statement and result set in finally. The exception is getResultSet, which leaves closing
 * to its caller, and the connection is never closed here. The helpers cover single and batched
 * updates, queries read into column-label maps, scalar id lookups and generated keys.
 * preparePlaceHolders and prepareParams produce matching names, so together they expand a list
 * into named IN-clause parameters.
 */
package com.rennero.raymedi.servjoy.util;

import com.rennero.smart.api.db.DBUtils;
import com.rennero.smart.api.db.DataAccessException;
import com.rennero.smart.api.db.NamedPreparedStatement;
import com.rennero.smart.api.util.APIErrorCodes;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang.StringUtils;

public class ServJoyCommonUtil {

	private static final String LONG_POLL_SERVER_URL = "LONG_POLL_SERVER_URL";
	private static final String HTTP_POST_METHOD = "POST";
	private static final String DOMAIN_NAME = "domainName";
	private static final String USER_NAME = "userName";
	private static final String JSESSION_ID = "jsessionId";
	private static final String COMMA = ",";
	private static final Logger LOGGER = Logger.getLogger("ServJoyCommonUtil.class");

	/**
	 * Returns the affected-row count, or 0 without touching the database when the query is null or
	 * empty. A null or empty parameter map runs the query with nothing bound. SQL error code 1062
	 * is raised with DUPLICATE_KEY_FOUND so callers can tell it from other failures; every other
	 * SQLException is wrapped with its message.
	 */
	public static int executeUpdate(Connection connection, String updateQuery, Map<String, Object> queryParams)
			throws DataAccessException {
		NamedPreparedStatement namedPreparedStatement = null;
		int success = 0;
		if (updateQuery != null && !updateQuery.isEmpty()) {
			try {
				namedPreparedStatement = new NamedPreparedStatement(connection, updateQuery);
				namedPreparedStatement.prepare();
				if (queryParams != null && !queryParams.isEmpty()) {
					for (String param : queryParams.keySet()) {
						namedPreparedStatement.setObject(param, queryParams.get(param));
					}
				}
				success = namedPreparedStatement.executeUpdate();
			} catch (SQLException se) {
				if (se.getErrorCode() == 1062) {
					throw new DataAccessException("Duplicate key found while updating record",
							APIErrorCodes.Errors.DUPLICATE_KEY_FOUND, se);
				} else {
					throw new DataAccessException("Exception while updating record :" + se, se);
				}
			} finally {

				DBUtils.closeStatement(namedPreparedStatement);
			}
		}
		return success;
	}

	/**
	 * Uses a plain Statement with no parameters, so the query text must already hold any values.
	 * Returns the affected-row count, or 0 for a null or empty query. A failure while closing is
	 * only logged.
	 */
	public static int executeUpdate(Connection con, String query) throws DataAccessException {
		Statement stmt = null;
		int recordUpdated = 0;
		if (query != null && !query.isEmpty()) {
			try {
				stmt = con.createStatement();
				recordUpdated = stmt.executeUpdate(query);
			} catch (SQLException se) {
				throw new DataAccessException("Exception while executeUpdate", se);
			} finally {
				if (stmt != null) {
					try {
						stmt.close();
					} catch (SQLException sce) {
						LOGGER.log(Level.SEVERE, "Exception while closing the statement", sce);
					}
				}
			}
		}
		return recordUpdated;
	}

	/**
	 * Writes every row into the same map keyed by column label, so a one-row result yields that
	 * row and no rows yields an empty map. queryParams must not be null, because its keySet is
	 * iterated directly.
	 */
	public static Map<String, Object> getResultSetDataMap(Connection con, String query, Map<String, Object> queryParams)
			throws DataAccessException {
		NamedPreparedStatement statement = null;
		ResultSet result = null;
		Map<String, Object> row = new LinkedHashMap<String, Object>();
		try {
			statement = new NamedPreparedStatement(con, query);
			statement.prepare();
			for (String param : queryParams.keySet()) {
				statement.setObject(param, queryParams.get(param));
			}
			result = statement.executeQuery();
			ResultSetMetaData meta = result.getMetaData();
			int columns = meta.getColumnCount();
			while (result.next()) {
				for (int c = 1; c <= columns; c++) {
					row.put(meta.getColumnLabel(c), result.getObject(c));
				}
			}

		} catch (SQLException se) {
			throw new DataAccessException("Exception while getResultSetData :", se);
		} finally {
			DBUtils.closeResultSet(result);
			DBUtils.closeStatement(statement);
		}
		return row;
	}

	/**
	 * Returns one LinkedHashMap per row, in result order, with columns in select order keyed by
	 * label. An empty result gives an empty list, and queryParams must not be null.
	 */
	public static List<Map<String, Object>> getResultSetData(Connection con, String query,
			Map<String, Object> queryParams) throws DataAccessException {

		List<Map<String, Object>> resultSetData = new ArrayList<>();
		NamedPreparedStatement statement = null;
		ResultSet result = null;
		try {
			statement = new NamedPreparedStatement(con, query);
			statement.prepare();
			for (String param : queryParams.keySet()) {
				statement.setObject(param, queryParams.get(param));
			}
			result = statement.executeQuery();
			ResultSetMetaData meta = result.getMetaData();
			int columns = meta.getColumnCount();
			while (result.next()) {
				Map<String, Object> row = new LinkedHashMap<>();
				for (int c = 1; c <= columns; c++) {
					row.put(meta.getColumnLabel(c), result.getObject(c));
				}
				resultSetData.add(row);
			}

		} catch (SQLException se) {
			throw new DataAccessException("Exception while getResultSetData :", se);
		} finally {
			DBUtils.closeResultSet(result);
			DBUtils.closeStatement(statement);
		}
		return resultSetData;
	}

	/**
	 * Executes the update or insert query, binding the comma separated
	 * paramField names from the data map. No generated id is fetched.
	 */
	public static Long executeupdateMap(Connection connection, String query, String paramField,
			Map<String, Object> data) throws DataAccessException {
		return executeupdateMap(connection, query, paramField, data, false);
	}

	/**
	 * With isAutoId true, returns the first generated key after the update. It returns 0
	 * otherwise, and also when the query is null or empty, which is only logged. paramField is
	 * split on commas without trimming, so "a,b" binds names a and b, while "a, b" looks up " b".
	 */
	public static Long executeupdateMap(Connection connection, String query, String paramField,
			Map<String, Object> data, Boolean isAutoId) throws DataAccessException {
		NamedPreparedStatement statement = null;
		Long returnKey = 0L;
		try {
			if (query != null && query.length() > 0) {
				statement = new NamedPreparedStatement(connection, query);
				statement.prepare(Statement.RETURN_GENERATED_KEYS);
				String[] param = paramField.split(COMMA);
				for (int i = 0; i < param.length; i++) {
					statement.setObject(param[i], data.get(param[i]));
				}
				statement.executeUpdate();
				if (isAutoId) {
					returnKey = getInsertedId(statement);
				}
			} else {
				LOGGER.log(Level.INFO, "Query not defined " + query);
			}
		} catch (SQLException se) {
			throw new DataAccessException("Exception while executeupdateMap :", se);
		} finally {
			DBUtils.closeStatement(statement);
		}
		return returnKey;
	}

	/**
	 * Reads column 1 of the first generated-key row as a long, and 0 when the driver returns no
	 * key row.
	 */
	private static Long getInsertedId(NamedPreparedStatement statement) throws SQLException {
		ResultSet res = null;
		Long insertedId = 0L;
		try {
			res = statement.getGeneratedKeys();
			if (res.next()) {
				insertedId = res.getLong(1);
			}
			return insertedId;
		} finally {
			DBUtils.closeResultSet(res);
		}
	}

	/**
	 * Adds one batch entry per item, binding the comma-separated paramField names from each item,
	 * then executes the batch once; an empty list executes an empty batch. A null or empty query
	 * is only logged.
	 */
	public static void executeUpdateList(Connection connection, String query, String paramField,
			List<Map<String, Object>> data) throws DataAccessException {
		NamedPreparedStatement statement = null;
		try {
			if (query != null && query.length() > 0) {
				statement = new NamedPreparedStatement(connection, query);
				statement.prepare();
				for (Map<String, Object> item : data) {
					String[] param = paramField.split(COMMA);
					for (int i = 0; i < param.length; i++) {
						statement.setObject(param[i], item.get(param[i]));
					}
					statement.addBatch();
				}
				statement.executeBatch();
			} else {
				LOGGER.log(Level.INFO, "Query not defined " + query);
			}
		} catch (SQLException se) {
			throw new DataAccessException("Exception while executeUpdateList :", se);
		} finally {
			DBUtils.closeStatement(statement);
		}
	}

	/**
	 * Uses each item's own keys as the parameter names, so the items decide what is bound;
	 * otherwise this works like the paramField overload.
	 */
	public static void executeUpdateList(Connection connection, String query, List<Map<String, Object>> data)
			throws DataAccessException {
		NamedPreparedStatement statement = null;
		try {
			if (query != null && query.length() > 0) {
				statement = new NamedPreparedStatement(connection, query);
				statement.prepare();
				for (Map<String, Object> item : data) {
					for (String param : item.keySet()) {
						statement.setObject(param, item.get(param));
					}
					statement.addBatch();
				}
				statement.executeBatch();
			} else {
				LOGGER.log(Level.INFO, "Query not defined " + query);
			}
		} catch (SQLException se) {
			throw new DataAccessException("Exception while executeUpdateList :", se);
		} finally {
			DBUtils.closeStatement(statement);
		}
	}

	public static int getId(Connection connection, String query) {
		return getId(connection, query, new HashMap<String, Object>(0));
	}

	/**
	 * Returns column 1 of the first row as an int. It returns 0 for a null or empty query, an
	 * empty result, or any SQLException, which is logged rather than thrown, so callers cannot
	 * tell these cases apart. params must not be null.
	 */
	public static int getId(Connection connection, String query, Map<String, Object> params) {

		NamedPreparedStatement statement = null;
		ResultSet resultset = null;
		int id = 0;
		if (query == null || query.isEmpty()) {
			return id;
		}
		try {
			statement = new NamedPreparedStatement(connection, query);
			statement.prepare();

			for (String param : params.keySet()) {
				statement.setObject(param, params.get(param));
			}
			resultset = statement.executeQuery();
			if (resultset.next()) {
				id = resultset.getInt(1);
			}
		} catch (SQLException se) {
			LOGGER.log(Level.SEVERE, "SQLException in getId", se);
		} finally {
			DBUtils.closeResultSet(resultset);
			DBUtils.closeStatement(statement);
		}
		return id;

	}

	/**
	 * Prepares the given statement, binds params when they are not null, and returns the open
	 * result set. The caller must close both the result set and the statement.
	 */
	public static ResultSet getResultSet(NamedPreparedStatement statement, Map<String, Object> params)
			throws SQLException {
		statement.prepare();
		if (params != null) {
			for (String param : params.keySet()) {
				statement.setObject(param, params.get(param));
			}
		}
		return statement.executeQuery();
	}

	/**
	 * Returns one string per map, in list order. A null or missing value becomes an empty string,
	 * so positions stay aligned with the input.
	 */
	public static List<String> getKeyValuesAsList(List<Map<String, Object>> listOfMap, String key) {

		List<String> valueList = new ArrayList<>();

		for (Map<String, Object> map : listOfMap) {
			valueList.add(map.get(key) != null ? map.get(key).toString() : "");
		}
		return valueList;
	}

	/**
	 * Builds comma-joined named placeholders for an IN clause. Example: length 3 with name "id"
	 * gives ":id0,:id1,:id2"; length 0 gives an empty string.
	 */
	public static String preparePlaceHolders(int length, String placeholderName) {

		List<String> placeHolder = new ArrayList<>();
		for (int i = 0; i < length; i++) {
			placeHolder.add(":" + placeholderName + i);
		}

		return StringUtils.join(placeHolder.toArray(), ",");
	}

	/**
	 * Builds the values that match preparePlaceHolders: ["x","y"] with name "id" gives {id0=x,
	 * id1=y}, using the same names without the colon. A null or empty list gives an empty map.
	 */
	public static Map<String, Object> prepareParams(List<String> list, String placeholderName) {

		Map<String, Object> params = new HashMap<>(list != null ? list.size() : 0);
		if (list != null && !list.isEmpty()) {
			for (int i = 0; i < list.size(); i++) {
				params.put(placeholderName + i, list.get(i));
			}
		}
		return params;

	}

	/**
	 * The query must return a column labelled "count". Only the first row is read, and the result is
	 * true when that count is above 0.
	 */
	public static Boolean isActive(Connection connection, Map<String, Object> params, final String query)
			throws SQLException {
		NamedPreparedStatement namedPreparedStatement = new NamedPreparedStatement(connection, query);
		ResultSet res = null;
		int count = 0;
		try {
			res = getResultSet(namedPreparedStatement, params);

			// When there is no row the count stays 0, so the result is false.
			if (res.next()) {
				count = res.getInt("count");
			}
			LOGGER.log(Level.INFO, "record count  : " + count);
			if (count > 0) {
				return true;
			}
		} finally {
			DBUtils.closeResultSet(res);
			DBUtils.closeStatement(namedPreparedStatement);
		}
		return false;
	}
	
	/**
	 * Binds the named params from each map, runs them all as one batch, and collects the generated
	 * keys in row order. Returns null when segmentLists is null or no keys come back. Example:
	 * three maps that each insert one row give a Long array of three keys.
	 */
	public static Long[] batchUpdate(Connection connection, String query, List<Map<String, Object>> segmentLists, String[] params)
            throws DataAccessException {
        NamedPreparedStatement namedPreparedStatement = null;
        ResultSet resultSet = null;
        Long[] success = null;
        int index = 0;
        try {
            if (segmentLists != null) {
                namedPreparedStatement = new NamedPreparedStatement(connection, query);
                namedPreparedStatement.prepare(Statement.RETURN_GENERATED_KEYS);
                for (Map<String, Object> segmentList : segmentLists) {
                	for (int i = 0; i < params.length; i++) {
        				namedPreparedStatement.setObject(params[i], segmentList.get(params[i]));
        			}
                    namedPreparedStatement.addBatch();
                }
                namedPreparedStatement.executeBatch();
                resultSet = namedPreparedStatement.getGeneratedKeys();
                // last() and getRow() size the array before beforeFirst() rewinds. This needs a
                // scrollable generated-keys result set, since JDBC forward-only result sets reject
                // these moves.
                if (resultSet.last()) {
                    int rowCount = resultSet.getRow();
                    resultSet.beforeFirst();
                    success = new Long[rowCount];
                    while (resultSet.next()) {
                        success[index++] = resultSet.getLong(1);
                    }
                }

            }
        } catch (SQLException se) {
            throw new DataAccessException("Exception while batchUpdate record :", se);
        } finally {
        	DBUtils.closeResultSet(resultSet);
            DBUtils.closeStatement(namedPreparedStatement);
        }
        return success;
    }

}
