/*
 * Runs one configured schedule by reflection. The constructor splits the schedule's process method
 * string into a class and a method that takes the schedule and a JDBC connection, checks the
 * licence and an optional is...Enabled switch, and then either runs at once or hands itself to a
 * ScheduleTimer. Each execute takes a fresh connection and asks shouldRun whether this server may
 * run now, based on the licence, a database lock row, and logs from other runs. It then writes a
 * start log, invokes the process method, closes the log, and mails status or errors. The locked
 * flag set in shouldRun tells execute's finally block to delete the lock row, and stop blocks
 * later runs and waits for the timer thread.
 */
package welroren.secsignerext;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import welroren.bo.AlertAdmin;
import welroren.bo.Schedule;
import welroren.bo.ScheduleLock;
import welroren.bo.ScheduleLog;

public class ScheduleThread
{
    /**
     * Source of the licence, server config, connections, mail settings and database operations for
     * every run.
     */
    private RequestContext context;
    /**
     * Execute writes the last run date and message into this object, and the process method can
     * read and change it.
     */
    private Schedule schedule;
	/**
	 * if set (!= null), this provider gives the run rate per week for this schedule
	 */
    private ScheduleRateProvider isRateProvider;
    /**
     * Resolved once in the constructor; each run builds a new instance of processClass but reuses
     * this Method.
     */
    private Class<?> processClass;
    private Method processMethod;

    /**
     * Set only by stop; once true, execute returns true without doing anything.
     */
    private boolean stopped = false;
    /**
     * Created only when the schedule is enabled, and with runImmediately it is created but never
     * started; execute and shouldRun read its last start time.
     */
    private ScheduleTimer thread;
    /** true, if this server holds the lock for the current run of this schedule */
    private boolean locked = false;
    /** The result of execute() for the run made by the constructor with runImmediately; true if none was made. */
    private boolean immediateRunOk = true;

    public ScheduleThread(RequestContext context, Schedule schedule, ScheduleRateProvider isRateProvider, String mySecPKIServerIndex, boolean runImmediately)
    throws ServiceException
    {
        this.context = context;
        this.schedule = schedule;
        this.isRateProvider = isRateProvider;
        String className = this.schedule.getProcessMethod();

        // The string must contain a dot, or substring(0, -1) throws. The part before the last dot
        // is the class and the part after it the method, e.g. pkg.Cleanup.run gives class
        // pkg.Cleanup and method run.
        int sepPos = className.lastIndexOf('.');
        String cls = className.substring(0, sepPos);
        String method = className.substring(sepPos + 1);

        Logger.logNotice("Start schedule thread '" + this.schedule.getName() + "' for org " + this.schedule.getOrgId() + ".");

        // check licence
        RequestContext.checkLicence();

        // The full class-and-method string is what the licence is checked against, here and again
        // in shouldRun before every run.
        if (!this.context.getLicence().isAllowed(className, false, true))
        {
            // throw an exception, if the method is not allowed 
            throw new ServiceException(15, "Licence missing for schedule thread '" + this.schedule.getName() + "'.");
        }

        try
        {
            // Class.forName throws rather than returning null, so a missing class ends in the
            // catch below, which logs and rethrows as ServiceException.
            this.processClass = Class.forName(cls);
            if (null != this.processClass)
            {
                // getMethod matches parameter types exactly, so the process method must be public
                // and declared with the schedule's runtime class and Connection.
                Class[] params = new Class[] {
                		this.schedule.getClass(),
                	    Connection.class
                };
                this.processMethod = this.processClass.getMethod(method, params);
                if (null == this.processMethod)
                {
                    Logger.logError("Cannot find method: " + cls + "." + method + " for schedule id " + this.schedule.getId());
                }
            }
            else
            {
                Logger.logError("Cannot find process class '" + this.schedule.getProcessMethod() + "' for schedule id " + this.schedule.getId());
            }
        }
        catch (Exception e)
        {
            String errorMsg = "Cannot initialize process class '" + this.schedule.getProcessMethod() + "' method '" + method + "' for schedule with ID " + this.schedule.getId() + ": " + e.getMessage();
            Logger.logError(errorMsg);
            throw new ServiceException(errorMsg, e);
        }

        // Builds the optional switch name from the method name, e.g. run gives isRunEnabled,
        // called with no arguments.
        String isEnabledMethodName = "is" + method.substring(0, 1).toUpperCase()
                + method.substring(1) + "Enabled";
        boolean isEnabled = true;
        try
        {
            // getMethod throws NoSuchMethodException when the switch is absent; the catch only
            // logs a warning and isEnabled stays true, so schedules without a switch run.
            Method isEnabledMethod = this.processClass.getMethod(isEnabledMethodName);
            if (null != isEnabledMethod)
            {
                // The switch is called on its own new instance, built by the same constructor used
                // for each run.
                Object instance = this.createProcessInstance();
                if (null != instance)
                {
                    isEnabled = (Boolean) isEnabledMethod.invoke(instance);
                }
            }
        }
        catch (Exception e)
        {
            Logger.logWarning("Could not call " + cls + "." + isEnabledMethodName + " in order to check whether schedule " + "'"
                    + className + "' for schedule with ID " + this.schedule.getId() + " is enabled:" + e.getMessage());
        }


        // A disabled schedule gets no timer, so thread stays null and no run is triggered from
        // here.
        if (isEnabled)
		{
            this.thread = new ScheduleTimer(this.schedule.getName(), this);

            if (runImmediately)
            {
                // Runs synchronously on the caller's thread without removing an own leftover lock;
                // the timer is created but not started, and the result is kept for
                // isImmediateRunOk.
                this.immediateRunOk = this.execute(false);
            }
            else
            {
                // The configured scheduler start time and the rate provider go to the timer before
                // it starts, and the thread name gets the server index appended after '>'.
                long at = this.context.getServerConfig().getSchedulerStartTime();
                this.thread.setName(this.thread.getName() + ">" + mySecPKIServerIndex);
                this.thread.configure(isRateProvider, at);

                if (stopped)
                {
                    Logger.logNotice("schedule thread '" + this.schedule.getName() + "' not started, because it was stopped already");
                }
                else
                {
                    this.thread.start();
                }
            }
        }
        else
        {
            Logger.logInfo("Schedule '" + className + "' for schedule with ID " + this.schedule.getId() + " is not enabled.");
        }
    }

