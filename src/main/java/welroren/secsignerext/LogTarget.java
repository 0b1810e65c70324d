/*
 * Fans each log record out to a set of sub-targets: a Logstash sender when a Logstash URL is
 * configured, and a log file writer when file logging is active. When options are given, the
 * public constructor builds the sub-targets, prints a start line to stdout and dispatches that
 * line through them. dispatch and close iterate over the sub-targets, and the file target alone
 * receives attributes and answers path queries. LogFileTarget and LogstashTarget extend this class
 * through the protected constructor and override dispatch and close with their own queues.
 */
package welroren.secsignerext;

import java.io.File;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import welroren.common.GeneralOptions;

public class LogTarget
{
    /**
     * An empty array makes dispatch and close no-ops for the sub-targets themselves and for a
     * composite built with null options.
     */
    private LogTarget[] targets = new LogTarget[0];

    private LogFileTarget fileTarget;



    public LogTarget( final GeneralOptions options, final File logdir ) {
        if( options != null ) {
            final List<LogTarget> targetList = new ArrayList<>();
            if( null != options.getLogstashUrl() ) {
                targetList.add( new LogstashTarget( options ) );
            }
            if( options.isLogFileActive() ) {
                // The file target is kept separately as well, so that attribute and path calls can
                // reach it.
                fileTarget = new LogFileTarget( options, logdir );
                targetList.add( fileTarget );
            }
            targets = targetList.toArray( new LogTarget[0] );
            // For file logging without Logstash, this gives "Log messages to folder '<dir>' and do
            // not log messages to Logstash. Log level according to the properties file: N."
            String startMsg = ( options.isLogFileActive() ? "L" : "Do not l" ) + "og messages to folder '" +
                    getLogFile() + "' and " +
                    ( null != options.getLogstashUrl() ? "" : "do not " ) +
                    "log messages to Logstash. Log level according to the properties file: " +
                    options.getLogMaxLogType( 20 ) + ".";
            // Level 50, printed straight to stdout, because the Logger that owns this target is
            // not set up yet.
            AuditRecord record = new AuditRecord( 50, startMsg, Thread.currentThread().getName() );
            new PrintWriter( new OutputStreamWriter( System.out, StandardCharsets.UTF_8 ), true ).
                println( Logger.formatLine( record, 50 ) );
            dispatch( record );
        }
    }



    /**
     * Lets subclasses skip building sub-targets.
     */
    protected LogTarget() {
    }



    public void putAttribute( final String key, final String value ) {
        if( null != fileTarget ) {
            fileTarget.putAttribute( key, value );
        }
    }



    protected static AuditRecord startMarker() {
        return new AuditRecord( 20, "**************** START LOGGING ****************", Thread.currentThread().getName() );
    }



    protected static AuditRecord javaVersionMarker() {
        return new AuditRecord( 20, "Java version is " + System.getProperty( "java.version" ), Thread.currentThread().getName() );
    }



    public File getLogFile() {
        return fileTarget == null ? null : fileTarget.getLogFile();
    }



    public String getLogFilePath() {
        return fileTarget == null ? null : fileTarget.getLogFilePath();
    }



    protected void dispatch( final AuditRecord logEvent ) {
        for( LogTarget target : targets ) {
            target.dispatch( logEvent );
        }
    }



    protected void close() {
        for( LogTarget target : targets ) {
            target.close();
        }
    }



    /**
     * getCreatedAt holds the name of the creating thread. Records made on a target's own worker
     * thread are skipped by both run loops and by Logger's stdout echo.
     */
    protected static boolean isInternalRecord( final AuditRecord record ) {
        boolean returnValue = false;
        String thread = record.getCreatedAt();
        // Records created by the threads of the log targets themselves.
        if( thread.startsWith( "LogstashMgr-" ) || thread.startsWith( "LogfileMgr-" ) ) {
            returnValue = true;
        }
        return returnValue;
    }
}
