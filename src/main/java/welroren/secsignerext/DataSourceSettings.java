package welroren.secsignerext;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**
 * The settings of a direct, unpooled connection to a database server, as used by the setup step
 * (for example to create the database before any pool can reach it).
 */
public class DataSourceSettings {

    private final String serverUrl;
    private final Properties properties;
    private String databaseName;

    /**
     * @param serverUrl JDBC URL of the server without database name, ending in '/'
     * @param properties connection properties (user, password, ...)
     */
    public DataSourceSettings(String serverUrl, Properties properties) {
        this.serverUrl = serverUrl;
        this.properties = properties;
    }

    public void setDatabaseName(String databaseName) {
        this.databaseName = databaseName;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    /**
     * Opens a connection to the configured database, or to the server's default database if no
     * database name is set.
     */
    public Connection openConnection() throws SQLException {
        String url = serverUrl + (databaseName == null ? "" : databaseName);
        return DriverManager.getConnection(url, properties);
    }
}