    public Schedule getSchedule()
    {
        return this.schedule;
    }

    /**
     * @return false, if the run made by the constructor with runImmediately failed (see execute()); true otherwise.
     */
    public boolean isImmediateRunOk()
    {
        return this.immediateRunOk;
    }

    /**
     * execute this schedule.
     * 
     * @param removeOwnLockIfPresent true, if a lock found for the current server ID shall be removed.
     * @return false, if no database connection or no process instance was available or an error occurred; true otherwise.
     */
    public boolean execute(boolean removeOwnLockIfPresent)
    {
        if (!this.stopped)
        {
            // Stays true when shouldRun refuses the run, so a run skipped because another server
            // holds the lock is not reported as a failure.
            boolean retval = true;
            Connection conn = null;
            try
            {
                Logger.logNotice("Start schedule thread '" + this.schedule.getProcessMethod() + "'");

                // check licence
                RequestContext.checkLicence();

                // get a new DB connection
                conn = this.context.acquireConnection();
                // Without a connection the run is mailed and reported as failed, and the finally
                // block still passes the null connection to release.
                if (null == conn)
                {
                    String msg = "Scheduler '" + this.schedule.getProcessMethod() + "' cannot run, "
                            + "because no database connection is available.";
                    Logger.logError(msg);
                    this.sendErrorMail(this.schedule, msg);
                    retval = false;
                } else
                {
                    // register Connection
                    ServiceLocator.getInstance().reset();
                    ServiceLocator.getInstance().register(Connection.class, conn);

                    // Auto-commit stays off for the whole run, so the lock, the logs and the
                    // process work each become durable only at an explicit commit, or are undone
                    // by the rollback in handleError.
                    conn.setAutoCommit(false);

                    if (this.shouldRun(conn, removeOwnLockIfPresent))
                    {
                        // insert the log entry into the database
                        ScheduleLog sl = this.writeScheduleLog(null, true, conn);

                        // A fresh process instance is built for every run.
                        Object instance = this.createProcessInstance();
                        if (null == instance)
                        {
                            // This early return still passes through the finally block, which
                            // releases the lock and the connection.
                            return false;
                        }
                        else
                        {
                            // call the process method of the implementing class
                            this.schedule.setLastRunDate(new Date(this.thread.getLastStartTime()));
                            // Clearing the message means only what the process sets during this
                            // run decides which mail is sent below.
                            this.schedule.setMessage(null);

                            Object args[] = new Object[] { this.schedule, conn};
                            // Reflection wraps any exception from the process in
                            // InvocationTargetException. Whatever the process changed on conn is
                            // committed by the commit inside the following end-of-log write,
                            // because both share this connection.
                            this.processMethod.invoke(instance, args);


                            // write the end of the schedule log
                            sl = this.writeScheduleLog(sl, false, conn);
                            // A message set by the process is mailed as status. Without one, a
                            // success mail goes out only when notifySuccess is TRUE, and null
                            // counts as false.
                            String msg = this.schedule.getMessage();
                            if (null != msg)
                            {
                                this.sendStatusMail(sl, msg);
                            }
                            else
                            {
                                // with this.schedule.getNotifySuccess() == TRUE, the SUCCESS EMAILS will be sent.
                                Boolean notifySuccess = this.schedule.getNotifySuccess();
                                if (null != notifySuccess && notifySuccess)
                                {
                                    msg = "Der Schedule '" + this.schedule.getName() + "' wurde erfolgreich ausgeführt";
                                    this.sendStatusMail(sl, msg);
                                }
                            }
                        }
                    } else
                    {
                        // When shouldRun refuses, nothing is logged or invoked, and only this
                        // message is set on the schedule.
                        String msg = "Failed to run the schedule '" + this.schedule.getName() + "'.";
                        this.schedule.setMessage(msg);
                    }
                    Logger.logNotice("Finish schedule thread '" + this.schedule.getProcessMethod() + "'");
                }
            }
            catch (InvocationTargetException e)
            {
                // The process's own exception is passed as the cause, so its text, not the
                // reflection wrapper's, reaches the log and the mail.
                this.handleError(e, e.getCause(), conn);
                retval = false;
            }
            catch (Exception e)
            {
                this.handleError(e, null, conn);
                retval = false;
            }
            finally
            {
                // Only a lock this run acquired is released, and release also runs after an error
                // or the early return above.
                if (null != conn && this.locked)
                {
                    // the lock must be released, because otherwise the schedule will never be run again
                    this.releaseLock(conn);
                }

                // close the connection
                try
                {
                    // Called even when conn is null; any exception here is only logged, so it
                    // never changes the returned value.
                    this.context.release(conn);
                }
                catch (Exception e)
                {
                    Logger.logStackTrace(e);
                }
            }
            return retval;
        }

        // Reached only after stop: reported as success with no work done.
        return true;
    }

