package com.rennero.smart.api.metamodel;

import java.util.HashMap;
import java.util.Map;

/**
 * One resource of the model: its name (the first path segment), the handler class that serves
 * it, the read query of a read handler, and the save queries that configure its handler.
 */
public class Resource {

    private String name;
    private String handler;
    private String readQuery;
    private Map<String, String> saveQueries = new HashMap<String, String>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getHandler() {
        return handler;
    }

    public void setHandler(String handler) {
        this.handler = handler;
    }

    public String getReadQuery() {
        return readQuery;
    }

    public void setReadQuery(String readQuery) {
        this.readQuery = readQuery;
    }

    public Map<String, String> getSaveQueries() {
        return saveQueries;
    }

    public void setSaveQueries(Map<String, String> saveQueries) {
        this.saveQueries = saveQueries != null ? saveQueries : new HashMap<String, String>();
    }
}
