package welroren.secsignerext;

/**
 * Names of the registrable plugin types (PluginReg.pluginType, values 1 to 7).
 */
public final class PluginTypeUtils {

    private PluginTypeUtils() {
    }

    /**
     * Name of a plugin type, e.g. 1 gives "ATLASSIAN"; an unknown type gives "UNKNOWN(n)".
     */
    public static String getName(int pluginType) {
        switch (pluginType) {
        case 1:
            return "ATLASSIAN";
        case 2:
            return "NEXTCLOUD";
        case 3:
            return "SHIBBOLETH";
        case 4:
            return "CUSTOM";
        case 5:
            return "TYPO3";
        case 6:
            return "ADFS";
        case 7:
            return "KEYCLOAK";
        default:
            return "UNKNOWN(" + pluginType + ")";
        }
    }

    /**
     * Name of a stored plugin type; null gives null.
     */
    public static String getPluginTypeName(Long pluginType) {
        return pluginType == null ? null : getName(pluginType.intValue());
    }
}
