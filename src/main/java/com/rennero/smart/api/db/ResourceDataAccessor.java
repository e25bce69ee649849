package com.rennero.smart.api.db;

/**
 * Handed to the save methods of a handler; the handlers here do their own data access.
 */
public class ResourceDataAccessor {
}
