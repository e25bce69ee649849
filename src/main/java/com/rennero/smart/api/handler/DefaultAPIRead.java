/*
 * Runs the resource's configured read query on the request's connection and writes all its rows as
 * JSON objects in one array under the resource name. processRequest stores the request, then
 * processRead builds and runs the statement and fills the response. Any exception, a missing read
 * query included, becomes an error body through APIHandler.writeError.
 */
package com.rennero.smart.api.handler;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.rennero.smart.api.core.APIRequest;
import com.rennero.smart.api.core.APIResponse;
import com.rennero.smart.api.db.DataAccessException;
import com.rennero.smart.api.metamodel.ModelDefinitionException;
import com.rennero.smart.api.metamodel.Search;
import com.rennero.smart.api.util.APIErrorCodes;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.time.temporal.Temporal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads a resource: its read query's rows as {"resource":[{row},...]}, keyed by column label,
 * filtered on the column labelled id when the path names one.
 */
public class DefaultAPIRead extends APIHandler {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private APIRequest request;

    @Override
    public void processRequest(APIRequest request, APIResponse response) {
        // Kept for getSearchCriteriaList, which takes no request; that method must only be called
        // after this assignment.
        this.request = request;
        try {
            processRead(request, response);
        } catch (Exception e) {
            writeError(response, e);
        }
    }

    protected void processRead(APIRequest request, APIResponse response)
            throws IOException, SQLException, DataAccessException, ModelDefinitionException {
        String name = getResource().getName();
        String query = getResource().getReadQuery();
        if (query == null) {
            throw new ModelDefinitionException("No read query defined for " + name);
        }
        if (request.isSearchById()) {
            // Wrapping the query as a subquery filters any read query without editing it, provided
            // it yields a column labelled id; e.g. select * from users becomes select * from
            // (select * from users) q where q.id = ?.
            query = "select * from (" + query + ") q where q.id = ?";
        }
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        try (PreparedStatement statement = getConnection().prepareStatement(query)) {
            if (request.isSearchById()) {
                // getId gives an Integer for up to nine digits and text otherwise, so
                // /api/users/42 binds the number 42.
                statement.setObject(1, request.getId());
            }
            try (ResultSet resultSet = statement.executeQuery()) {
                ResultSetMetaData meta = resultSet.getMetaData();
                while (resultSet.next()) {
                    Map<String, Object> row = new LinkedHashMap<String, Object>();
                    for (int c = 1; c <= meta.getColumnCount(); c++) {
                        Object value = resultSet.getObject(c);
                        // Keys are column labels in select order; when two columns share a label
                        // the later value wins. Date and java.time values are stored as their
                        // toString text.
                        row.put(meta.getColumnLabel(c),
                                value instanceof Date || value instanceof Temporal ? value.toString() : value);
                    }
                    rows.add(row);
                }
            }
        }
        response.setStatus(200);
        if (rows.isEmpty()) {
            // No rows still answers 200, with the NO_RECORDS error body instead of an empty array.
            response.getSerializer().writeRaw(APIErrorCodes.Errors.NO_RECORDS.toString());
        } else {
            // Three writes build {"users":[...]} for resource users: brace and quoted name, then
            // colon and array, then closing brace.
            response.getSerializer().writeRecordStart(name);
            response.getSerializer().writeRaw(":" + MAPPER.writeValueAsString(rows));
            response.getSerializer().writeRecordEnd(name);
        }
    }

    /** The path id as the one search criterion; empty without one. */
    protected List<Search> getSearchCriteriaList() {
        if (!request.isSearchById()) {
            return Collections.emptyList();
        }
        return Collections.singletonList(new Search(request.getId()));
    }
}
