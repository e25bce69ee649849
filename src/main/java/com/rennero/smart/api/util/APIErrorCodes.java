/*
 * Pairs each error code with a default message and renders both as a JSON error body through
 * Jackson, so quotes or newlines in a message are escaped.
 */
package com.rennero.smart.api.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Error codes of the API. Each code's toString() is its JSON error body.
 */
public class APIErrorCodes {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    public enum Errors {
        NO_RECORDS("No records found"),
        INVALID_REQUEST_DATA("Invalid request data"),
        DUPLICATE_KEY_FOUND("Duplicate key found"),
        UNABLE_TO_PROCESS_REQUEST("Unable to process request"),
        RESOURCE_NOT_FOUND("Resource not found");

        private final String message;

        Errors(String message) {
            this.message = message;
        }

        /**
         * The JSON error body with this code and the given message, e.g.
         * {"error":{"code":"NO_RECORDS","message":"No records found"}}.
         */
        public String toJson(String errorMessage) {
            // Insertion order keeps code ahead of message in the output.
            Map<String, Object> error = new LinkedHashMap<String, Object>();
            error.put("code", name());
            // A null message, as from an exception without one, falls back to the code's default
            // text.
            error.put("message", errorMessage != null ? errorMessage : message);
            try {
                return MAPPER.writeValueAsString(Collections.singletonMap("error", error));
            } catch (JsonProcessingException e) {
                // Wrapped unchecked so callers need no catch.
                throw new IllegalStateException(e);
            }
        }

        @Override
        public String toString() {
            // This is the body DefaultAPIRead writes when no rows match.
            return toJson(message);
        }
    }
}
