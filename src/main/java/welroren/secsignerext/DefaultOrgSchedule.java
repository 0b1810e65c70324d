/*
 * Defines the default per-organization scheduled jobs, keeps a registry of them, creates their
 * database rows and runs them. A static block builds one instance of each listed subclass and
 * indexes it by server process name. checkAllOrgs and checkOrgSchedules call ensureSchedule, which
 * inserts a missing OrgSchedule row as inactive and then lets the subclass's updateForOrg start or
 * stop it from the org's configuration. runForOrg looks up each stored, licensed and active
 * schedule and queues it on a single worker thread. There, submitSchedule gives each job its own
 * connection, service registrations and transaction.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.bo.OrgSchedule;
import welroren.user.bo.UserConfig;
import welroren.workflow.bo.WorkflowConf;

/**
 * org schedule that has a default definition. Org schedule objects can be created for the process referenced by the default org schedule.
 *
 */
public abstract class DefaultOrgSchedule
{
    
    /**
     * Process names of every registered default, read-only once the class is initialised.
     */
    private static final Set<String> serverProcessNames;
    /**
     * Registry keyed by server process name; submitSchedule uses it to map a stored OrgSchedule
     * back to the instance whose runSchedule does the work.
     */
    private static final Map<String, DefaultOrgSchedule> schedulesByName;
    
    static
    {
        // Each listed instance is constructed once, when the class is initialised, and is shared
        // by every org.
        DefaultOrgSchedule[] defaultSchedules = new DefaultOrgSchedule[]
        {
                new LockInactiveUsersJob(),
                
                new SecSignIdProfileDeletionSchedule(),
                new RemoteSigAccountDeletionSchedule(),
                new ExternalUserDeletionSchedule(),
                
                new RemoteSigHistoryDeletionSchedule(),
                new ExpiredPortfolioDeletionSchedule(),
                new ArchivedPortfolioDeletionSchedule(),
                new SignaturePortalReminderSchedule(),
                
                new SigImageReminderJob(),
                new RemSigAccountExpiryJob(),
                new UserCertificateExpiryJob(),
                new NotificationScheduleJob(),
                
                new SecSignIdUsageHistoryDeletionSchedule(),
                new TransactionHistoryDeletionSchedule(),
                new SecSignIdGracePeriodDeletionSchedule(),
                new DelegateInactiveUsersSchedule(),
                new AdditionalOrgSchedule()
        };
        
        Set<String> names = new HashSet<>();
        Map<String, DefaultOrgSchedule> schedules = new HashMap<>();
        for(DefaultOrgSchedule scheduleDef : defaultSchedules)
        {
            // A duplicate process name would keep a single set entry, and the later instance would
            // replace the earlier one in the map.
            names.add(scheduleDef.getProcessName());
            
            schedules.put(scheduleDef.getProcessName(), scheduleDef);
        }
        
        // Both collections are wrapped read-only, so the registry cannot change after
        // initialisation.
        serverProcessNames = Collections.unmodifiableSet(names);
        schedulesByName = Collections.unmodifiableMap(schedules);
    }
    
