package welroren.secsignerext;

import java.io.CharArrayWriter;
import java.io.File;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.function.Supplier;

import org.jetbrains.annotations.Nullable;

import welroren.common.GeneralOptions;

/**
 * Process-wide logger. Building a Logger makes it the static instance and closes the one before
 * it. Lower levels are more important: 0 error, 10 warning, 20 info, 30 debug, 40 notice, 50
 * severe, 60 trace. A message is written only when its level is at most maxLogType.
 */
public class Logger
{
    private PrintWriter    writer                      = null;

    private boolean        stdoutActive                = true;

    private LogTarget      handler;

    /**
     * Until options say otherwise, levels 0 to 20 are written.
     */
    private int            maxLogType                  = 20;

    private GeneralOptions options;

    private static volatile Logger instance;



    /**
     * Get the current Logger object. If there is no Logger object yet, then
     * create one and log to standard out.
     */
    public static synchronized Logger getInstance() {
        if (null == instance) {
            // do not use any method of class Logger, to avoid recursion.
            System.out.println("Automatically creating a log object.");
            // With null options the LogTarget gets no file or Logstash target, so this logger
            // writes to standard out only, with maxLogType 20.
            instance = new Logger(null, null, 20);
        }
        return instance;
    }



    public Logger(GeneralOptions options, File logdir, int logLevel) {
        // Autoflush is on, so each println reaches standard out at once.
        writer = new PrintWriter(new OutputStreamWriter(System.out, StandardCharsets.UTF_8), true);
        this.options = options;
        applyOptions(options, logLevel);
        // Must come after applyOptions, because LogTarget reads this.options and the file target
        // is built from it.
        handler = new LogTarget(this.options, logdir);

        // ensure safe multithreaded access
        synchronized (getClass()) {
            if (null != instance) {
                // The instance field still holds the old logger at this point, so this notice is
                // written by the old logger just before it is closed.
                Logger.logInfo("Closing this log object, because a new log object is being started.");
                instance.close();
            }
            instance = this;
        }
    }



    public File getLogFile() {
        return handler.getLogFile();
    }



    public String getLogFilePath() {
        return handler.getLogFilePath();
    }



    public void setMaxLogType(int maxLogType, boolean writeStartLogEntry) {
        this.maxLogType = maxLogType;
        // Kept as a file attribute, so the level is written again each time the log file is
        // reopened.
        handler.putAttribute("maxLogType", " maxLogType=" + this.maxLogType);
        if (writeStartLogEntry) {
            // logImmediate applies no level filter and marks the record enabled, so this entry
            // gets no ERROR or WARNING prefix.
            logImmediate("maxLogType=" + this.maxLogType, maxLogType);
        }
    }



    public int getMaxLogType() {
        return maxLogType;
    }



    /**
     * Takes the values of the configuration file, which probably overwrite the
     * values that are already stored object properties.
     */
    private final void applyOptions(GeneralOptions options, int logLevel) {
        if (options == null) {
            return;
        }
        // A configured value overrides the maxLogType default and the constructor argument.
        this.maxLogType = options.getLogMaxLogType(logLevel);
        this.stdoutActive = options.isLogStdoutActive();
    }



    protected static String formatDate(Date date) {
        try {
            // A new formatter on every call, because SimpleDateFormat is not thread-safe. The
            // pattern gives day.month.year hour:minute:second:millis.
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss:SSS");
            return dateFormat.format(date);
        } catch (Exception e) {
            logError("SimpleDateFormat: " + e.getMessage());
            return date.toString(); // Fallback if need be.
        }
    }



    /**
     * Called before a record is written, so subclasses can add fields to it. DbAndMailLogger uses
     * this to attach user and data process IDs.
     */
    protected void dispatch(AuditRecord log) {
        // Hook for subclasses, called for each newly created log record.
    }

    /**
     * Writes an audit record with an action code, organisation and affected objects. This logger
     * logs the message; DbAndMailLogger stores the record in the database.
     */
    public void logToDbFull(java.sql.Connection con, Long orgId, int code, String title, Long startTime,
                            String boAffected, Long idAffected, String boAffected2) {
        logInfo(title);
    }



    /**
     * Writes the message to the log with the given log level.
     */
    @Deprecated
    public static void logWithLevel(String logMessage, int logLevel) {
        Logger.getInstance().writeLog(logMessage, logLevel);
    }



    /**
     * @param logMessage
     *            the error message, optionally with exception message like
     *            <code>logMessage + ": " + e.getMessage()</code>
     */
    public static void logError(String logMessage) {
        String message_withVersion = Logger.withVersion(logMessage);
        // Level 0 marks an error. DbAndMailLogger sends a mail for it.
        Logger.getInstance().writeLog(message_withVersion, 0);
    }



