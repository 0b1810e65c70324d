package welroren.common;

/**
 * The general options of the configuration file, as far as the logger and its targets read them.
 * The property names are the getter names without "get" or "is".
 */
public class GeneralOptions
{
    private final PropertyUtil properties;



    public GeneralOptions( final PropertyUtil properties ) {
        this.properties = properties == null ? new PropertyUtil() : properties;
    }



    /**
     * The highest log level written (0 error ... 60 trace), or the given default.
     */
    public int getLogMaxLogType( final int defaultValue ) {
        return properties.getInt( "logMaxLogType", defaultValue );
    }



    public boolean isLogStdoutActive() {
        return properties.getBoolean( "logStdoutActive", true );
    }



    public boolean isLogFileActive() {
        return properties.getBoolean( "logFileActive", false );
    }



    /**
     * The folder of the log files; null means the folder the logger was given.
     */
    public String getLogDir() {
        return properties.getString( "logDir", null );
    }



    public String getLogFilename() {
        return properties.getString( "logFilename", "log.txt" );
    }



    /**
     * Whether a new log file is started each day.
     */
    public boolean isLogFilenameAlter() {
        return properties.getBoolean( "logFilenameAlter", false );
    }



    /**
     * Whether daily file names carry the whole date instead of the day of the month.
     */
    public boolean isLogFilenameDate() {
        return properties.getBoolean( "logFilenameDate", false );
    }



    /**
     * Whether the file of the previous day is gzipped after a daily change.
     */
    public boolean isLogGzip() {
        return properties.getBoolean( "logGzip", false );
    }



    /**
     * The language of the messages, e.g. "en" or "de"; "en" by default.
     */
    public String getLanguage() {
        return properties.getString( "language", "en" );
    }



    /**
     * The lowest TLS version of outgoing connections (1 = TLS 1.0 ... 4 = TLS 1.3); 3, TLS 1.2, by default.
     */
    public int getTlsMinVersionMinor() {
        return properties.getInt( "tlsMinVersionMinor", 3 );
    }



    /**
     * The highest TLS version of outgoing connections (1 = TLS 1.0 ... 4 = TLS 1.3); 4, TLS 1.3, by default.
     */
    public int getTlsMaxVersionMinor() {
        return properties.getInt( "tlsMaxVersionMinor", 4 );
    }



    /**
     * The URL of the proxy auto-configuration script, or null for none.
     */
    public String getProxyAutoConfUrl() {
        return properties.getString( "proxyAutoConfUrl", null );
    }



    /**
     * The HTTPS proxies as "PROXY host:port" entries separated by ";", or null for none.
     */
    public String getProxyHttpsList() {
        return properties.getString( "proxyHttpsList", null );
    }



    /**
     * The hosts reached without the HTTPS proxy, separated by commas, or null for none.
     */
    public String getProxyHttpsBypass() {
        return properties.getString( "proxyHttpsBypass", null );
    }



    /**
     * The user name for the HTTPS proxies, or null for none.
     */
    public String getProxyHttpsUser() {
        return properties.getString( "proxyHttpsUser", null );
    }



    /**
     * The password for the HTTPS proxies, or null for none.
     */
    public String getProxyHttpsPassword() {
        return properties.getString( "proxyHttpsPassword", null );
    }



    /**
     * Whether the user is never asked for a proxy password.
     */
    public boolean isNeverAskUserForProxyPassword() {
        return properties.getBoolean( "neverAskUserForProxyPassword", false );
    }



    /**
     * The URL records are posted to as JSON, or null for no Logstash target.
     */
    public String getLogstashUrl() {
        return properties.getString( "logstashUrl", null );
    }



    /**
     * The width of the document view dialog in pixels.
     */
    public int getShowDocDialogWidth() {
        return properties.getInt( "showDocDialogWidth", 800 );
    }



    /**
     * The height of the document view dialog in pixels.
     */
    public int getShowDocDialogHeight() {
        return properties.getInt( "showDocDialogHeight", 600 );
    }



    /**
     * The background colour of dialogs closed with OK, from "#rrggbb"; white by default.
     */
    public java.awt.Color getOkDialogDlgBgColor() {
        return java.awt.Color.decode( properties.getString( "okDialogDlgBgColor", "#ffffff" ) );
    }



    /**
     * The name of the property holding the certificate file of the over-signature time-stamp server at the index.
     */
    public static String getOversigTimestampServerCertFilePropName( final int index ) {
        return "oversigTimeStampServerCertFilename" + index;
    }



    /**
     * The certificate file of the over-signature time-stamp server at the index, or null.
     */
    public String getOversigTimeStampServerCertFilename( final int index ) {
        return properties.getString( "oversigTimeStampServerCertFilename" + index, null );
    }



    /**
     * The key file of the over-signature time-stamp server at the index, or null.
     */
    public String getOversigTimeStampServerKeyFilename( final int index ) {
        return properties.getString( "oversigTimeStampServerKeyFilename" + index, null );
    }
}