    /**
     * Returns the stored schedule for the org only if a row exists, the licence enables the
     * default and the row is marked active; otherwise it logs a warning and returns null. A DAO
     * failure is logged and treated like a missing row, so that default is skipped instead of
     * aborting the caller's loop. A null defaultSchedule or orgId throws NullPointerException with
     * the given message.
     */
    @Nullable
    private static OrgSchedule findOrgSchedule(@NotNull DefaultOrgSchedule defaultSchedule,
            Long orgId,
            RequestContext requestContext,
            Connection connection)
    {
        Objects.requireNonNull(defaultSchedule, "Cannot get org schedule." + " Default schedule with server process name is null.");
        Objects.requireNonNull(orgId, "Cannot get org schedule." + " OrgId is null");
        
        OrgSchedule schedule = null;
        
        try
        {
            schedule = DaoFactory.getDao(OrgScheduleDao.class).findByProcess(defaultSchedule.getProcessName(),
                                                                                                   orgId,
                                                                                                   connection);
        }
        catch(ServiceException | SQLException e)
        {
            Logger.logStackTrace(e);
        }
        
        if(null == schedule)
        {
            Logger.logWarning("Did not find an OrgSchedule instance for default schedule '" + defaultSchedule
                              + "' . Cannot run org schedule.");
            return null;
        }
        
        // The licence check comes after the lookup, so a row can exist for a default that the
        // current licence does not enable.
        if(!defaultSchedule.isEnabled(requestContext))
        {
            Logger.logWarning("Default schedule '" + defaultSchedule
                              + "' is not enabled. Cannot run org schedule.");
            return null;
        }
        
        // Boolean.TRUE.equals treats a null active flag as inactive instead of failing on
        // unboxing.
        if(!Boolean.TRUE.equals(schedule.getActive()))
        {
            Logger.logWarning("Default schedule '" + defaultSchedule
                              + "' is not active. Will not run org schedule.");
            return null;
        }
        
        return schedule;
    }
    
    /**
     * The given connection is used only for the lookups; each queued job acquires its own
     * connection on the worker thread.
     */
    public static void runForOrg(@NotNull Long orgId, RequestContext requestContext, Connection connection)
    {
        runAllSchedules(orgId, requestContext, connection);
    }
    
    private static void runAllSchedules(@NotNull Long orgId, RequestContext requestContext, Connection connection)
    {
        // A single-thread executor runs the queued schedules one after another in the registry's
        // iteration order, which for a HashMap is not defined.
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        
        for(DefaultOrgSchedule defaultSchedule : schedulesByName.values())
        {
            OrgSchedule schedule = findOrgSchedule(defaultSchedule, orgId, requestContext, connection);
            if(null == schedule)
            {
                continue;
            }
            
            submitSchedule(schedule, executorService);
        }
        
        // shutdown lets tasks already queued finish but does not wait for them. This method can
        // therefore return while schedules are still running, and the executor accepts no new
        // tasks.
        executorService.shutdown();
    }
    
    /**
     * Queues one schedule run on the executor. The task commits if runSchedule returns normally
     * and rolls back on any exception, so no failure escapes the task. Null arguments throw
     * NullPointerException before anything is queued.
     */
    public static void submitSchedule(@NotNull OrgSchedule schedule,
            @NotNull ExecutorService executorService)
    {
        Objects.requireNonNull(schedule, "Can't run schedule because the schedule is null.");
        Objects.requireNonNull(executorService, "Can't run schedule because the executor service is null.");
        
        // If the stored process name has no registered default, this is null; the runSchedule call
        // below then fails inside the try block and ends in a rollback.
        DefaultOrgSchedule defaultSchedule = schedulesByName.get(schedule.getServerProcess());
        
        // Read here on the submitting thread, so the worker's name combines its own ThreadNames id
        // with the submitter's.
        String threadId = ThreadNames.getThreadId();
        executorService.submit(() -> {
            // The old name is restored at the end of the task, so later tasks on the same worker
            // thread do not inherit this one's name.
            String oldThreadName = Thread.currentThread().getName();
            Thread.currentThread().setName("OrgSchedule-" + ThreadNames.getThreadId() + ">" + threadId);
            
            Connection connection = null;
            // Inside the lambda, RequestContext.current() is evaluated on the worker thread, not
            // on the submitting one.
            RequestContext requestContext = RequestContext.current();
            try
            {
                connection = requestContext.acquireConnection();
                
                ScheduleContext sessionContext = new ScheduleContext(
                                                                    AuthService.buildUserName(null, 8),
                                                                    schedule.getOrgId());
                
                // The service locator is reset before this run's connection and context are
                // registered, and again after a successful commit.
                ServiceLocator.getInstance().reset();
                
                ServiceLocator.getInstance().register(Connection.class, connection);
                ServiceLocator.getInstance().register(SessionContext.class, sessionContext);
                // The same ScheduleContext instance is registered for four interfaces, so session,
                // client, LDAP provider and feature-flag lookups all see this schedule's org.
                ServiceLocator.getInstance().register(ClientInfo.class, sessionContext);
                ServiceLocator.getInstance().register(ExtLdapDirProvider.class, sessionContext);
                ServiceLocator.getInstance().register(SignFeatureFlags.class, sessionContext);
                
                Logger.logSevere("Start org default schedule '" + schedule.getServerProcess() + "' for org " + schedule.getOrgId() + ".");
                // The thread is prepared after the registrations and before runSchedule, so the
                // job starts with the services above already registered.
                RequestContext.prepareThread();
                defaultSchedule.runSchedule(schedule, requestContext, connection);
                
                // Reached only when runSchedule returns without throwing, so all of the job's work
                // on this connection is committed in one step.
                requestContext.commit(connection);
                ServiceLocator.getInstance().reset();
            }
            catch(Exception e)
            {
                // Any exception rolls back the job's work and is not rethrown, so the executor
                // sees the task end normally.
                requestContext.rollback(connection, e);
            }
            finally
            {
                // The connection is released on every path, after either the commit or the
                // rollback.
                requestContext.release(connection);
            }
            
            Thread.currentThread().setName(oldThreadName);
        });
    }
    
