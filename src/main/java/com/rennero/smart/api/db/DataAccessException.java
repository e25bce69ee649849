/*
 * Carries the error code that APIHandler.writeError puts in the 500 body, next to the exception
 * message.
 */
package com.rennero.smart.api.db;

import com.rennero.smart.api.util.APIErrorCodes;

/**
 * A failure while reading or saving data; answered with status 500.
 */
public class DataAccessException extends Exception {

    private final APIErrorCodes.Errors error;

    public DataAccessException(String message) {
        // Without an explicit code the body uses UNABLE_TO_PROCESS_REQUEST.
        this(message, APIErrorCodes.Errors.UNABLE_TO_PROCESS_REQUEST, null);
    }

    public DataAccessException(String message, Throwable cause) {
        this(message, APIErrorCodes.Errors.UNABLE_TO_PROCESS_REQUEST, cause);
    }

    public DataAccessException(String message, APIErrorCodes.Errors error, Throwable cause) {
        super(message, cause);
        this.error = error;
    }

    public APIErrorCodes.Errors getError() {
        return error;
    }
}
