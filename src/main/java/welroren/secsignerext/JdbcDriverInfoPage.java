/*
 * Fills a setup wizard page with the server's configuration properties and with JDBC driver
 * details for each of four database types: the driver jars found on disk and the versions they
 * support. Each property value and its enabled flag become %name% and %Enabled_name% placeholders.
 * addJdbcDriverInfo adds one JSON-like placeholder per database type to the same map. All
 * placeholders are then replaced in the page in one pass.
 */
package welroren.secsignerext;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JdbcDriverInfoPage extends HtmlPage {

    public JdbcDriverInfoPage(SetupWizardRequestHandler wizard, String pageName) {
        super(wizard, pageName, null);
    }

    @Override
    protected void fillPlaceholders(StringBuilder page) {
        Map<String, Map<String, Object>> properties = PropertyRestEndpoint.getProperties();
        Map<String, String> patterns = new HashMap<>();
        for (Map prop : properties.values()) {
            String name = (String) prop.get("name");
            // String.valueOf turns a missing value into the text "null" instead of failing.
            String value = String.valueOf(prop.get("value"));
            patterns.put("%" + name + "%", value);
            patterns.put("%Enabled_" + name + "%", String.valueOf(prop.get("enabled")));
        }
        addJdbcDriverInfo(patterns);
        StringUtil.replacePatternsFlagged(page, patterns, false);
    }

    private static void addJdbcDriverInfo(Map<String, String> patterns) {
        final String[] databases = {"mysql", "sqlserver", "oracle", "postgresql"};
        // The path is relative to the process's working directory, so the first type is looked up
        // in <working dir>/lib/mysql.
        String str = System.getProperty("user.dir") + "/lib/";

        for (String databaseType : databases) {
            File f = new File(str + databaseType);
            // The error is only logged. listFiles on a missing directory returns null, so this
            // type ends up with an empty jar list.
            if (!f.exists()) {
                Logger.logError("Can't read jdbc driver files for " + databaseType + ". Path does not exist: " + str + databaseType);
            }
            File[] files = f.listFiles((dir, name) -> name.endsWith(".jar"));
            List<String> jars = new ArrayList<>(0);
            if (files != null) {
                jars = new ArrayList<>(files.length);
                for (File file : files) {
                    jars.add(file.getName());
                }
            }
            String driverInfo = "";
            String serverInfo = "";
            Map<String, String> supportedDatabases = new HashMap<>();
            try {
                List<String> lines = Files.readAllLines(Paths.get(str + databaseType + "/database-and-java-versions-supported.txt"));
                for (String line : lines) {
                    // A later line with the same prefix overwrites an earlier one, so the last
                    // matching line is kept.
                    if (line.startsWith("JDBC driver supports Database versions")) {
                        driverInfo = line;
                        continue;
                    } else if (line.startsWith("SecSign-ID-Server supports Database")) {
                        serverInfo = line;
                        continue;
                    } else if (line.isEmpty()) {
                        continue;
                    }
                    for (String jar : jars) {
                        if (line.startsWith(jar)) {
                            // The version is the rest of the line after the jar name, trimmed.
                            // With jar x.jar, the line "x.jar  8.0 and later" gives "8.0 and
                            // later". A jar name alone on a line adds nothing.
                            String version = line.substring(jar.length()).trim();
                            if (!version.isEmpty()) {
                                supportedDatabases.put(jar, version);
                            }
                        }
                    }
                }
            } catch (IOException e) {
                // If the file is missing or unreadable, both info lines stay empty and no versions
                // are found, but the jar list is still written out.
                Logger.logError("Can't read jdatabase-and-java-versions-supported.txt for " + databaseType + ":" + e);
            }

            // Produces text such as {"jars":[['x.jar','8.0'],], "driverinfo":'...',
            // "serverinfo":'...'}. The version entry is left out for a jar with no matching line.
            String json = "{\"jars\":[";
            for (String jar : jars) {
                json += "['" + jar + "'" + (supportedDatabases.containsKey(jar) ? ",'" + supportedDatabases.get(jar) + "'" : "") + "],";
            }
            json += "], \"driverinfo\":'" + driverInfo + "', \"serverinfo\":'" + serverInfo + "'}";

            // One key per database type, for example %jdbc-driver-info-oracle%.
            patterns.put("%jdbc-driver-info-" + databaseType + "%", json);
        }
    }
}
