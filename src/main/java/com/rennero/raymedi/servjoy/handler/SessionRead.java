/*
 * Reads sessions through the default read path unless a GET_SESSIONS_QRY save query is configured.
 * In that case no query runs, and the response is status 200 carrying the NO_RECORDS error code
 * text written raw.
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

public class SessionRead extends DefaultAPIRead {
    private static final Logger LOGGER = Logger.getLogger("SessionRead.class");
    private Map<String, String> saveQueries = new HashMap<String, String>();

    @Override
    protected void processRead(APIRequest request, APIResponse response) throws IOException, SQLException,
	DataAccessException, ModelDefinitionException {
	saveQueries = getSaveQueries();
	// Only the presence of the configured query is checked; its SQL text is not executed here.
	if (saveQueries.get("GET_SESSIONS_QRY") != null) {
	    SerializerInterface serializer = response.getSerializer();
	    // Without a serializer nothing can be written, so the request path is logged and the read
	    // fails.
	    if (serializer == null) {
		LOGGER.log(Level.INFO, "Null serializer found for request" + request.getPathInfo());
		throw new DataAccessException("Null serializer found");
	    }
	    response.setStatus(200);
	    serializer.writeRaw(APIErrorCodes.Errors.NO_RECORDS.toString());
	}

	else {
	    super.processRead(request, response);
	}

    }
}
