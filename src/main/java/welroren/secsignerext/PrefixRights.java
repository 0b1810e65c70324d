package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The data process rights below a right prefix, e.g. all rights
 * "welroren.secsignid.rest.v1.User.*" of the REST resource /rest/v1/User. The rights are
 * registered at setup, so a list once found is kept per prefix.
 */
public final class PrefixRights {

    private static final Map<String, String[]> RIGHTS_BY_PREFIX = new ConcurrentHashMap<>();

    private PrefixRights() {
    }

    /**
     * The full names of the rights below the prefix (without the prefix itself), or null when they
     * cannot be read.
     */
    public static String[] getRightsForPrefix(String prefix, Connection connection) {
        final String[] cached = RIGHTS_BY_PREFIX.get(prefix);
        if (cached != null) {
            return cached;
        }
        try {
            final List<String> names = new DataProcessBl(RequestContext.current(), DaoConfig.getInstance()).findNamesBelow(prefix, connection);
            names.remove(prefix);
            final String[] rights = names.toArray(new String[0]);
            if (rights.length > 0) {
                RIGHTS_BY_PREFIX.put(prefix, rights);
            }
            return rights;
        } catch (SQLException e) {
            Logger.logStackTraceWithMessage(e, "Cannot read the data process rights below '" + prefix + "'.");
            return null;
        }
    }
}