    /**
     * Logs the message together with the exception message as an error and
     * then logs the stack trace of the exception.
     */
    public static void logErrorWithCause(String logMessage, Throwable e) {
        String logMessageWithCause = StringUtil.ensureSuffixWith(logMessage, e.getMessage(), ": ");
        String message_withVersion = Logger.withVersion(logMessageWithCause);
        Logger.getInstance().writeLog(message_withVersion, 0);
        logStackTrace(e);
    }

    public static void logErrorWithCause(Throwable e, String logMessage) {
        logErrorWithCause(logMessage, e);
    }



    public static void logWarning(String logMessage) {
        Logger.getInstance().writeLog(logMessage, 10);
    }



    public static void logRecord(AuditRecord record) {
        Logger.getInstance().writeRecord(record, 20);
    }



    /**
     * For documentation of high-level events, like the start of an important
     * operation.
     */
    public static void logInfo(String logMessage) {
        Logger.getInstance().writeLog(logMessage, 20);
    }



    /**
     * For documentation of low-level events, like each individual step.
     */
    public static void logDebug(String logMessage) {
        Logger.getInstance().writeLog(logMessage, 30);
    }



    /**
     * For documentation on detailed code execution.
     */
    public static void logNotice(String logMessage) {
        Logger.getInstance().writeLog(logMessage, 40);
    }



    /**
     * For documentation on detailed code execution.
     */
    public static void logNoticeSupplier(Supplier<String> logMessageSupplier) {
        Logger.getInstance().writeLogSupplier(logMessageSupplier, 40);
    }



    public static void logSevere(String logMessage) {
        Logger.getInstance().writeLog(logMessage, 50);
    }



    public static void logSevereSupplier(Supplier<String> logMessageSupplier) {
        Logger.getInstance().writeLogSupplier(logMessageSupplier, 50);
    }



    /**
     * For documentation of detailed code execution.
     */
    public static void logTrace(String logMessage) {
        Logger.getInstance().writeLog(logMessage, 60);
    }



    /**
     * For documentation of detailed code execution.
     */
    public static void logTraceSupplier(Supplier<String> logMessageSupplier) {
        Logger.getInstance().writeLogSupplier(logMessageSupplier, 60);
    }



    /*
     * Short names used by part of the code. Each maps onto the level method above: error 0,
     * warn 10, info 20, debug and fine 30, detail 40, severe 50, trace 60.
     */
    public static void error(String logMessage) {
        logError(logMessage);
    }



    public static void error(Throwable e) {
        logStackTrace(e);
    }



    public static void error(Throwable e, String logMessage) {
        logStackTraceWithMessage(e, logMessage);
    }



    public static void exception(Throwable e, String logMessage) {
        logStackTraceWithMessage(e, logMessage);
    }



    public static void warn(String logMessage) {
        logWarning(logMessage);
    }



    public static void info(String logMessage) {
        logInfo(logMessage);
    }



    public static void debug(String logMessage) {
        logDebug(logMessage);
    }



    public static void fine(String logMessage) {
        logDebug(logMessage);
    }



    public static void logFine(String logMessage) {
        logDebug(logMessage);
    }



    public static void detail(String logMessage) {
        logNotice(logMessage);
    }



    public static void severe(String logMessage) {
        logSevere(logMessage);
    }



    public static void trace(String logMessage) {
        logTrace(logMessage);
    }



    protected static String withVersion(String message) {
        return message + " (Version " + VersionInfo.getVersion() + ")";
    }



    /**
     * Writes a message to the log, if its log level does not exceed
     * maxLogType: to standard out, if active, and to the log targets.
     * 
     * @param msg
     *            The message to be written into the log.
     * @param logLevel
     *            The log level of the message.
     * @return The log record in string format, if it was written, else null.
     */
    @Nullable
    public String writeLog(String msg, int logLevel) {
        // Filtered records are never built or dispatched, and the method returns null.
        if (logLevel <= maxLogType) {
            AuditRecord record = new AuditRecord(logLevel, msg, Thread.currentThread().getName());
            dispatch(record);
            return writeRecord(record, logLevel);
        }
        return null;
    }



