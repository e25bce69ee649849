/*
 * Routes each /api request to a handler chosen by the resource model and sends its JSON answer.
 * init loads the model into the resources map and looks up the DataSource once. service then only
 * reads that map: it creates a fresh handler per request, hands it a connection through init and
 * lets processRequest fill the APIResponse. service ends with send(), whether the answer is the
 * handler's, a 404 for an unknown resource or a 500 for a connection or reflection failure.
 */
package com.rennero.smart.api.core;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.rennero.smart.api.handler.APIHandler;
import com.rennero.smart.api.metamodel.ModelDefinitionException;
import com.rennero.smart.api.metamodel.Resource;
import com.rennero.smart.api.util.APIErrorCodes;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

/**
 * The API's one servlet, mapped to /api/*. It serves each request with a new handler of the
 * resource named by the first path segment, on a connection of the jdbc/servjoy DataSource.
 * The resource model is api-model.json on the classpath, or the file named by the context
 * parameter apiModel.
 */
public class APIServlet extends HttpServlet {

    private static final Logger LOGGER = Logger.getLogger("APIServlet.class");

    /**
     * Maps resource name to resource and is filled only during init, so later reads need no
     * locking; a name listed twice in the model keeps its last entry.
     */
    private final Map<String, Resource> resources = new HashMap<String, Resource>();
    private DataSource dataSource;

    @Override
    public void init() throws ServletException {
        // When apiModel is set, that file is read and the classpath copy is ignored; a missing
        // file fails startup.
        String modelFile = getServletContext().getInitParameter("apiModel");
        try (InputStream in = modelFile != null ? new FileInputStream(modelFile)
                : getClass().getClassLoader().getResourceAsStream("api-model.json")) {
            // The model loads before the JNDI lookup, so a bad model is reported even where no
            // DataSource is bound; any failure here keeps the servlet out of service.
            loadModel(in);
            dataSource = (DataSource) new InitialContext().lookup("java:comp/env/jdbc/servjoy");
        } catch (IOException | ModelDefinitionException | NamingException e) {
            throw new ServletException("Unable to start the API", e);
        }
    }

    private void loadModel(InputStream in) throws IOException, ModelDefinitionException {
        if (in == null) {
            throw new ModelDefinitionException("Resource model not found");
        }
        ObjectMapper mapper = new ObjectMapper();
        JsonNode model = mapper.readTree(in);
        List<Resource> list = mapper.convertValue(model.path("resources"), new TypeReference<List<Resource>>() { });
        for (Resource resource : list) {
            if (resource.getName() == null || resource.getHandler() == null) {
                throw new ModelDefinitionException("A resource needs a name and a handler");
            }
            try {
                // Loading the handler class now turns a wrong class name into a startup failure
                // instead of an error on the first request.
                if (!APIHandler.class.isAssignableFrom(Class.forName(resource.getHandler()))) {
                    throw new ModelDefinitionException("Not a handler: " + resource.getHandler());
                }
            } catch (ClassNotFoundException e) {
                throw new ModelDefinitionException("No handler class for " + resource.getName(), e);
            }
            resources.put(resource.getName(), resource);
        }
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        APIRequest request = new APIRequest(req);
        APIResponse response = new APIResponse(resp);
        Resource resource = resources.get(request.getResourceName());
        // Covers an unknown name and an empty path: /api/ yields the resource name "", which no
        // entry has.
        if (resource == null) {
            response.writeError(404, APIErrorCodes.Errors.RESOURCE_NOT_FOUND,
                    "No resource " + request.getResourceName());
        } else {
            // The connection closes when the handler returns, so a handler must not keep it, or
            // anything opened from it, past processRequest.
            try (Connection connection = dataSource.getConnection()) {
                APIHandler handler = (APIHandler) Class.forName(resource.getHandler())
                        .getDeclaredConstructor().newInstance();
                handler.init(resource, connection);
                handler.processRequest(request, response);
            } catch (SQLException | ReflectiveOperationException e) {
                LOGGER.log(Level.SEVERE, "Request failed", e);
                // writeError resets the serializer, so a close failure after the handler wrote its
                // body replaces that body with this 500.
                response.writeError(500, APIErrorCodes.Errors.UNABLE_TO_PROCESS_REQUEST, e.getMessage());
            }
        }
        response.send();
    }
}
