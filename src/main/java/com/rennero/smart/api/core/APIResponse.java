package com.rennero.smart.api.core;

import com.rennero.smart.api.serializer.JSONSerializer;
import com.rennero.smart.api.serializer.SerializerInterface;
import com.rennero.smart.api.util.APIErrorCodes;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

/**
 * The status and JSON body of an API answer, sent to the servlet response by send().
 */
public class APIResponse {

    private final HttpServletResponse response;
    private final JSONSerializer serializer = new JSONSerializer();
    private int status = HttpServletResponse.SC_OK;

    public APIResponse(HttpServletResponse response) {
        this.response = response;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public SerializerInterface getSerializer() {
        return serializer;
    }

    /** Replaces what was written with the error body of the code and message. */
    public void writeError(int errorStatus, APIErrorCodes.Errors error, String message) {
        status = errorStatus;
        serializer.reset();
        serializer.writeRaw(error.toJson(message));
    }

    public void send() throws IOException {
        response.setStatus(status);
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        response.getWriter().write(serializer.toString());
    }
}