    /**
     * Makes sure every org in the database has a row for each default schedule and that the row's
     * active flag matches the org's configuration. Every exception is caught and logged here. A
     * failure in one org or default therefore ends the whole check at that point without reaching
     * the caller.
     */
    public static void checkAllOrgs(RequestContext requestContext, Connection connection)
    {
        try
        {
            Logger.logSevere(
                             "Will check whether all default org schedules have been configured in the database.");
            
            OrgDao orgDao = new OrgDao(requestContext, null);
            Long[] orgIds = orgDao.getAllOrgIds(connection);
            
            // A null id array is logged as having no organisations; an empty array skips both
            // loops and still logs success.
            if(null == orgIds)
            {
                Logger.logWarning(
                                  "There is no organization in the database. "
                                  + "Cannot check whether all default org schedules have been configured in the database.");
            }
            else
            {
                OrgScheduleDao orgScheduleDao = new OrgScheduleDao(requestContext, null);
                Collection<DefaultOrgSchedule> schedules = schedulesByName.values();
                
                for(Long orgId : orgIds)
                {
                    for(DefaultOrgSchedule defaultSchedule : schedules)
                    {
                        ensureSchedule(defaultSchedule, orgId, orgScheduleDao, requestContext, connection);
                    }
                }
                
                Logger.logInfo("All default org schedules have been configured in the database.");
            }
        }
        catch(Exception e)
        {
            Logger.logWarning("Error during default user group check");
            Logger.logStackTrace(e);
        }
    }
    
    /**
     * Runs the same check as checkAllOrgs for a single org; the first exception from any default
     * skips the remaining defaults and is only logged.
     */
    public static void checkOrgSchedules(Long orgId, RequestContext requestContext, Connection connection)
    {
        try
        {
            Logger.logSevere(
                             "Will check whether default org schedules exists for org ID '" + orgId + "'.");
            
            OrgScheduleDao orgScheduleDao = new OrgScheduleDao(requestContext, null);
            
            for(DefaultOrgSchedule defaultSchedule : schedulesByName.values())
            {
                ensureSchedule(defaultSchedule, orgId, orgScheduleDao, requestContext, connection);
            }
            
            Logger.logInfo(
                           "All default org schedules have been configured in the database for org ID '" + orgId
                           + "'.");
        }
        catch(Exception e)
        {
            Logger.logWarning("Error during default org schedules check");
            Logger.logStackTrace(e);
        }
    }
    