    private final Object createProcessInstance()
    throws NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException
    {
        Class[] params = new Class[] { RequestContext.class, DaoConfig.class };
        // The process class needs a public constructor taking RequestContext and DaoConfig;
        // otherwise getConstructor throws NoSuchMethodException, which reaches the callers' catch
        // blocks.
        Object instance = this.processClass.getConstructor(params).newInstance(this.context, DaoConfig.getInstance());
        if (null == instance)
        {
            Logger.logError("Cannot create an instance of process class '" + this.schedule.getProcessMethod() + "' for schedule id " + this.schedule.getId());
        }
        return instance;
    }

    private final void handleError(Exception e, Throwable cause, Connection conn)
    {
        // The text is taken in order from the cause's toString, else the exception's message, else
        // its toString. For example, a wrapped IllegalStateException with message x gives
        // java.lang.IllegalStateException: x.
        String errormsg = null;
        if (null != cause)
        {
            errormsg = cause.toString();
        }
        if (null == errormsg)
        {
            errormsg = e.getMessage();
            if (null == errormsg)
            {
                errormsg = e.toString();
            }
        }
        Logger.logStackTraceWithMessage(e, "Error executing process: " + errormsg);
        this.sendErrorMail(this.schedule, "Scheduler, error executing process: " + errormsg);
        try
        {
            Logger.logError("Rollback scheduled process due to: " + errormsg);
            // Rolls back whatever is uncommitted on conn; the start log was already committed, so
            // it remains without an end timestamp.
            this.context.getDatabaseOperations().rollback(conn, e);
        }
        catch (SQLException sqle)
        {
            Logger.logStackTraceWithMessage(sqle, "Rollback of scheduled process failed");
        }
    }

