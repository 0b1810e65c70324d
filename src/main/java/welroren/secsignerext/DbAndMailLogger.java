/*
 * Extends the console and file logger in two ways. Calls that carry an action code, organisation
 * ID and affected objects become level 20 audit records, which are handed to the shared logger.
 * Error messages written through writeLog or writeLogSupplier are also mailed. Each record builder
 * creates the record, runs dispatch on it to copy the current thread's user and data process IDs,
 * and only then sets its own fields, so later values win. storeRecord fills in a missing
 * organisation ID from the database before logging. The thread lookup and the whole mail path do
 * nothing while the database context is null.
 */
package welroren.secsignerext;

import java.io.File;
import java.sql.Connection;
import java.util.Objects;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.common.GeneralOptions;
import welroren.mail.SmtpHostPort;
import welroren.user.bo.UserId;

/**
 * Subclass of Logger that adds database audit records and error mails; constructing it also makes
 * it the shared Logger instance through the superclass constructor.
 */
public class DbAndMailLogger extends Logger
{
    /**
     * Context used for user data and for sending error mails; may be null.
     */
    protected RequestContext      database;



    public DbAndMailLogger( final GeneralOptions options, final File logdir, final int logLevel ) {
        super( options, logdir, logLevel );
    }



    /**
     * Runs for every record this logger creates. Once the superclass hook has run, it stamps the
     * record with the IDs of the user and data process bound to the current thread.
     */
    @Override
    public void dispatch( final AuditRecord log ) {
        super.dispatch( log );

        // With no database context, the record keeps whatever IDs its creator set.
        if( database == null ) {
            return;
        }

        final Thread myThread = Thread.currentThread();
        // The user context is carried by the thread object itself, so only records created on
        // DaoConfig threads get IDs here; other threads leave them unset.
        if( myThread instanceof DaoConfig ) {
            // Take the user and data process of the current thread.
            final DaoConfig dbConfig = (DaoConfig)myThread;
            if( dbConfig != null ) {
                final UserId userid = dbConfig.getUserId();
                final Long endTime;
                if( userid != null ) {
                    endTime = userid.getId();
                } else {
                    endTime = null;
                }
                // The user ID goes into the end-time slot and the data process ID into the
                // duration slot; LogstashTarget sends these as userIdId and dataProcessId.
                log.setEndTime( endTime );
                log.setDuration( dbConfig.getDataProcessId() );
            }
        }
    }



    @NotNull
    private final AuditRecord createRecord( final String title, final long logLevel, final Long startTime, final String boAffected, final Long idAffected ) {
        // Audit records always use level 20, whatever action code is passed.
        AuditRecord log = new AuditRecord( 20, title, Thread.currentThread().getName() );
        // Dispatch must run before the setters below so that the thread-derived IDs it writes are
        // not mixed up with these fields; the action code is not touched by dispatch.
        dispatch( log );
        // An action code of 0 means none, so the start-time slot stays null and Logstash gets no
        // actionCodeTypeId; for example, code 7 is stored as Long 7.
        if( logLevel != 0 ) {
            log.setStartTime( Long.valueOf( logLevel ) );
        }
        log.setLimit( startTime );
        log.setMode( boAffected );
        // The count slot holds the organisation ID. If it is null here, storeRecord looks one up
        // later.
        log.setCount( idAffected );
        return log;
    }



    @NotNull
    private final AuditRecord createRecordWithAddresses(final String title, final long logLevel, final Long startTime, final String boAffected, final Long idAffected, final String boAffected2, final Long idAffected2 ) {
        AuditRecord log = new AuditRecord( 20, title, Thread.currentThread().getName() );
        dispatch( log );
        if( logLevel != 0 ) {
            log.setStartTime( Long.valueOf( logLevel ) );
        }
        log.setLimit( startTime );
        log.setMode( boAffected );
        // This variant also fills the second affected object. idAffected goes into the offset
        // slot, sent to Logstash as idAffected2, and the last parameter becomes the organisation
        // ID.
        log.setOffset( idAffected );
        log.setToken(boAffected2);
        log.setCount( idAffected2 );
        return log;
    }



    @NotNull
    private final AuditRecord createRecordWithOrg( final String title, final long logLevel, final Long idAffected ) {
        AuditRecord log = new AuditRecord( 20, title, Thread.currentThread().getName() );
        dispatch( log );
        if( logLevel != 0 ) {
            log.setStartTime( Long.valueOf( logLevel ) );
        }
        log.setCount( idAffected );
        return log;
    }



    /**
     * Logs a record with the given action code and organisation ID.
     * 
     * @param con
     *            The database connection, used to look up an organisation ID.
     * @param code
     *            the action code; 0 means none.
     * @param title
     *            The log message.
     * @param count
     *            An organisation ID. If 'null', then the ID of the first
     *            organisation in the database is used.
     */
    public void logToDb( final Connection con, final long code, final String title, final Long count ) {
        AuditRecord log = createRecordWithOrg( title, code, count );
        storeRecord( con, log );
    }



    /**
     * Logs a record with the given action code, organisation ID, user ID,
     * data process ID and status.
     * 
     * @param con
     *            The database connection, used to look up an organisation ID.
     * @param secStatus
     *            the status
     * @param dataProcessId
     *            may be 'null'
     * @param userIdId
     *            may be 'null'
     * @param action
     *            the action code; 0 means none.
     * @param title
     *            The log message.
     * @param count
     *            An organisation ID. If 'null', then the ID of the first
     *            organisation in the database is used.
     */
    public void logToDbWithIds( final Connection con, final Integer secStatus, final Long userIdId,
            final Long dataProcessId, final Long count, final long action, final String title )
    {
        // createRecordWithOrg has already run dispatch, so the explicit user and data process IDs
        // set next override any taken from the current thread.
        AuditRecord log = createRecordWithOrg( title, action, count );
        log.setEndTime( userIdId );
        log.setDuration( dataProcessId );
        // secStatus is unboxed, so a null status throws NullPointerException before anything is
        // stored.
        log.setMaxCount( Long.valueOf( secStatus.intValue() ) );
        storeRecord( con, log );
    }



