package welroren.common;

import java.util.Properties;

/**
 * The properties of a configuration file, with typed reads. Options classes such as
 * GeneralOptions and ServerConfig are built on one of these.
 */
public class PropertyUtil extends Properties
{
    private static final long serialVersionUID = 20250101001L;



    /**
     * Returns the trimmed value, or the default when the property is missing or blank.
     */
    public String getString( final String key, final String defaultValue ) {
        String value = getProperty( key );
        if( value == null || value.trim().isEmpty() ) {
            return defaultValue;
        }
        return value.trim();
    }



    /**
     * Returns the value as int, or the default when the property is missing, blank or no number.
     */
    public int getInt( final String key, final int defaultValue ) {
        String value = getString( key, null );
        if( value == null ) {
            return defaultValue;
        }
        try {
            return Integer.parseInt( value );
        } catch( NumberFormatException e ) {
            return defaultValue;
        }
    }



    /**
     * "true", "yes", "on" and "1" count as true, any other value as false; a missing or blank
     * property gives the default.
     */
    public boolean getBoolean( final String key, final boolean defaultValue ) {
        String value = getString( key, null );
        if( value == null ) {
            return defaultValue;
        }
        return "true".equalsIgnoreCase( value ) || "yes".equalsIgnoreCase( value ) ||
                "on".equalsIgnoreCase( value ) || "1".equals( value );
    }
}