    /**
     * Writes a message to the log, if its log level does not exceed
     * maxLogType: to standard out, if active, and to the log targets.
     * 
     * @param msgSupplier
     *            Supplies the messages to be written into the log.
     * @param logLevel
     *            The log level of the message.
     * @return The log record in string format, if it was written, else null.
     */
    @Nullable
    public String writeLogSupplier(Supplier<String> msgSupplier, int logLevel) {
        if (logLevel <= maxLogType) {
            // The supplier is called only when the level passes, so filtered messages cost nothing
            // to build.
            AuditRecord record = new AuditRecord(logLevel, msgSupplier.get(), Thread.currentThread().getName());
            dispatch(record);
            return writeRecord(record, logLevel);
        }
        return null;
    }



    /**
     * Also called directly by logRecord, which skips the dispatch hook. After close, handler is
     * null and nothing is written, not even to standard out.
     */
    public String writeRecord(AuditRecord record, int logLevel) {
        final String formatted;
        if (logLevel <= maxLogType) {
            formatted = formatLine(record, logLevel);
            // Records created on the target threads are not echoed, so output from the log threads
            // does not loop back.
            if (stdoutActive && null != handler && !LogTarget.isInternalRecord(record)) {
                writer.println(formatted);
            }
            if (null != handler) {
                handler.dispatch(record);
            }
        } else {
            formatted = null;
        }
        return formatted;
    }



    /**
     * No level check. The record is marked enabled, so formatLine adds no ERROR or WARNING prefix.
     */
    public void logImmediate(String msg, int logLevel) {
        AuditRecord record = new AuditRecord(logLevel, msg, Thread.currentThread().getName());
        dispatch(record);
        record.setEnabled(true);
        String formatted = formatLine(record, logLevel);
        if (stdoutActive) {
            writer.println(formatted);
        }
        if (null != handler) {
            handler.dispatch(record);
        }
    }



    /**
     * Builds "<creation date> <thread name>: [ERROR: |WARNING: ]<message>". The prefix appears
     * only for records not marked enabled that have id 0 or 10.
     */
    static String formatLine(AuditRecord record, int logLevel) {
        StringBuilder sb = new StringBuilder(Logger.formatDate(record.getDescription()));
        sb.append(" ");
        sb.append(record.getCreatedAt()).append(": ");
        if (!record.isEnabled()) {
            switch (record.getId()) {
            case 0: {
                sb.append("ERROR: ");
                break;
            }
            case 10: {
                sb.append("WARNING: ");
                break;
            }
            default:
                break;
            }
        }
        sb.append(record.getTitle());
        return sb.toString();
    }



    /**
     * Writes the entire stack trace of the given exception as an error into
     * the log.
     */
    public static void logStackTrace(Throwable e) {
        // The stack trace is captured in memory and logged as one error entry. For
        // DatabaseException its details come first.
        CharArrayWriter cw = new CharArrayWriter();
        e.printStackTrace(new PrintWriter(cw));

        if (e instanceof DatabaseException) {
            logError(((DatabaseException)e).getDetails() + '\n' + cw);
        } else {
            logError(cw.toString());
        }
    }



    public static void logStackTraceWithMessage(Throwable e, String message) {
        CharArrayWriter cw = new CharArrayWriter();
        e.printStackTrace(new PrintWriter(cw));
        if (e instanceof DatabaseException) {
            logError(message + '\n' + ((DatabaseException)e).getDetails() + '\n' + cw);
        } else {
            logError(message + '\n' + cw);
        }
    }



    /**
     * Logged at level 50, so it appears only when maxLogType is at least 50.
     */
    public static void logWarningStackTrace(Throwable e, String message) {
        CharArrayWriter cw = new CharArrayWriter();
        e.printStackTrace(new PrintWriter(cw));

        if (e instanceof DatabaseException) {
            logSevere(message + '\n' + ((DatabaseException)e).getDetails() + '\n' + cw);
        } else {
            logSevere(message + '\n' + cw);
        }
    }



    /**
     * Clears the static instance whichever logger is current. The next static log call then
     * creates a new logger that writes to standard out.
     */
    public void close() {
        if (null != handler) {
            handler.close();
        }
        // With handler null, writeRecord skips both standard out and the targets.
        handler = null;
        options = null;
        // ensure safe multithreaded accesses
        synchronized (getClass()) {
            instance = null;
        }
    }



    /**
     * Shut down the logging subsystem. If this method is being called during
     * the shutdown of the VM, then no more logging with Logger methods should
     * be attempted afterwards.
     */
    public static synchronized void shutdown() {
        // Synchronized with getInstance, so no other thread can create a new logger while this one
        // is closing.
        if (null != instance) {
            instance.close();
        }
        instance = null;
    }



    /**
     * Puts or changes an attribute. Attributes are written to the log file
     * whenever it is reopened.
     */
    public void putAttribute(String name, String value) {
        handler.putAttribute(name, value);
    }
}