    /**
     * Creates the org's row for one default when none exists and then lets the default set its
     * active flag. A null org or null default only logs and returns. An empty process name throws
     * ServiceException. A default the licence does not enable gets neither a row nor an update.
     */
    private static void ensureSchedule(DefaultOrgSchedule defaultSchedule,
            Long orgId,
            OrgScheduleDao orgScheduleDao,
            RequestContext requestContext,
            Connection connection) throws ServiceException, SQLException, RestException
    {
        if(null == orgId)
        {
            Logger.logWarning("Org ID is null. Cannot check default org schedule " + defaultSchedule);
            return;
        }
        
        if(null == defaultSchedule)
        {
            Logger.logWarning(
                              "Default org schedule is null." + " Cannot check for org with ID '" + orgId + "'.");
            return;
        }
        
        if(StringUtil.isNullOrEmpty(defaultSchedule.getProcessName()))
        {
            throw new ServiceException("Default org schedule " + defaultSchedule.getClass().getName()
                                       + " has not server process.");
        }
        
        if(!defaultSchedule.isEnabled(requestContext))
        {
            Logger.logSevere("Default org schedule " + defaultSchedule
                             + " is not enabled by licence and cannot be checked for org '"
                             + requestContext.getOrgName(orgId, connection) + "' with ID '" + orgId + "'.");
            return;
        }
        
        OrgSchedule orgScheduleFilter = new OrgSchedule();
        orgScheduleFilter.setOrgId(orgId);
        orgScheduleFilter.setServerProcess(defaultSchedule.getProcessName());
        
        // findMatching filters on org id and process name; any non-empty result counts as present,
        // so an existing row is never duplicated or altered here.
        Collection<OrgSchedule> orgSchedules = orgScheduleDao.findMatching(orgScheduleFilter, connection);
        if(orgSchedules.isEmpty())
        {
            Logger.logInfo("Did not find an org schedule for server process '"
                           + defaultSchedule.getProcessName() + "' in the database for org '"
                           + requestContext.getOrgName(orgId, connection) + "' with ID '" + orgId + "'.");
            
            OrgSchedule orgSchedule = new OrgSchedule();
            orgSchedule.setOrgId(orgId);
            orgSchedule.setServerProcess(defaultSchedule.getProcessName());
            orgSchedule.setDescription(defaultSchedule.getDescription());
            // New rows start inactive, and only updateForOrg below may start them from the org's
            // configuration.
            orgSchedule.setActive(Boolean.FALSE);
            
            try
            {
                orgScheduleDao.insert(orgSchedule, connection);
            }
            catch(DatabaseException e)
            {
                // The DatabaseException is wrapped in a ServiceException that keeps it as the
                // cause and fits this method's declared exceptions.
                throw new ServiceException(
                                           "Could not insert default org schedule '" + defaultSchedule
                                                                        + "' into database for org with ID '"
                                                                        + orgId + "': " + e.getMessage(),
                                           e);
            }
        }
        
        // Runs for new and existing rows alike, so a changed configuration is applied on each
        // check. It must follow the insert, because setScheduleActive does nothing when no row is
        // found.
        defaultSchedule.updateForOrg(orgId, orgScheduleDao, requestContext, connection);
    }
    
    
    // ////////////////////////////////////////////////////////////////////////
    // non static members
    // ////////////////////////////////////////////////////////////////////////
    
    protected final String processName;
    protected final String description;
    
    protected DefaultOrgSchedule(String processName, String description)
    {
        super();
        
        this.processName = processName;
        this.description = description;
    }
    
    /**
     * Licence gate, checked before a row is created and again before a schedule is run.
     */
    protected abstract boolean isEnabled(RequestContext requestContext);
    
    /**
     * Subclasses decide from the org's configuration whether the job should run and pass that
     * result to setScheduleActive.
     */
    protected abstract void updateForOrg(Long orgId,
            OrgScheduleDao orgScheduleDao,
            RequestContext requestContext,
            Connection connection) throws ServiceException, SQLException, RestException;
    
