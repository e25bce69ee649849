package com.rennero.smart.api.serializer;

/**
 * Collects the JSON body of a response until it is sent.
 */
public class JSONSerializer implements SerializerInterface {

    private final StringBuilder body = new StringBuilder();

    @Override
    public void writeRaw(String text) {
        body.append(text);
    }

    @Override
    public void writeRecordStart(String name) {
        body.append("{\"").append(name).append('"');
    }

    @Override
    public void writeRecordEnd(String name) {
        body.append('}');
    }

    /** Drops what was written, e.g. before an error body replaces it. */
    public void reset() {
        body.setLength(0);
    }

    @Override
    public String toString() {
        return body.toString();
    }
}
