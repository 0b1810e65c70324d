package welroren.secsignerext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Objects;

import welroren.common.GeneralOptions;

/**
 * Queues records and writes them to the log file on one daemon thread. In name alternation mode it
 * starts a new file each day.
 */
public class LogFileTarget extends LogTarget implements Runnable
{
    /**
     * Written after every entry and every reopen line, serving as the line terminator.
     */
    private final String threadName   = StringUtil.lineSeparator();
    private LinkedList<AuditRecord> queue = new LinkedList<>();

    private boolean active;

    private String fileName = "log.txt";

    private File logDir;

    private boolean alterName;

    private boolean dateInName;

    private boolean gzip;

    /**
     * Starts at construction time. It is reset on each daily reopen.
     */
    private Date rolloverDate = new Date();

    private volatile boolean stopped;

    /** The log file. */
    private File currentFile;

    private OutputStream stream;

    private Map<String, String> attributes = new HashMap<>();



    /**
     * Constructor of the class, which creates the logging target for creating
     * log files.
     */
    public LogFileTarget( final GeneralOptions options, final File logdir ) {
        logDir = logdir;
        applyOptions( options );
        if( active ) {
            // Opened on the constructing thread, before the writer thread starts.
            openFile();
        }
        Thread thread = new Thread( this );
        thread.setName( "LogfileMgr-" + ThreadNames.describe( thread ) + ">" + ThreadNames.describeCurrent() );
        // Daemon, so this thread does not keep the VM running.
        thread.setDaemon( true );
        thread.start();
    }



    /**
     * Takes the values of the configuration file, which probably overwrite the
     * values that are already stored object properties.
     */
    private final void applyOptions( final GeneralOptions options ) {
        if( options == null ) {
            return;
        }

        active = options.isLogFileActive();
        fileName = options.getLogFilename();
        String dirStr = options.getLogDir();
        if( null != dirStr ) {
            logDir = new File( dirStr );
        }
        alterName = options.isLogFilenameAlter();
        dateInName = options.isLogFilenameDate();
        gzip = options.isLogGzip();
    }



    /**
     * Gets the log directory.
     */
    @Override
    public File getLogFile() {
        // Returns the directory, not the current file.
        return logDir;
    }



    @Override
    public String getLogFilePath() {
        String path = null;
        if( currentFile != null ) {
            path = currentFile.getAbsolutePath();
        } else if( stream instanceof FileOutputStream ) {
            try {
                path = ((FileOutputStream)stream).getFD().toString();
            } catch( IOException e ) {
                System.err.println( "Error to get the file descriptor from log file stream: " + e.getMessage() );
            }
        }
        return path;
    }



    /**
     * Open the logfile.
     */
    private final void openFile() {
        // True only when reopening after a rollover. Then the new file is truncated and
        // "continued..." plus the attributes are written. On the first open the file is appended
        // to and the start marker is written.
        boolean append_logfile = stream != null;

        if( alterName ) {
            currentFile = newDailyFile();
            // Must be reset before the markers below are written. writeRecord checks for rollover
            // and would otherwise reopen again.
            rolloverDate = new Date();
        } else {
            currentFile = new File( logDir, fileName );
        }

        // A file left over from another day is removed first, so day-numbered names are not
        // appended to across months.
        deleteStaleFile( currentFile );
        try {
            stream = new FileOutputStream( currentFile.getAbsolutePath(), !append_logfile );
            if( stream == null ) {
                throw new IOException( "problems opening logfile " + currentFile.getAbsolutePath() );
            }
            if( append_logfile ) {
                byte buffer[] = (Logger.formatDate( new Date() ) + " continued..." + threadName).
                        getBytes( StandardCharsets.UTF_8 );
                stream.write( buffer );
                // Every attribute except secPKILicence (any case) is written first. That one is
                // always written last.
                if( null != getAttributes() ) {
                    String keySecLicence = "secPKILicence";
                    for( String attribut : getAttributes().keySet() ) {
                        if( !attribut.equalsIgnoreCase( keySecLicence ) ) {
                            String content = getAttributes().get( attribut );
                            // No separator follows the date. Values such as " maxLogType=20"
                            // supply their own leading space.
                            buffer = (Logger.formatDate( new Date() ) + content + threadName).
                                    getBytes( StandardCharsets.UTF_8 );
                            stream.write( buffer );
                        } else {
                            keySecLicence = attribut;
                        }
                    }
                    String content = getAttributes().get( keySecLicence );
                    buffer = (Logger.formatDate( new Date() ) + content + threadName).
                            getBytes( StandardCharsets.UTF_8 );
                    stream.write( buffer );
                }
            }
            System.out.println( "open logfile " + currentFile.getAbsolutePath() );
        } catch( IOException e ) {
            // With active false, run() still takes records from the queue but writes none.
            active = false;
            System.err.println( "Problems opening logfile " + currentFile.getAbsolutePath() +
                    ": " + e.getMessage() );
            return;
        }

        // The start marker is written only on the first open. The Java version marker is written
        // on every open.
        if( !append_logfile ) {
            writeRecord( startMarker() );
        }
        writeRecord( javaVersionMarker() );
    }



    /**
     * Deletes the logfile if it was not last modified today, judged by year,
     * month and day of the month.
     * 
     * @param logfile
     *            the log file.
     */
    protected static void deleteStaleFile( final File logfile ) {
        // Compares year, month and day of the month.
        if( logfile.exists() ) {
            final Calendar currentTime = Calendar.getInstance();
            currentTime.setTime( new Date() );
            final Calendar created = Calendar.getInstance();
            created.setTime( new Date( logfile.lastModified() ) );
            boolean sameDay = currentTime.get( Calendar.YEAR ) == created.get( Calendar.YEAR ) &&
                    currentTime.get( Calendar.MONTH ) == created.get( Calendar.MONTH );
            sameDay = sameDay && currentTime.get( Calendar.DAY_OF_MONTH ) == created.get( Calendar.DAY_OF_MONTH );
            if( !sameDay ) {
                logfile.delete();
            }
        }
    }



