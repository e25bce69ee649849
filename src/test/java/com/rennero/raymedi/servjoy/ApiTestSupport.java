/*
 * Shared by the API tests: one embedded Tomcat per JVM, started lazily by the first helper that
 * needs it and not stopped here. Tests use the default /servjoy deployment or add their own
 * context with deployModel. They call it through send and check the answer with json, or check the
 * database directly through db, sql and value.
 */
package com.rennero.raymedi.servjoy;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Comparator;
import java.util.Map;
import java.util.stream.Stream;

import org.apache.catalina.Context;
import org.apache.catalina.Lifecycle;
import org.apache.catalina.startup.ContextConfig;
import org.apache.catalina.startup.Tomcat;

/**
 * Runs the webapp (src/main/webapp) in embedded Tomcat 9 with naming on, so the DataSource comes
 * from META-INF/context.xml through DBCPResourceFactory, and sends it HTTP requests.
 */
public abstract class ApiTestSupport {

    protected static final ObjectMapper MAPPER = new ObjectMapper();
    private static final Path BASE = Paths.get("target", "tomcat-test").toAbsolutePath();
    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    private static Tomcat tomcat;
    private static int port;

    /**
     * Synchronized with the null check so tests on several threads start only one server.
     */
    private static synchronized void start() throws Exception {
        if (tomcat != null) {
            return;
        }
        if (Files.exists(BASE)) {
            try (Stream<Path> files = Files.walk(BASE)) {
                // Reverse path order deletes files before the folders holding them, since
                // File.delete fails on a non-empty folder; this clears databases and model files
                // from an earlier run.
                files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
        tomcat = new Tomcat();
        tomcat.setBaseDir(BASE.toString());
        // Port 0 lets the system pick a free port, read back after start.
        tomcat.setPort(0);
        // Naming is needed for the java:comp/env lookup in APIServlet.init.
        tomcat.enableNaming();
        tomcat.setAddDefaultWebXmlToWebapp(false);
        // Creates the default connector before start.
        tomcat.getConnector();
        tomcat.addWebapp("/servjoy", new File("src/main/webapp").getAbsolutePath());
        tomcat.start();
        port = tomcat.getConnector().getLocalPort();
    }

    /**
     * Deploys the webapp again at contextPath with the shipped model plus the given save queries
     * (resource name to keys), as a deployer would through the context parameter apiModel.
     */
    protected static void deployModel(String contextPath, Map<String, Map<String, String>> saveQueries) throws Exception {
        start();
        ObjectNode model;
        try (InputStream in = ApiTestSupport.class.getClassLoader().getResourceAsStream("api-model.json")) {
            model = (ObjectNode) MAPPER.readTree(in);
        }
        for (JsonNode resource : model.get("resources")) {
            // Keys of extra replace same-named keys of the shipped saveQueries; with creates that
            // object when the resource has none.
            Map<String, String> extra = saveQueries.get(resource.get("name").asText());
            if (extra != null) {
                ObjectNode queries = ((ObjectNode) resource).with("saveQueries");
                extra.forEach(queries::put);
            }
        }
        // contextPath must start with a slash; /custom writes custom-model.json under BASE.
        File modelFile = BASE.resolve(contextPath.substring(1) + "-model.json").toFile();
        MAPPER.writeValue(modelFile, model);
        ContextConfig config = new ContextConfig();
        // The listener passed here acts as the context's configuration listener, so it forwards
        // every event to ContextConfig after adding apiModel at configure start, in time for
        // APIServlet.init to read it.
        tomcat.addWebapp(tomcat.getHost(), contextPath, new File("src/main/webapp").getAbsolutePath(), event -> {
            if (Lifecycle.CONFIGURE_START_EVENT.equals(event.getType())) {
                ((Context) event.getLifecycle()).addParameter("apiModel", modelFile.getAbsolutePath());
            }
            config.lifecycleEvent(event);
        });
    }

    protected static HttpResponse<String> send(String method, String path, String body) throws Exception {
        start();
        // path includes the context path, e.g. /servjoy/api/users; a null body sends none.
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + path))
                .header("Content-Type", "application/json")
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
                .build();
        return CLIENT.send(request, HttpResponse.BodyHandlers.ofString());
    }

    protected static JsonNode json(HttpResponse<String> response) throws Exception {
        return MAPPER.readTree(response.body());
    }

    /** A connection to the stand-in database that the webapp uses. */
    protected static Connection db() throws Exception {
        // start comes first so its folder wipe cannot delete a database opened before the server.
        start();
        Class.forName("sqlserverstub.StandInDriver");
        return DriverManager.getConnection("jdbc:sqlserverstub:file:" + BASE + "/servjoy-db/servjoy;AUTO_SERVER=TRUE", "sa", "");
    }

    protected static void sql(String... statements) throws Exception {
        try (Connection connection = db(); Statement statement = connection.createStatement()) {
            for (String sql : statements) {
                // Statements run in the order given, on one connection.
                statement.execute(sql);
            }
        }
    }

    /** The first column of the first row, or null without rows. */
    protected static Object value(String query) throws Exception {
        try (Connection connection = db(); Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery(query)) {
            return resultSet.next() ? resultSet.getObject(1) : null;
        }
    }
}
