package com.rennero.common.tomcat;

import com.rennero.raymedi.common.util.BlowFishUtil;
import com.rennero.raymedi.common.util.ConnectionUtil;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;

import org.apache.tomcat.dbcp.dbcp2.BasicDataSource;
import org.apache.tomcat.dbcp.dbcp2.BasicDataSourceFactory;

/**
 * Application specific DataSource factory, extends from Tomcat specific BasicDataSourceFactory and
 * added extra functionality
 * Here we override the data source creation method to decrypt the user name and password
 * when data security is enabled, before providing to the tomcat DBCP implementation.
 */

public class DBCPResourceFactory extends BasicDataSourceFactory {

    private static String decPassword = null;

    private static String decUserName = null;

    private static String encPassword = null;

    private static String encUserName = null;

    private static final String KEY = "YOUR_BLOWFISH_KEY";

    /**
     * to obtain the decrypted password for the first time we have to decrypt the
     * password and provide the encrypted password and static field should be set
     * so that next time we need not have to decrypt again
     *
     * @param dsPass encrypted ds user password
     * @return decrypted password
     * @throws Exception
     */

    private static String getDecryptedPwd(String dsPass) throws Exception {
        // Decrypted once and kept while the same encrypted password is passed in; another one,
        // such as a second data source's, is decrypted in its turn.
        if (decPassword == null || !dsPass.equals(encPassword)) {
            decPassword = BlowFishUtil.decryptString(dsPass, KEY);
            encPassword = dsPass;
        }
        return decPassword;
    }

    /**
     * to obtain the decrypted ds user name for the first time we have to decrypt the
     * user name and provide the encrypted user name and static field should be set
     * so that next time we need not have to decrypt again
     *
     * @param userName encrypted ds user username
     * @return decrypted user name
     * @throws Exception
     */
    private static String getDecryptedUserName(String userName) throws Exception {
        // Cached the same way as the password.
        if (decUserName == null || !userName.equals(encUserName)) {
            decUserName = BlowFishUtil.decryptString(userName, KEY);
            encUserName = userName;
        }
        return decUserName;
    }

    @Override
    public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable environment) throws Exception {
        Object o = super.getObjectInstance(obj, name, nameCtx, environment);

        if (o != null) {
            BasicDataSource ds = (BasicDataSource) o;
            String dsPassword = ds.getPassword();
            String dsUserName = ds.getUsername();

            // Only the value "true", in any case, enables decryption; any other value, including
            // null, leaves the configured credentials unchanged.
            boolean isDataSecurityEnabled = "true".equalsIgnoreCase(ConnectionUtil.getDBConfigProperty("ds_enabled"));

            if (isDataSecurityEnabled) {
                // Credentials are replaced before the data source is returned, so the pool never
                // sees the encrypted values.
                ds.setPassword(getDecryptedPwd(dsPassword));
                ds.setUsername(getDecryptedUserName(dsUserName));
            }

            return ds;
        }

        // Null from the parent factory is passed on unchanged.
        return null;
    }
}
