/*
 * Base for handlers that change data. processRequest parses the body into RequestData, turns
 * autocommit off, dispatches on the HTTP method to create, update or delete, and commits only
 * after the chosen method returns its id. Subclasses supply those methods; the defaults refuse the
 * method with a 400.
 */
package com.rennero.smart.api.handler;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.rennero.smart.api.core.APIRequest;
import com.rennero.smart.api.core.APIResponse;
import com.rennero.smart.api.db.DataAccessException;
import com.rennero.smart.api.db.ResourceDataAccessor;
import com.rennero.smart.api.metamodel.InvalidRequestDataException;
import com.rennero.smart.api.metamodel.RequestData;
import com.rennero.smart.api.metamodel.Resource;
import com.rennero.smart.api.util.APIErrorCodes;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Saves a resource in one transaction: POST creates, PUT updates, DELETE deletes. Success answers
 * 200 with {"id":"<id>"}; a failure rolls back and answers the error.
 */
public class DefaultAPISave extends APIHandler {

    private static final Logger LOGGER = Logger.getLogger("DefaultAPISave.class");
    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Override
    public void processRequest(APIRequest request, APIResponse response) {
        Connection connection = getConnection();
        try {
            // Parsing runs before autocommit is turned off, so a body that is not a JSON object
            // answers 400 before any statement runs.
            RequestData requestData = new RequestData(request);
            beforeValidate();
            connection.setAutoCommit(false);
            ResourceDataAccessor accessor = new ResourceDataAccessor();
            String id;
            // Any other method, GET included, answers 400.
            switch (request.getMethod()) {
                case "POST":
                    id = create(accessor, requestData);
                    break;
                case "PUT":
                    id = update(accessor, requestData);
                    break;
                case "DELETE":
                    id = delete(accessor, requestData, getResource());
                    break;
                default:
                    throw refuse(request.getMethod());
            }
            // The id is written only after the commit succeeds, so a commit failure answers an
            // error rather than a success.
            connection.commit();
            response.setStatus(200);
            response.getSerializer().writeRaw(MAPPER.writeValueAsString(Collections.singletonMap("id", id)));
        } catch (Exception e) {
            try {
                // Runs for every failure, also those raised before the transaction began; a
                // failing rollback is only logged, so the original exception still decides the
                // answer.
                connection.rollback();
            } catch (SQLException se) {
                LOGGER.log(Level.WARNING, "Rollback failed", se);
            }
            writeError(response, e);
        }
    }

    /**
     * Hook for subclasses, run before the transaction opens; throwing here answers 400.
     */
    protected void beforeValidate() throws InvalidRequestDataException {
    }

    protected String create(ResourceDataAccessor resourceDataAccessor, RequestData requestData)
            throws DataAccessException, InvalidRequestDataException {
        throw refuse("POST");
    }

    protected String update(ResourceDataAccessor resourceDataAccessor, RequestData requestData)
            throws DataAccessException, InvalidRequestDataException {
        throw refuse("PUT");
    }

    protected String delete(ResourceDataAccessor resourceDataAccessor, RequestData requestData, Resource resource)
            throws DataAccessException, InvalidRequestDataException {
        throw refuse("DELETE");
    }

    /** The server's time-zone id. */
    protected String getTimeZoneId() {
        return TimeZone.getDefault().getID();
    }

    /**
     * Returned rather than thrown so callers write throw refuse(...), which lets the compiler see
     * that id is assigned on every path through the switch.
     */
    private InvalidRequestDataException refuse(String method) {
        return new InvalidRequestDataException(APIErrorCodes.Errors.INVALID_REQUEST_DATA, "method",
                method + " is not supported by " + getResource().getName());
    }
}