    private final ScheduleLog writeScheduleLog(ScheduleLog sl, boolean start, Connection conn)
    {
        try
        {
            ScheduleLogDao sldao = new ScheduleLogDao(this.context, null);

            // start a transaction for writing the schedule log into the database
            conn.setAutoCommit(false);

            // With start true, a new row is inserted and old rows may be pruned; with start false,
            // the given row gets its end timestamp. Either way, the commit at the end also commits
            // anything else pending on conn.
            if (start)
            {
                // event start
                Timestamp now = new Timestamp(System.currentTimeMillis());
                sl = new ScheduleLog();
                sl.setScheduleId(this.schedule.getId());
                // round down to minute
                Calendar cal = Calendar.getInstance();
                cal.setTime(new Date());
                cal.set(Calendar.SECOND, 0);
                sl.setPlannedStart(new Timestamp(cal.getTimeInMillis()));
                long sid = this.context.getServerConfig().getServerId();
                sl.setServerId(sid);
                sl.setStartTimestamp(now);
                sldao.insert(sl, conn, false);

                if (null != this.isRateProvider)
                {
                    // logs older than 30 run periods
                    Timestamp midnightLastWeek = new Timestamp(System.currentTimeMillis());
                    long runPerWeek = this.isRateProvider.getRunsPerWeek();
                    // One run period in milliseconds is a week divided by the runs per week. For
                    // example, 7 runs a week give 86,400,000 ms, one day, and the week constant of
                    // 604,800,000 still fits in an int.
                    long causeMillisLastWeek = 7 * 24 * 3600 * 1000 / runPerWeek;
                    // The cutoff lies 30 periods back, e.g. 30 days for a daily schedule;
                    // removeOldLogs receives it with this schedule's id and this server's id.
                    midnightLastWeek.setTime(midnightLastWeek.getTime() - 30 * causeMillisLastWeek);

                    sldao.removeOldLogs(conn,
                                        this.schedule.getId(),
                                        sid,
                                        midnightLastWeek);
                }
            }
            else
            {
                // With a null log nothing is updated, but the commit below still runs.
                if (null != sl)
                {
                    sl.setEndTimestamp(new Timestamp(System.currentTimeMillis()));
                    sldao.update(sl, conn);
                }
            }
            conn.commit();
        }
        catch (Exception e)
        {
            // Failures here are mailed and rolled back but not rethrown, so the run carries on and
            // the returned log may not have been stored.
            this.sendErrorMail(this.schedule, "Scheduler insertScheduleLog: " + e);
            try
            {
                Logger.logStackTraceWithMessage(e, "Rollback");
                this.context.getDatabaseOperations().rollback(conn, e);
            }
            catch (SQLException sqle)
            {
                Logger.logStackTraceWithMessage(sqle, "Rollback failed");
            }
        }
        return sl;
    }