    @Override
    protected synchronized void dispatch( final AuditRecord logEvent ) {
        queue.addLast( logEvent );
        // One consumer thread, so notify is enough.
        notify();
    }



    private final synchronized AuditRecord dequeue() {
        // Returns null only once stopped and the queue is empty, so queued records are drained
        // before the thread ends.
        while( queue.isEmpty() ) {
            if( stopped ) {
                return null;
            }
            try {
                wait();
            } catch( InterruptedException e ) {
                // The interrupt is swallowed and the thread waits again.
                System.out.println( "InterruptedException by wait() in removefirst of LogMgr" );
            }
        }
        return queue.removeFirst();
    }



    private final void writeRecord( final AuditRecord record ) {
        // Checked before each write, so the first entry of a new day goes into the new file.
        rollOverIfNewDay();
        final String logLine = Logger.formatLine( record, 20 );
        byte buffer[] = logLine.getBytes( StandardCharsets.UTF_8 );
        try {
            stream.write( buffer );
            stream.write( threadName.getBytes( StandardCharsets.UTF_8 ) );
            stream.flush();
        } catch( IOException e ) {
            System.err.println( "Error writing to log file: " + e.getMessage() );
        }
    }



    /**
     * In file name alternation mode, switches to a new log file if the day of
     * the month differs from the one of the rollover date.
     */
    private final void rollOverIfNewDay() {
        final Calendar rollover = Calendar.getInstance();
        rollover.setTime( rolloverDate );
        final Calendar today = Calendar.getInstance();
        today.setTime( new Date() );
        if( alterName ) {
            if( rollover.get( Calendar.DAY_OF_MONTH ) != today.get( Calendar.DAY_OF_MONTH ) ) {
                // Taken before openFile replaces currentFile, so the zipper gets the previous
                // day's file.
                final File zipableFile = currentFile;
                closeStream();
                openFile();
                if( gzip ) {
                    new LogFileZipper( zipableFile ).start();
                }
            }
        }
    }



    @Override
    protected synchronized void close() {
        // Only sets a flag. The writer thread drains the queue and closes the stream itself.
        stopped = true;
        notifyAll();
    }



    /**
     * Closes the log file stream.
     */
    private final void closeStream() {
        if( stream != null ) {
            try {
                stream.flush();
                stream.close();
            } catch( IOException e ) {
                System.err.println( "Error closing the log file: " + e.getMessage() );
            }
        }
    }



    /**
     * Returns the log file for the current day.
     */
    private final File newDailyFile() {
        final String time = new SimpleDateFormat( "yyyyMMdd" ).format( new Date() );
        final int day;
        if( dateInName ) {
            // Either the whole yyyyMMdd date, or the two day digits from index 6. Parsing drops a
            // leading zero ("04" becomes 4), which fileNameForDay puts back.
            day = Integer.valueOf( time );
        } else {
            day = Integer.valueOf( time.substring( 6 ) );
        }
        return fileForDay( day );
    }



    /**
     * Returns the file for the given day. The given parameter day is added to
     * the filename of the log file.
     * 
     * @param day
     *            the day of the month or the whole date as yyyyMMdd.
     * @return the log file instance (never null).
     */
    protected File fileForDay( final int day ) {
        return new File( logDir, fileNameForDay( day ) );
    }



    /**
     * Adds the given parameter day to the filename of the log file.
     * <ul>
     * <li>File name without extension: "log" + "04" -&gt; "log04"</li>
     * <li>File name without extension: "log" + "4" -&gt; "log04"</li>
     * <li>File name with extension: "log.txt" + "04" -&gt; "log04.txt"</li>
     * </ul>
     * 
     * @param day
     *            the day of the month or the whole date as yyyyMMdd.
     * @return the filename.
     * @throws NullPointerException
     *             if fileName is null
     */
    protected String fileNameForDay( final int day ) {
        // fileName comes from the options and may be null.
        Objects.requireNonNull( fileName, "log filename is null" );
        String dayStr = Integer.toString( day );
        // Pads day-of-month values: 4 becomes "04". Eight-digit dates are unchanged.
        if( dayStr.length() < 2 ) {
            dayStr = "0" + dayStr;
        }

        final String lowerCaseFileName = fileName;
        // Splits at the last dot: "app.2.txt" with day 4 gives "app.204.txt".
        final int lastDotAt = lowerCaseFileName.lastIndexOf( '.' );
        final String extension = fileName.substring( lastDotAt + 1 );
        // handling of non existent file extension
        if( lastDotAt == -1 ) {
            return fileName + dayStr;
        }
        return fileName.substring( 0, lastDotAt ) + dayStr + "." + extension;
    }



    /**
     * Runs the thread that logs messages to the file from the log queue.
     */
    @Override
    public void run() {
        AuditRecord record = dequeue();
        while( null != record ) {
            if( !LogTarget.isInternalRecord( record ) && active ) {
                writeRecord( record );
            }
            record = dequeue();
        }
        // The stream is closed on this thread, only after the queue has been drained.
        closeStream();
        System.out.println( "Logging to file stopped" );
    }



    @Override
    public void putAttribute( final String key, final String value ) {
        getAttributes().put( key, value );
    }



    public Map<String, String> getAttributes() {
        return attributes;
    }
}