    /**
     * Looks up this default's row for the org by process name and starts or stops it by id; when
     * no row exists the call does nothing.
     */
    protected final void setScheduleActive(boolean active,
            Long orgId,
            OrgScheduleDao orgScheduleDao,
            Connection connection) throws ServiceException, SQLException
    {
        OrgSchedule orgSchedule = orgScheduleDao.findByProcess(getProcessName(), orgId, connection);
        if(orgSchedule != null)
        {
            if(active)
            {
                orgScheduleDao.startSchedule(orgSchedule.getId(), orgId, connection);
            }
            else
            {
                orgScheduleDao.stopSchedule(orgSchedule.getId(), orgId, connection);
            }
        }
    }
    
    /**
     * Does the job's work on the worker thread, using the connection that submitSchedule commits
     * or rolls back afterwards.
     */
    protected abstract void runSchedule(OrgSchedule orgSchedule, RequestContext requestContext, Connection connection) throws ServiceException, SQLException, DatabaseException, RestException;
    
    /**
     * @param orgId
     *            the ID of the organization the workflow configuration is loaded for.
     * @param requestContext
     *            the request context.
     * @return the workflow configuration for the organization.
     */
    protected WorkflowConf loadWorkflowConf(@NotNull Long orgId, RequestContext requestContext) throws ServiceException
    {
        try
        {
            // The configuration comes from the service locator; SQL and REST failures are rethrown
            // as ServiceException with the same message and cause.
            return ServiceLocator.getInstance().getService(WorkflowConfService.class).getConfig(orgId);
        }
        catch(SQLException | RestException e)
        {
            throw new ServiceException(e.getMessage(), e);
        }
    }
    
    /**
     * @param orgId
     *            the ID of the organization the user configuration is loaded for.
     * @param requestContext
     *            the request context.
     * @return the user configuration for the organization.
     */
    protected UserConfig loadUserConfig(@NotNull Long orgId, RequestContext requestContext) throws ServiceException
    {
        try
        {
            // Same wrapping as loadWorkflowConf, applied to the user configuration service.
            return ServiceLocator.getInstance().getService(UserConfigService.class).getUserConfig(orgId);
        }
        catch(RestException | SQLException e)
        {
            throw new ServiceException(e.getMessage(), e);
        }
    }
    
    public String getProcessName()
    {
        return processName;
    }
    
    public String getDescription()
    {
        return description;
    }
    
    /**
     * The process name is also the text that the log messages above print for a default.
     */
    @Override
    public String toString()
    {
        return getProcessName();
    }
    
    /** Session context registered for the thread that runs an org schedule. */
    private static class ScheduleContext
            implements SessionContext,
                       ClientInfo,
                       ExtLdapDirProvider,
                       SignFeatureFlags,
                       SecSignIdUseProvider
    {        
        @NotNull
        private final Long orgId;
        /**
         * Holds whatever string the constructor receives; submitSchedule passes a name built by
         * AuthService.buildUserName, not the schedule's server process.
         */
        @NotNull
        private final String processName;
        
        protected ScheduleContext(@NotNull String processName, @NotNull Long orgId)
        {
            super();
            this.orgId = orgId;
            this.processName = processName;
        }
        
        @Override
        @NotNull
        public String getSessionId()
        {
            // The session id is the name given to the constructor.
            return processName;
        }
        
        @Override
        @NotNull
        public Long getOrgId()
        {
            return orgId;
        }
        
        /**
         * The context carries no user id, login identifier or user name, only an org, so code
         * reading it must allow null for these.
         */
        @Override
        public Long getUserId()
        {
            return null;
        }
        
        @Override
        @Nullable
        public String getLoginIdentifier()
        {
            return null;
        }
        
        @Override
        public String getUserName()
        {
            return null;
        }
        
        @Override
        public int getSessionType()
        {
            // Every schedule context reports the same fixed session type.
            return 26;
        }
        
    }
}
