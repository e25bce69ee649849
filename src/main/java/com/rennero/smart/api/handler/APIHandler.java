package com.rennero.smart.api.handler;

import com.rennero.smart.api.core.APIRequest;
import com.rennero.smart.api.core.APIResponse;
import com.rennero.smart.api.db.DataAccessException;
import com.rennero.smart.api.metamodel.InvalidRequestDataException;
import com.rennero.smart.api.metamodel.Resource;
import com.rennero.smart.api.util.APIErrorCodes;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * What the read and save handlers share: the resource they serve and the request's connection.
 */
public abstract class APIHandler {

    private static final Logger LOGGER = Logger.getLogger("APIHandler.class");

    private Resource resource;
    private Connection connection;

    public void init(Resource resource, Connection connection) {
        this.resource = resource;
        this.connection = connection;
    }

    public abstract void processRequest(APIRequest request, APIResponse response);

    protected Resource getResource() {
        return resource;
    }

    protected Connection getConnection() {
        return connection;
    }

    /** The resource's save queries by key; a key the model leaves unset is absent. */
    protected Map<String, String> getSaveQueries() {
        return new HashMap<String, String>(resource.getSaveQueries());
    }

    /** Answers the exception: 400 for request data that can't be saved, 500 for anything else. */
    protected void writeError(APIResponse response, Exception e) {
        if (e instanceof InvalidRequestDataException) {
            response.writeError(400, ((InvalidRequestDataException) e).getError(), e.getMessage());
        } else {
            LOGGER.log(Level.SEVERE, "Request failed", e);
            APIErrorCodes.Errors error = e instanceof DataAccessException
                    ? ((DataAccessException) e).getError() : APIErrorCodes.Errors.UNABLE_TO_PROCESS_REQUEST;
            response.writeError(500, error, e.getMessage());
        }
    }
}
