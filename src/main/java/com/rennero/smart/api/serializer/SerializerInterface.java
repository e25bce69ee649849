package com.rennero.smart.api.serializer;

/**
 * Writes the response body.
 */
public interface SerializerInterface {

    void writeRaw(String text);

    /** Opens a record: {"name" */
    void writeRecordStart(String name);

    /** Closes a record: } */
    void writeRecordEnd(String name);
}