    /**
     * tries to set the lock of this schedule for this server.
     * 
     * @param conn the database connection
     * @return 0, if the lock has been acquired. 1, if the lock has not been acquired. 2, if the lock has not been acquired, but a too old lock or a lock of the own server has been removed, so acquiring may be tried again.
     */
    private final int acquireLock(Connection conn, boolean removeOwnLockIfPresent)
    {
        // Tries to insert a lock row carrying this schedule and this server's id. A duplicate-key
        // error is taken to mean a lock row already exists, and only then is the existing row
        // inspected.
        ScheduleLockDao sldao = new ScheduleLockDao(this.context, null);
        ScheduleLock sl = new ScheduleLock();
        sl.setScheduleId(this.schedule.getId());
        sl.setServerId(this.context.getServerConfig().getServerId());

        try
        {
            Logger.logSevere("Aquiring lock for schedule " + this.schedule.getId());
            sldao.insert(sl, conn);
            // Committed at once, apart from the run's later work.
            conn.commit();
            return 0;
        }
        catch (Exception e)
        {
            if (this.context.isDuplicateKey(e))
            {
                Logger.logInfo("Could not aquire lock for schedule " + this.schedule.getId()
                        + " (" + this.schedule.getName() + ") "
                        + ". Another SecPKI seems to be have started this task already: " + e);
            }
            else
            {
                Logger.logInfo("Could not aquire lock for schedule " + this.schedule.getId() + " (" + this.schedule.getName() + ": " + e);
                Logger.logStackTrace(e);
                // Any error other than a duplicate key gives up without inspecting the existing
                // lock.
                return 1;
            }
        }

        try
        {
            ScheduleLock remote = new ScheduleLock();
            remote.setScheduleId(this.schedule.getId());
            // Looks up lock rows by schedule id alone, whichever server wrote them, and judges
            // only the first one found.
            List<ScheduleLock> locks = sldao.find(remote, conn);
            if (locks.isEmpty())
            {
                // The blocking row vanished between the insert and the lookup; this still counts
                // as not acquired.
                return 1;
            }

            ScheduleLock found = locks.get(0);

            long currMillis = System.currentTimeMillis();

            Date remoteDate = found.getCreated();
            long remoteMillis = remoteDate.getTime();
            long secondsOld = (currMillis - remoteMillis) / 1000;

            Logger.logSevere("Remote schedule lock is from " + remoteDate + " and " + secondsOld + " seconds old. ServerID " + found.getServerId());

            long maxLockAgeMinutes = 360;
            // A per-schedule maxLockAgeMinutes overrides the 360-minute default.
            if (null != this.schedule.getMaxLockAgeMinutes())
            {
                maxLockAgeMinutes = this.schedule.getMaxLockAgeMinutes();
            }
            // Age is compared in whole minutes after integer division. With the default 360, a
            // lock 21,660 seconds old (361 minutes) is removed, while one 21,659 seconds old (360
            // minutes) is not.
            if ((secondsOld / 60) > maxLockAgeMinutes)
            {
                Logger.logWarning("Remote schedule lock for '" + this.schedule.getName() + "' is too old ("
                        + secondsOld + " seconds) and will be removed. Perhaps the owner does not work any more. ServerID of the owner is " + found.getServerId());
                // Deletes by schedule id only, so the stale row is removed whoever owns it;
                // returning 2 makes shouldRun retry the insert once.
                sldao.delete(remote, conn);
                conn.commit();
                return 2;
            }
            // A lock carrying this server's own id is removed only when the caller asks; execute
            // passes its argument through, and the constructor's immediate run passes false.
            if (found.getServerId().intValue() == this.context.getServerConfig().getServerId())
            {
                if (removeOwnLockIfPresent)
                {
                    Logger.logWarning("Schedule lock for '" + this.schedule.getName()
                            + "' is from my own server ID and will be removed. Probably the lock originates from an interrupted run of the scheduler.");
                    sldao.delete(remote, conn);
                    conn.commit();
                    return 2;
                }
                else
                {
                    Logger.logWarning("Schedule lock for '" + this.schedule.getName()
                            + "' is from my own server ID. But this run is not allowed to remove such locks.");
                }
            }
        }
        catch (Exception e)
        {
            Logger.logStackTraceWithMessage(e, "Could not check how old the remote schedule lock is");
        }
        // Reached for a young lock of another server, an own lock that may not be removed, or a
        // failed age check.
        return 1;
    }

    /**
     * releases the lock in a separate transaction because the lock must be released any time, even though the schedule-run may have been rollbacked.
     * 
     * @param conn the database connection
     */
    private final void releaseLock(Connection conn)
    {
        // Looks up the row for this schedule and this server and requires exactly one. Zero or
        // several rows throw a ServiceException, which ends in the warning below without any
        // delete.
        ScheduleLockDao sldao = new ScheduleLockDao(this.context, null);
        ScheduleLock sl = new ScheduleLock();
        sl.setScheduleId(this.schedule.getId());
        sl.setServerId(this.context.getServerConfig().getServerId());
        try
        {
            List<ScheduleLock> locks = sldao.find(sl, conn);
            if (locks.isEmpty())
            {
                throw new ServiceException("Schedule lock disappeared.");
            }
            else if (locks.size() != 1)
            {
                throw new ServiceException("Schedule lock size " + locks.size());
            }

            sldao.delete(sl, conn);
            // The delete is committed on its own, after any rollback of the run's work in
            // handleError, so the lock goes even when the work was undone.
            conn.commit();
        }
        catch (Exception e)
        {
            Logger.logWarning("Could not release lock after "
                    + "schedule-run. Another SecPKI seems to have done it already. The scheduled task may have run twice.");
            Logger.logStackTrace(e);
        }
    }

