package com.rennero.smart.api.metamodel;

import com.rennero.smart.api.util.APIErrorCodes;

/**
 * The request data can't be saved as sent; answered with status 400 and the message.
 */
public class InvalidRequestDataException extends Exception {

    private final APIErrorCodes.Errors error;

    public InvalidRequestDataException(APIErrorCodes.Errors error, String field, String message) {
        super(message);
        this.error = error;
    }

    public APIErrorCodes.Errors getError() {
        return error;
    }
}