    public void logToDbWithLevel( final Connection con, final int logLevel, final String title, final Long startTime, final String boAffected, final Long idAffected ) {
        AuditRecord log = createRecord( title, logLevel, startTime, boAffected, idAffected );
        storeRecord( con, log );
    }



    public void logToDbFull(final Connection con, final Long count, final int logLevel, final String title, final Long startTime, final String boAffected, final Long idAffected, final String boAffected2)
    {
        // The count parameter is passed last, so it lands in the organisation ID slot, while
        // idAffected becomes the second affected ID.
        AuditRecord log = createRecordWithAddresses( title, logLevel, startTime, boAffected, idAffected, boAffected2, count );
        storeRecord( con, log );
    }



    /**
     * Every public logToDb variant ends here; this is where a record without an organisation ID
     * gets one.
     */
    private final void storeRecord( final Connection con, @NotNull final AuditRecord log ) {
        Objects.requireNonNull( log, "Log message is 'null'." );

        if( log.getCount() == null ) {
            final Long firstOrgId;
            try {
                // Any failure of the lookup, including a missing table or an empty result that
                // throws, drops the record after a warning instead of letting the exception reach
                // the caller.
                firstOrgId = DaoFactory.getDao( OrgDao.class ).getFirstOrgId( con );
            } catch( Exception e ) {
                logWarning( "There is no orgId yet. Hence, this log message cannot be stored in the corresponding database table: " + log.getTitle() );
                return;
            }
            // A null first-org ID is still stored; the notice then ends after "has no org ID."
            // without the "Using ID" part.
            log.setCount( firstOrgId );
            logNotice( "The log message \"" + log.getTitle() + "\" has no org ID." +
                    ( null == firstOrgId ? "" : " Using ID " + firstOrgId + " of first org in database " +
                            "to insert the log message into the database." ) );
        }

        // Goes to the shared Logger instance at level 20, which echoes the line to stdout and
        // queues it for every log target.
        logRecord( log );
    }



    /**
     * Level 0 is the error level. Its formatted line is mailed after the normal write.
     */
    @Override
    @Nullable
    public String writeLog( final String msg, final int code ) {
        final String logMessage = super.writeLog( msg, code );
        // super.writeLog returns null when level 0 exceeds maxLogType, and sendErrorMail ignores a
        // null message.
        if( code == 0 ) {
            sendErrorMail( logMessage );
        }
        return logMessage;
    }



    @Override
    @Nullable
    public String writeLogSupplier( final Supplier<String> msgSupplier, final int code ) {
        final String logMessage = super.writeLogSupplier( msgSupplier, code );
        if( code == 0 ) {
            sendErrorMail( logMessage );
        }
        return logMessage;
    }



    /**
     * Sends an error mail. Formatting of the mail and the subject is performed
     * within this function.
     */
    private final void sendErrorMail( final String actionTitle ) {
        // The message is the formatted line, date and thread prefix included.
        if( actionTitle == null ) {
            return;
        }
        if( database == null ) {
            return;
        }
        SmtpConfigTO smtpConfig;
        try {
            // Both lookup failures are treated like a missing configuration.
            smtpConfig = database.getSmtpConfigProvider().getSmtpConfig();
        } catch( ServiceException | java.sql.SQLException e ) {
            smtpConfig = null;
        }
        if( null == smtpConfig ) {
            // Failures are logged through super.writeLog, not the overridden method, so reporting
            // a mail problem does not start another mail attempt.
            super.writeLog( "Could not get SmtpConfiguration, cannot send error mail for error message: " + actionTitle, 0 );
            return;
        }
        final SmtpConfigTO config = smtpConfig;
        final String from = config.getSenderEmail();
        if( from == null ) {
            super.writeLog( "Cannot send error message, from address is null: " + actionTitle, 0 );
            return;
        }
        // The recipient address is read from getMailHost.
        final String to = config.getMailHost();
        if( to == null ) {
            super.writeLog( "Cannot send error message, to address is null; " + actionTitle, 0 );
            return;
        }
        // A configuration with sending disabled, or without host and port, ends the attempt
        // silently, with no log entry.
        if( !config.getSendEnabled() ) {
            return;
        }
        final SmtpHostPort hostPort = config.getSmtpHostPort();
        if( null == hostPort ) {
            return;
        }
        final String filterRegex = "ERROR:";
        // Only lines containing "ERROR:" are mailed; formatLine writes "ERROR: " for level 0
        // records that are not flagged enabled.
        final int startIndex = actionTitle.indexOf( filterRegex );
        if( startIndex > -1 ) {
            // The subject starts at the marker and holds at most 60 characters. For example, with
            // "ERROR:" at index 30 and a 100-character line, the subject covers indices 30 to 89.
            String subject = actionTitle.substring( startIndex );
            if( subject.length() > 60 ) {
                subject = actionTitle.substring( startIndex, startIndex + 60 );
            }
            try {
                database.getMailer().sendMail( actionTitle, subject, to, null, from, null, null, hostPort,
                        database.getSmtpUser(), database.getSmtpPassword(), database.getSmtpSecurity(), false );
            } catch( ServiceException e ) {
                // A send failure is logged with its stack trace and is not rethrown, so the
                // caller's write still returns normally.
                logStackTraceWithMessage( e, "Could not send an e-mail about the error message \"" + actionTitle
                        + "\" being written to the log file" );
            }
        }
    }
}
