/*
 * STAND-IN, not the real thing: a JDBC driver that plays the SQL Server database of the point of
 * sale, which can't be had here, on H2 in MSSQLServer mode. Its URLs are jdbc:sqlserverstub:<h2 url
 * without the jdbc:h2: prefix>. The first connection to a database runs schema.sql and registers the
 * stored procedures of StoredProcedures. The one SQL it rewrites is convert(varchar, x, 23) to
 * convert(varchar, x), as H2 has no style argument and gives yyyy-MM-dd for a DATE anyway.
 */
package sqlserverstub;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class StandInDriver implements Driver {

    private static final String PREFIX = "jdbc:sqlserverstub:";
    private static final String H2_SETTINGS = ";MODE=MSSQLServer;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE";
    private static final Pattern CONVERT_STYLE_23 = Pattern.compile(
            "(?i)convert\\s*\\(\\s*varchar\\s*,\\s*([^,()]+?)\\s*,\\s*23\\s*\\)");
    private static final Set<String> PREPARED = new HashSet<String>();
    private static final org.h2.Driver H2 = new org.h2.Driver();

    static {
        try {
            DriverManager.registerDriver(new StandInDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        String h2Url = "jdbc:h2:" + url.substring(PREFIX.length()) + H2_SETTINGS;
        Connection connection = H2.connect(h2Url, info);
        prepareDatabase(h2Url, connection);
        return (Connection) Proxy.newProxyInstance(StandInDriver.class.getClassLoader(),
                new Class<?>[] {Connection.class}, (proxy, method, args) -> {
                    if (args != null && args.length > 0 && args[0] instanceof String) {
                        args[0] = CONVERT_STYLE_23.matcher((String) args[0]).replaceAll("convert(varchar, $1)");
                    }
                    try {
                        return method.invoke(connection, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                });
    }

    /** Runs schema.sql and creates the procedure aliases, once a database and JVM. */
    private static synchronized void prepareDatabase(String h2Url, Connection connection) throws SQLException {
        if (!PREPARED.add(h2Url)) {
            return;
        }
        try (Statement statement = connection.createStatement()) {
            statement.execute("RUNSCRIPT FROM 'classpath:/schema.sql'");
            for (Method method : StoredProcedures.class.getDeclaredMethods()) {
                if (Modifier.isPublic(method.getModifiers())) {
                    statement.execute("CREATE ALIAS IF NOT EXISTS " + method.getName() + " FOR \""
                            + StoredProcedures.class.getName() + "." + method.getName() + "\"");
                }
            }
        } catch (SQLException e) {
            PREPARED.remove(h2Url);
            throw e;
        }
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
