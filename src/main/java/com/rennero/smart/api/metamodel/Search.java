package com.rennero.smart.api.metamodel;

/**
 * One search criterion of a read: the id given in the path.
 */
public class Search {

    private final Object value;

    public Search(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
