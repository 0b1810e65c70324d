/*
 * Copies a workflow template's managers and observers into a portfolio, and reads workflow
 * templates for a given owner. Each copy method optionally loads entries for a template ID through
 * a DAO, combines them with the caller's list, drops duplicates by equals, and saves one portfolio
 * row per distinct entry. Single-template reads go through a per-class local cache, and bulk reads
 * go through the injected repository. Every DAO call uses the one injected connection, and DAO or
 * SQL failures are rethrown as RestException.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WorkflPfManager;
import welroren.workflow.bo.WorkflPfObserver;
import welroren.workflow.bo.WorkflowManager;
import welroren.workflow.bo.WorkflowObserver;
import welroren.workflow.bo.WorkflowTemplate;

/**
 * The injected connection and repository are the only instance state, and every DAO call below
 * shares that connection.
 */
@ServiceComponent(type = ApplicationType.SIGNATURE_PORTAL, scope = ServiceScope.REQUEST, async = false)
public class WorkflowPortfolioServiceImpl implements WorkflowPortfolioService {

    /**
     * Every DAO call in this class receives this connection, and nothing here commits, rolls back
     * or closes it.
     */
    @Injected
    private Connection connection;

    /**
     * Only getWorkflowTemplates uses this repository; the other methods fetch their DAOs from
     * DaoFactory on each call.
     */
    @Injected
    private WorkflowTemplateRepository templateStore;


    @Override
    public void copyManagersToPortfolio(Long wflTemplateId, Long wflPfId, List<WorkflowManager> managers)
            throws SQLException, RestException {

        final List<WorkflowManager> myManagers;

        // A probe manager whose id is set to the template ID is passed to findMatching; when the
        // template ID is null, only the caller's managers are copied.
        if (wflTemplateId != null) {
            final WorkflowManager manager = new WorkflowManager();
            manager.setId(wflTemplateId);

            // find all managers by templateId
            myManagers = new ArrayList<>(
                    DaoFactory.getDao(WorkflowManagerDao.class).findMatching(manager, connection));
        } else {
            myManagers = Collections.emptyList();
        }

        final List<WorkflowManager> allManagers = CollectionUtils.merge(myManagers, managers);

        if (CollectionUtils.isNotEmpty(allManagers)) {
            // Duplicates are removed by WorkflowManager.equals, so an entry that appears in both
            // sources is saved once.
            final List<WorkflowManager> distinctManagers
                    = allManagers.stream().distinct().collect(Collectors.toList());

            for (WorkflowManager manager : distinctManagers) {
                // fill portfolio manager from workflow manager
                final WorkflPfManager pfManager = new WorkflPfManager();
                // The attributes are copied first and the portfolio ID is set afterwards, so the
                // saved row always points at wflPfId whatever the source carried.
                BaseDao.copyAttributes(manager, pfManager);
                pfManager.setPortfolioId(wflPfId);

                try {
                    // The first failed save aborts the loop; rows saved earlier on the shared
                    // connection are not undone here.
                    DaoFactory.getDao(PfManagerService.class).save(pfManager, connection);
                } catch (DatabaseException | ServiceException | SQLException e) {
                    throw new RestException("Cannot copy workflow manager to portfolio manager", e);
                }
            }
        }
    }


    /**
     * This follows the same steps as copyManagersToPortfolio, but with observer types, the
     * observer DAO and a different error message.
     */
    @Override
    public void copyObserversToPortfolio(Long wflTemplateId, @NotNull Long wflPfId, @NotNull List<WorkflowObserver> observers)
            throws SQLException, RestException {
        final List<WorkflowObserver> myObservers;

        // When no template ID is given, only the passed observers are copied.
        if (wflTemplateId != null) {
            final WorkflowObserver observer = new WorkflowObserver();
            observer.setId(wflTemplateId);

            // find all observers by templateId
            myObservers = new ArrayList<>(
                    DaoFactory.getDao(WorkflowObserverDao.class).findMatching(observer, connection));
        } else {
            myObservers = Collections.emptyList();
        }

        final List<WorkflowObserver> allObservers = CollectionUtils.merge(myObservers, observers);

        if (CollectionUtils.isNotEmpty(allObservers)) {
            // Deduplication relies on WorkflowObserver.equals.
            final List<WorkflowObserver> distinctObservers
                    = allObservers.stream().distinct().collect(Collectors.toList());

            for (WorkflowObserver wflObserver : distinctObservers) {
                final WorkflPfObserver pfObserver = new WorkflPfObserver();
                BaseDao.copyAttributes(wflObserver, pfObserver);
                pfObserver.setPortfolioId(wflPfId);

                try {
                    DaoFactory.getDao(WorkflPfObserverDao.class).save(pfObserver, connection);
                } catch (DatabaseException | ServiceException | SQLException e) {
                    throw new RestException("Error while copying observer information from workflow to portfolio: ", e);
                }
            }
        }
    }


    /**
     * The template comes from the cache or, on a miss, from the mapper; it is returned only when
     * its owner matches ownerId.
     */
    @Override
    public WorkflowTemplate getWorkflowTemplate(Long wflTemplateId, Long ownerId) throws SQLException, RestException {
        if (wflTemplateId == null) {
            // The 400 status marks a missing ID as a client error, raised before any cache or
            // database access.
            throw new RestException("Cannot get workflow. Workflow template ID is null.", 400);
        }

        // The cache is keyed by template ID and obtained for this class, so lookups from later
        // calls can hit entries stored by earlier ones.
        Cache cache = CacheManager.getInstance().getOrCreateLocalCache(this.getClass(), Long.class, WorkflowTemplate.class);

        final WorkflowTemplate cachedTemplate = (WorkflowTemplate) cache.get(wflTemplateId);

        WorkflowTemplate wflTemplate = cachedTemplate;
        if (wflTemplate == null) {
            try {
                wflTemplate = DaoFactory.getDao(WorkflowTemplateMapper.class).getById(wflTemplateId, connection);
            }
            catch (ServiceException serviceException) {
                throw new RestException("Did not find workflow/workflow template with ID '" +
                        wflTemplateId + "': " + serviceException.getMessage(), serviceException);
            }
            // When the mapper returns null instead of throwing, the request still fails, with a
            // message that carries no cause.
            if (wflTemplate == null) {
                throw new RestException("Did not find workflow/workflow template with ID '" +
                        wflTemplateId + "'.");
            }
        }
        // The owner check also runs on cache hits, so a cached template is still refused with 403
        // to a different owner.
        if (!StringUtil.equals(wflTemplate.getOwnerId(), ownerId)) {
            final RestException rex = new RestException("Cannot get workflow template with ID '" + wflTemplateId + ".",
                    403);
            throw rex;
        }

        // The cache is written only on a miss and only after the owner check passed, so a template
        // fetched for the wrong owner is never cached.
        if (cachedTemplate == null) {
            cache.put(wflTemplateId, wflTemplate);
        }
        return wflTemplate;
    }


    @Override
    @NotNull
    public List<WorkflowTemplate> getWorkflowTemplates(@NotNull final Set<Long> wflTemplateIds) throws RestException {
        // A null set fails here with a NullPointerException before the repository is touched.
        Objects.requireNonNull(wflTemplateIds, "WorkflowTemplateIds must not be null.");
        try {
            return this.templateStore.findByIds(wflTemplateIds);
        } catch (final DaoException ex) {
            // The DAO message is appended to the RestException text, and the original exception is
            // kept as its cause.
            throw new RestException("Could not read Workflows with the specified IDs from the database: " + ex.getMessage(), ex);
        }
    }


}
