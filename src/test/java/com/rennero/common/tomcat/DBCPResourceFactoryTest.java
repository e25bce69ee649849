/*
 * Checks that DBCPResourceFactory builds a BasicDataSource that decrypts its credentials when
 * dbconfig.properties sets ds_enabled=true and uses them as written when the file is absent. Each
 * test builds a JNDI Reference of data source settings and asks the factory for the object while
 * the context class loader points at a chosen folder. It then checks the credentials and opens a
 * connection.
 */
package com.rennero.common.tomcat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.naming.Reference;
import javax.naming.StringRefAddr;

import org.apache.tomcat.dbcp.dbcp2.BasicDataSource;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DBCPResourceFactoryTest {

    /**
     * Uses the same transformation, UTF-8 key bytes and Base64 text that
     * BlowFishUtil.decryptString expects, so the decrypted-credential assertions hold only when
     * the factory decrypts with this key.
     */
    static String encrypt(String text) throws Exception {
        Cipher cipher = Cipher.getInstance("Blowfish/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("YOUR_BLOWFISH_KEY".getBytes(StandardCharsets.UTF_8), "Blowfish"));
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    /** The DataSource that the factory builds for these settings, with dbconfig.properties from the given folder. */
    static BasicDataSource dataSource(URL[] configFolder, String url, String username, String password) throws Exception {
        Class.forName("sqlserverstub.StandInDriver");
        // Opens and closes one connection through DriverManager with the plain credentials before
        // the factory takes part.
        DriverManager.getConnection(url, "pos", "s3cret").close();
        Reference reference = new Reference("javax.sql.DataSource");
        reference.add(new StringRefAddr("driverClassName", "sqlserverstub.StandInDriver"));
        reference.add(new StringRefAddr("url", url));
        reference.add(new StringRefAddr("username", username));
        reference.add(new StringRefAddr("password", password));
        Thread thread = Thread.currentThread();
        ClassLoader loader = thread.getContextClassLoader();
        // A null parent leaves only configFolder on this loader, so ConnectionUtil finds
        // dbconfig.properties there or, with no URLs, not at all.
        thread.setContextClassLoader(new URLClassLoader(configFolder, null));
        try {
            return (BasicDataSource) new DBCPResourceFactory().getObjectInstance(reference, null, null, null);
        } finally {
            // Restored in finally so a failing factory does not leave the test thread on the
            // temporary loader.
            thread.setContextClassLoader(loader);
        }
    }

    @Test
    void encryptedCredentialsAreDecryptedWhenEnabled(@TempDir Path config) throws Exception {
        Files.writeString(config.resolve("dbconfig.properties"), "ds_enabled=true\n");
        BasicDataSource dataSource = dataSource(new URL[] {config.toUri().toURL()},
                "jdbc:sqlserverstub:mem:secured;DB_CLOSE_DELAY=-1", encrypt("pos"), encrypt("s3cret"));
        assertEquals("pos", dataSource.getUsername());
        try (Connection connection = dataSource.getConnection()) {
            assertTrue(connection.isValid(1));
        }
        dataSource.close();
        // A second data source with other credentials and another database shows that each value
        // is decrypted on its own, not taken from the first.
        BasicDataSource other = dataSource(new URL[] {config.toUri().toURL()},
                "jdbc:sqlserverstub:mem:other;DB_CLOSE_DELAY=-1", encrypt("cashier"), encrypt("t1ll"));
        assertEquals(java.util.List.of("cashier", "t1ll"), java.util.List.of(other.getUsername(), other.getPassword()));
    }

    @Test
    void plainCredentialsAreUsedAsWrittenWithoutTheSetting() throws Exception {
        // With no folder the setting is absent, so the credentials stay as written.
        BasicDataSource dataSource = dataSource(new URL[0], "jdbc:sqlserverstub:mem:plain;DB_CLOSE_DELAY=-1", "pos", "s3cret");
        assertEquals("s3cret", dataSource.getPassword());
        try (Connection connection = dataSource.getConnection()) {
            assertTrue(connection.isValid(1));
        }
        dataSource.close();
    }
}
