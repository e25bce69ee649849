/*
 * Answers a read with a fixed no-records code whenever GET_CLASSIFIER_QRY is configured, and
 * otherwise performs the default read. Only the key's presence matters; its query text is not run.
 */
package com.rennero.raymedi.servjoy.handler;

import com.rennero.smart.api.core.APIRequest;
import com.rennero.smart.api.core.APIResponse;
import com.rennero.smart.api.db.DataAccessException;
import com.rennero.smart.api.handler.DefaultAPIRead;
import com.rennero.smart.api.metamodel.ModelDefinitionException;
import com.rennero.smart.api.serializer.SerializerInterface;
import com.rennero.smart.api.util.APIErrorCodes;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ClassifierRead extends DefaultAPIRead {

    private static final Logger LOGGER = Logger.getLogger("ClassifierRead.class");
    
    private Map<String, String> saveQueries = new HashMap<String, String>();

    @Override
    protected void processRead(APIRequest request, APIResponse response)
            throws IOException, SQLException, DataAccessException, ModelDefinitionException {
        saveQueries = getSaveQueries();
        if (saveQueries.get("GET_CLASSIFIER_QRY") != null) {
            SerializerInterface serializer = response.getSerializer();
            // A missing serializer is logged with the request path and raised as
            // DataAccessException, since there is nothing to write the reply with.
            if (serializer == null) {
                LOGGER.log(Level.INFO, "Null serializer found for request" + request.getPathInfo());
                throw new DataAccessException("Null serializer found");
            }

            // The reply is status 200 with the raw NO_RECORDS code as its body, not an error
            // status.
            response.setStatus(200);
            serializer.writeRaw(APIErrorCodes.Errors.NO_RECORDS.toString());
        } else {
            super.processRead(request, response);
        }

    }
}