    private final void sendErrorMail(Schedule schedule, String errorstring)
    {
        // No mail is sent unless the schedule names an alert admin.
        if (StringUtil.isEmpty(schedule.getAlertAdminName()))
        {
            return;
        }

        try
        {
            SmtpConfigTO smtpConfig = this.context.getSmtpConfigProvider().getSmtpConfig();

            AlertAdmin error = schedule.getAlertAdmin();
            // Recipient, CC, subject title and leading alert text come from the alert admin when
            // getAlertAdmin returns one. Otherwise the recipient is the SMTP config's mail host
            // value and the title is the schedule name.
            String recpEmail = null == error ? null : error.getMailTo();
            if (null == recpEmail)
            {
                recpEmail = smtpConfig.getMailHost();
            }
            String ccEmail = null == error ? null : error.getMailCc();
            String senderEmail = smtpConfig.getSenderEmail();

            String url = HttpUrl.getServerUrl();
            String subjectTitle = error != null ? error.getMailSubject() : this.schedule.getName();
            // The subject is prefixed with ERROR: and ends with the server URL in parentheses; the
            // body is the optional alert text, then this server's id, then the error text.
            String subject = "ERROR: " + subjectTitle + " (" + url + ")";

            StringBuilder sb = new StringBuilder();
            if (null != error && error.getAlertText() != null)
            {
                sb.append(error.getAlertText());
                sb.append("\n");
            }
            sb.append("SecPKI-ID: " + this.context.getServerConfig().getServerId() + "\n");
            sb.append(errorstring);

            this.context.getMailer().sendMail(  sb.toString(),
                    subject,
                    recpEmail,
                    ccEmail,
                    senderEmail,
                    null,
                    null,
                    smtpConfig.getSmtpHostPort(),
                    this.context.getSmtpUser(),
                    this.context.getSmtpPassword(),
                    this.context.getSmtpSecurity(),
                    false);
        }
        catch (Exception e)
        {
            // Mail failures are only logged and never reach the caller, so mail problems cannot
            // turn a run into a failure.
            Logger.logStackTraceWithMessage(e, "Exception send email in ServerScheduleThread");
        }
    }


    /**
     * checks whether this schedule may run: the licence must still be valid, the lock must be acquired
     * and no other SecPKI may have run this schedule since the last start on this server.
     *
     * @param conn the database connection
     * @param removeOwnLockIfPresent If this is set, a lock of the own server for this schedule is removed.
     * 
     * @return true, if no concurrent execution of the same schedule has been detected. false in case of such concurrent executions
     */
    private final boolean shouldRun(Connection conn, boolean removeOwnLockIfPresent)
    {
        // check licence: return false, if licence has ended in mean time
        if (!this.context.getLicence().isAllowed(this.schedule.getProcessMethod(), false, true))
        {
            // A licence that ended since the constructor's check refuses the run before any lock
            // is taken.
            return false;
        }

        try
        {
            long sid = this.context.getServerConfig().getServerId();
            // Locking and the concurrency check stay on unless the schedule's useLock is
            // explicitly FALSE; with it off, the run always goes ahead.
            boolean logToRedis = true;
            if (null != this.schedule.getUseLock())
            {
                logToRedis = this.schedule.getUseLock();
            }

            long startTimeMillis = this.thread.getLastStartTime();
            Date startTime = null;
            if (0 < startTimeMillis)
            {
                // The log search starts one second after this server's last start, e.g. a last
                // start at 5,000 ms searches from 6,000 ms. A value of zero or less leaves
                // startTime null, meaning no earlier start on this server.
                startTime = new Date(startTimeMillis + 1000);
            }

            if (!logToRedis)
            {
                return true;
            }

            int lockResult = this.acquireLock(conn, removeOwnLockIfPresent);
            // Only one retry: after a removal, the second attempt's result stands, even if it is 2
            // again.
            if (lockResult == 2)
            {
                Logger.logSevere("Remote schedule lock was removed. Try again to set a lock.");
                lockResult = this.acquireLock(conn, removeOwnLockIfPresent);
            }

            // locked is set before any later return, so execute's finally block releases the lock
            // even when the log check below refuses the run.
            this.locked = lockResult == 0;
            if (!this.locked)
            {
                return false;
            }

            if (null == startTime)
            {
                Logger.logSevere("First run of this schedule since this server was started.");
                return true;
            }
            ScheduleLogDao sldao = new ScheduleLogDao(this.context, null);
            // Fetches this schedule's logs since startTime, passing this server's id. Any row with
            // a start value refuses the run, and an end value only chooses which notice is logged.
            List<ScheduleLog> slogs = sldao.findConcurrentLogs(conn, this.schedule.getId(), startTime, sid);
            Logger.logSevere("Looking for concurrent scheduled threads from " + startTime);
            boolean hasExtSched = false;
            boolean hasEndSched = false;
            boolean hasScheduleWithoutEnd = false;
            for (ScheduleLog sl : slogs)
            {
                hasExtSched = hasExtSched || null != sl.getStart();
                hasEndSched = hasEndSched || null != sl.getEnd();
                hasScheduleWithoutEnd = hasScheduleWithoutEnd || null != sl.getEndTimestamp();
                Logger.logSevere("Found concurrent scheduled thread: " + sl.toLogString());
            }
            if (hasExtSched)
            {
                if (hasEndSched)
                {
                    Logger.logNotice("Schedule: '" + this.schedule.getName() + "' was done by another SecPKI -> do nothing." );
                } else
                {
                    Logger.logNotice("Schedule: '" + this.schedule.getName() + "' is being done by another SecPKI -> do nothing." );
                }

                return false;
            }
            return true;
        }
        catch (Exception e)
        {
            Logger.logError("Read schedulelog: " + e);
        }

        // Any error while locking or reading logs refuses the run; a lock already taken stays
        // marked in locked, so execute still releases it.
        return false;
    }

