package com.rennero.raymedi.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * Reads the database settings in dbconfig.properties, found through the context class loader.
 */
public class ConnectionUtil {

    private static final String DB_CONFIG = "dbconfig.properties";

    /** The setting's value, or null when it or the file is missing. */
    public static String getDBConfigProperty(String name) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = ConnectionUtil.class.getClassLoader();
        }
        Properties properties = new Properties();
        try (InputStream in = loader.getResourceAsStream(DB_CONFIG)) {
            if (in != null) {
                properties.load(in);
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Unable to read " + DB_CONFIG, e);
        }
        return properties.getProperty(name);
    }
}
