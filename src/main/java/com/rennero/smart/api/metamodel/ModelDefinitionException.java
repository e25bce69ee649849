package com.rennero.smart.api.metamodel;

/**
 * The resource model is incomplete or wrong.
 */
public class ModelDefinitionException extends Exception {

    public ModelDefinitionException(String message) {
        super(message);
    }

    public ModelDefinitionException(String message, Throwable cause) {
        super(message, cause);
    }
}
