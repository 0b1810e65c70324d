/*
 * Sends log records to a Logstash HTTP endpoint as JSON, on a daemon worker thread of its own.
 * dispatch appends to an unbounded queue and wakes the worker; dequeue blocks until a record
 * arrives, and run posts each record that does not come from a log target thread. close sets the
 * stop flag; the worker first drains what is queued, then stops. The queue and the flag are shared
 * between callers and the worker under this object's monitor.
 */
package welroren.secsignerext;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import welroren.common.GeneralOptions;

/**
 * Logs to Logstash.
 */
public class LogstashTarget extends LogTarget implements Runnable
{
    /**
     * Read in dequeue only once the queue is empty, so records queued before close are still sent.
     */
    private volatile boolean stopped;

    private LinkedList<AuditRecord> queue = new LinkedList<>();

    private String url;



    /**
     * Constructor of the class, which creates the logging target for Logstash.
     */
    public LogstashTarget( final GeneralOptions options ) {
        // options must not be null. LogTarget only builds this target when a Logstash URL is set.
        url = options.getLogstashUrl();
        Thread thread = new Thread( this );
        // The "LogstashMgr-" prefix is what isInternalRecord checks, so records created on this
        // thread are never sent.
        thread.setName( "LogstashMgr-" + ThreadNames.describe( thread ) + ">" + ThreadNames.describeCurrent() );
        // Daemon, so a pending queue does not keep the JVM alive at exit.
        thread.setDaemon( true );
        thread.start();
    }



    /**
     * Returns at once to the logging caller. The queue has no bound, so a slow or unreachable
     * endpoint lets it grow.
     */
    @Override
    protected synchronized void dispatch( final AuditRecord logEvent ) {
        queue.addLast( logEvent );
        notify();
    }



    /**
     * Returns null only when the queue is empty and close has been called.
     */
    private final synchronized AuditRecord dequeue() {
        while( queue.isEmpty() ) {
            if( stopped ) {
                return null;
            }
            try {
                // An interrupt is only printed, and the loop waits again.
                wait();
            } catch( InterruptedException e ) {
                System.out.println( "InterruptedException by wait() in removefirst of LogstashMgr" );
            }
        }
        return queue.removeFirst();
    }



    /**
     * Sends the given log entry as a JSON string to Logstash over HTTP with a
     * POST request.
     * 
     * @param record
     *            the log entry.
     */
    private final void sendRecord( final AuditRecord record ) {
        // Fields that are null are left out, so the JSON only holds the keys that were set. The
        // AuditRecord slots are named for the audit meaning they carry, e.g. start time becomes
        // actionCodeTypeId and count becomes orgId.
        Map<String, Object> recordMap = new HashMap<>();
        String value = record.getCreatedAt();
        if( null != value ) {
            recordMap.put( "threadName", value );
        }
        value = record.getTitle();
        if( null != value ) {
            recordMap.put( "message", value );
        }
        Integer idValue = record.getId();
        if( null != idValue ) {
            recordMap.put( "logLevel", idValue );
        }
        Date dateValue = record.getDescription();
        if( null != dateValue ) {
            recordMap.put( "dateCreated", dateValue );
        }
        Long longValue = record.getStartTime();
        if( null != longValue ) {
            recordMap.put( "actionCodeTypeId", longValue );
        }
        longValue = record.getEndTime();
        if( null != longValue ) {
            recordMap.put( "userIdId", longValue );
        }
        longValue = record.getDuration();
        if( null != longValue ) {
            recordMap.put( "dataProcessId", longValue );
        }
        longValue = record.getLimit();
        if( null != longValue ) {
            recordMap.put( "idAffected", longValue );
        }
        value = record.getMode();
        if( null != value ) {
            recordMap.put( "boAffected", value );
        }
        longValue = record.getOffset();
        if( null != longValue ) {
            recordMap.put( "idAffected2", longValue );
        }
        value = record.getToken();
        if( null != value ) {
            recordMap.put( "boAffected2", value );
        }
        longValue = record.getCount();
        if( null != longValue ) {
            recordMap.put( "orgId", longValue );
        }
        longValue = record.getMaxCount();
        if( null != longValue ) {
            recordMap.put( "secStatus", longValue );
        }
        String recordJson = JsonWriter.toJson( recordMap );
        byte[] data = recordJson.getBytes( StandardCharsets.UTF_8 );
        try {
            TrustValidator trustValidatorOrNull = null;
            Map<String, String> headers = new HashMap<>();
            // The HTTP client settings are those of the request context current on the worker
            // thread.
            HttpRequest.request( url, "POST", headers, data,
                    "application/json", false, true,
                    RequestContext.current().getHttpClientConfig(), 0, Integer.MAX_VALUE, trustValidatorOrNull, false );
        } catch( Exception e ) {
            // A failed send prints the stack and an error line to stderr, not through Logger. The
            // record is dropped without retry, and the worker continues with the next one.
            Thread.dumpStack();
            System.err.println( "Could not send a log message to Logstash at " + url + ": " + e.getMessage() );
        }
    }



    @Override
    protected synchronized void close() {
        // notifyAll wakes the worker if it is waiting, so it can see the flag and exit.
        stopped = true;
        notifyAll();
    }



    /**
     * Runs the thread that sends messages to Logstash from the log queue.
     */
    @Override
    public void run() {
        AuditRecord logEvent = dequeue();
        while( null != logEvent ) {
            // Records from target threads are taken from the queue but not sent.
            if( !LogTarget.isInternalRecord( logEvent ) ) {
                sendRecord( logEvent );
            }
            logEvent = dequeue();
        }
        System.out.println( "Logging to Logstash stopped" );
    }
}
