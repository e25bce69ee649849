package com.rennero.smart.api.core;

import java.io.IOException;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

/**
 * One API request: /api/{resource}[/{id}], its method and its JSON body.
 */
public class APIRequest {

    private final HttpServletRequest request;
    private final String resourceName;
    private final String id;
    private String body;

    public APIRequest(HttpServletRequest request) {
        this.request = request;
        String[] segments = getPathInfo().replaceAll("^/+|/+$", "").split("/+", 2);
        this.resourceName = segments[0];
        this.id = segments.length > 1 && !segments[1].isEmpty() ? segments[1] : null;
    }

    public String getPathInfo() {
        return request.getPathInfo() != null ? request.getPathInfo() : "";
    }

    public String getMethod() {
        return request.getMethod();
    }

    public String getResourceName() {
        return resourceName;
    }

    /** True when the path names an id after the resource. */
    public boolean isSearchById() {
        return id != null;
    }

    /** The path id: an Integer when it is a whole number, else the text. */
    public Object getId() {
        if (id != null && id.matches("-?\\d{1,9}")) {
            return Integer.valueOf(id);
        }
        return id;
    }

    /** The request body as text, read once. */
    public String getBody() throws IOException {
        if (body == null) {
            body = request.getReader().lines().collect(Collectors.joining("\n"));
        }
        return body;
    }
}