    private final void sendStatusMail(ScheduleLog sl, String msg)
    {
        // Uses the same recipient, CC and sender rules as sendErrorMail. The subject has no ERROR:
        // prefix, and the body adds the log's start and end, the process method, the schedule note
        // and the status.
        if (StringUtil.isEmpty(this.schedule.getAlertAdminName()))
        {
            return;
        }

        try
        {
            SmtpConfigTO smtpConfig = this.context.getSmtpConfigProvider().getSmtpConfig();

            AlertAdmin error = this.schedule.getAlertAdmin();
            String recpEmail = null == error ? null : error.getMailTo();
            if (null == recpEmail)
            {
                recpEmail = smtpConfig.getMailHost();
            }
            String ccEmail = null == error ? null : error.getMailCc();
            String senderEmail = smtpConfig.getSenderEmail();

            String url = HttpUrl.getServerUrl();
            String subjectTitle = error != null ? error.getMailSubject() : this.schedule.getName();
            String subject = subjectTitle + " (" + url + ")";

            StringBuilder sb = new StringBuilder();
            if (null != error && error.getAlertText() != null)
            {
                sb.append(error.getAlertText());
                sb.append("\n");
            }
            sb.append("SecPKI-ID: " + this.context.getServerConfig().getServerId() + "\n");
            // Start and end come from the log row passed in; any exception while building or
            // sending is only logged by the catch below.
            sb.append("Start:     " + sl.getStart() + "\n");
            sb.append("Ende:      " + sl.getEnd() + "\n");
            sb.append("Methode:   " + this.schedule.getProcessMethod() + "\n");
            sb.append("Hinweis:   " + this.schedule.getNote() + "\n");
            if (null != msg)
            {
                sb.append("Status: " + msg + "\n");
            }

            Logger.logSevere("Sending schedule status email to " + recpEmail + (ccEmail == null ? "" : ", CC " + ccEmail) + ". Status: " + msg);
            this.context.getMailer().sendMail( sb.toString(),
                    subject,
                    recpEmail,
                    ccEmail,
                    senderEmail,
                    null,
                    null,
                    smtpConfig.getSmtpHostPort(),
                    this.context.getSmtpUser(),
                    this.context.getSmtpPassword(),
                    this.context.getSmtpSecurity(),
                    true);
        }
        catch (Exception e)
        {
            Logger.logStackTraceWithMessage(e, "Exception send email in ServerScheduleThread");
        }
    }


    public void stop()
    {
        // Set first, so any execute that begins afterwards does nothing.
        this.stopped = true;
        if (null != this.thread)
        {
            Logger.logSevere("Waiting for schedule thread " + this.thread + " to die.");
            // Shuts the timer down, then waits below for it to end.
            this.thread.shutdown();
        }
        for (int i = 0; null != this.thread && i < 3; i++)
        {
            try
            {
                // join returns after 10 seconds even if the thread still runs, and thread is then
                // nulled either way, so the loop ends after one wait unless join is interrupted.
                this.thread.join(10000);
                this.thread = null;
            }
            catch (InterruptedException ex)
            {
                // An interrupt leaves thread set, so the loop waits again, at most three times in
                // total.
                Logger.logStackTrace(ex);
                Logger.logInfo("Interrupted while waiting for " + this.thread + " to die.");
            }
        }
        // The field is null afterwards whether or not the timer actually ended.
        this.thread = null;
    }
}
