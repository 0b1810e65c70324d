package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflPfManager;

/**
 * Manages WorkflPfManager rows, each tying a portfolio to the user and group references taken from
 * a signer.
 */
public class PfManagerService extends BaseDao<WorkflPfManager> {
    public PfManagerService(RequestContext requestContext, DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    @Override
    protected WorkflPfManager newEntity() {
        return new WorkflPfManager();
    }

    public long countByPortfolio(Long portfolioId, Connection connection) throws ServiceException, SQLException {
        WorkflPfManager workflPfManager = new WorkflPfManager();
        workflPfManager.setPortfolioId(portfolioId);
        return findMatching(workflPfManager, connection).size();
    }

    /**
     * Inserts a manager reference to a workflow portfolio.
     *
     * @param stepSigner  - the {@link WflPfStepSigner} to be set as manager
     * @param portfolioId - the workflow portfolio ID to reference with the manager
     * @param connection  - the connection to be used
     * @throws ServiceException - thrown if there was a missing portfolio ID or signer Object, or if there was a database error
     * @throws SQLException     - thrown if the given connection is invalid
     */
    public void setSignerAsManager(WflPfStepSigner stepSigner, Long portfolioId, Connection connection) throws ServiceException, SQLException {

        // Both checks run before any row is built, so a null argument never reaches the database.
        if (portfolioId == null) throw new ServiceException("Cannot set signer as workflow manager. PortfolioID is null.");
        if (stepSigner == null) throw new ServiceException("Cannot set signer as workflow manager. Signer is null.");

        WorkflPfManager workflPfManager = new WorkflPfManager();

        workflPfManager.setPortfolioId(portfolioId);
        // All four reference columns are copied from the signer as they are, null ones included.
        workflPfManager.setUserIdId(stepSigner.getUserIdId());
        workflPfManager.setUserGroupId(stepSigner.getUserGroupId());
        workflPfManager.setGenericUserGroupId(stepSigner.getGenericUserGroupId());
        workflPfManager.setContactDirGroupId(stepSigner.getContactDirGroupId());

        // Only DatabaseException is wrapped. An SQLException from insert propagates unchanged.
        try {
            insert(workflPfManager, connection);
        } catch (DatabaseException e) {
            throw new ServiceException(
                    "Cannot set signer '" + stepSigner + "' as workflow portfolio manager for workflow portfiolio with ID '" + portfolioId + "'", e);
        }
    }

    /**
     * Clears all references to the given column with the given ID. If given deleteUnreferenced is true, all entries
     * with no other reference than the given one will be deleted from the database.
     * Else, the entries will remain to keep their id for reference in other entities.
     *
     * @param idOfColumnToClear - the entity ID to nullify all references of
     * @param nameOfColumn      - the column name to clear
     * @param deleteUnreferenced  - true if entries with no other reference than the given one should be deleted
     * @param connection        - the connection to be used
     * @throws ServiceException   - if other columns are given than "userIdId", "userGroupId",
     *                            "genericUserGroupId" or "contactDirGroupId"
     * @throws DatabaseException  - if there was a database error
     * @throws SQLException       - if the given connection is invalid
     * @throws NullPointerException - if the given ID or column name is null
     */
    public void clearManagerReference(@NotNull Long idOfColumnToClear, @NotNull String nameOfColumn, boolean deleteUnreferenced, Connection connection) throws ServiceException, DatabaseException, SQLException {
        Objects.requireNonNull(idOfColumnToClear, "Cannot set WorkflPfManager reference to null. Given ID must not be null.");
        Objects.requireNonNull(nameOfColumn, "Cannot set WorkflPfManager reference to null. Given column name must not be null.");

        Logger.logInfo("Trying to set WorkflPfManager references to " + nameOfColumn + " with ID " + idOfColumnToClear + " to null.");

        WorkflPfManager referenceToIgnore = new WorkflPfManager();
        WorkflPfManager toUpdate = new WorkflPfManager();

        // referenceToIgnore gets the given ID and toUpdate gets a null, both in the column named.
        // Any other name throws before the update runs.
        switch (nameOfColumn) {
            case "userIdId":
                referenceToIgnore.setUserIdId(idOfColumnToClear);
                toUpdate.setUserIdId((Long) null);
                break;
            case "userGroupId":
                referenceToIgnore.setUserGroupId(idOfColumnToClear);
                toUpdate.setUserGroupId((Long) null);
                break;
            case "genericUserGroupId":
                referenceToIgnore.setGenericUserGroupId(idOfColumnToClear);
                toUpdate.setGenericUserGroupId((Long) null);
                break;
            case "contactDirGroupId":
                referenceToIgnore.setContactDirGroupId(idOfColumnToClear);
                toUpdate.setContactDirGroupId((Long) null);
                break;
            default:
                throw new ServiceException(
                        "Cannot set WorkflPfManager reference to null. Given column name '" + nameOfColumn + "' is not valid.");
        }

        // nameOfColumn has passed the switch at this point, so only the four accepted names reach
        // the update.
        toUpdate.setNullAttributes(nameOfColumn);

        updateMatching(toUpdate, referenceToIgnore, connection);

        // The delete runs after the update, so rows whose last reference was just cleared are
        // included.
        if (deleteUnreferenced) {
            Logger.logSevere("Deleting all entries from WorkflPfManager with no remaining references.");
            WorkflPfManager entriesToDelete = new WorkflPfManager();
            entriesToDelete.setNullAttributes(new String[]{"useridid", "usergroupid", "genericusergroupid", "contactdirgroupid"});
            deleteMatching(entriesToDelete, connection);
        }
    }

    /**
     * Finds all entries in the DB containing the given ID as UserIDID.
     *
     * @param idOfColumnToClear - the userIdId to search after
     * @param connection        - the connection to be used
     * @return the portfolio IDs of the found entries
     */
    public List<Long> getPortfolioIdsByUserId(@NotNull Long idOfColumnToClear, Connection connection) throws SQLException {
        Objects.requireNonNull(idOfColumnToClear, "Cannot retrieve WorkflPfManager entries. Given UserIDID must not be null.");

        // A portfolio with several manager rows for this user appears several times in the list.
        WorkflPfManager positiveFilter = new WorkflPfManager();
        positiveFilter.setUserIdId(idOfColumnToClear);

        return findMatching(positiveFilter, connection).stream()
                .map(WorkflPfManager::getPortfolioId)
                .collect(Collectors.toList());
    }

    /**
     * Finds all portfolio IDs referencing the given group ID. The group ID can be either normal group ID or generic.
     *
     * @param idOfColumnToClear   - the group ID to get all references of
     * @param isGenericUserGroup  - true if the group is generic
     * @param connection          - the connection to be used
     * @return a List of portfolio IDs found in the DB
     * @throws SQLException         - if the given connection is invalid
     * @throws NullPointerException - if the given group ID is null
     */
    public List<Long> getPortfolioIdsByGroup(@NotNull Long idOfColumnToClear, boolean isGenericUserGroup, Connection connection) throws SQLException {
        Objects.requireNonNull(idOfColumnToClear, "Cannot retrieve WorkflPfManager entries. Given groupID must not be null.");

        WorkflPfManager positiveFilter = new WorkflPfManager();
        // Only one column is searched, so a generic group ID is not matched against userGroupId,
        // and the reverse holds too.
        if(isGenericUserGroup)
        {
            positiveFilter.setGenericUserGroupId(idOfColumnToClear);
        }
        else
        {
            positiveFilter.setUserGroupId(idOfColumnToClear);
        }

        return findMatching(positiveFilter, connection).stream()
                .map(WorkflPfManager::getPortfolioId)
                .collect(Collectors.toList());
    }

    /**
     * Deletes all entries containing the given portfolio entry from the DB.
     *
     * @param portfolioId - the ID of the portfolio to delete references of
     * @param connection  - the connection to be used
     * @return the number of deletions that were done
     */
    public long deleteByPortfolio(Long portfolioId, Connection connection) throws ServiceException {
        long deletions;
        if (portfolioId == null) throw new ServiceException("Cannot delete entries from WorkflPfManager. Portfolio ID is null.");

        WorkflPfManager toDelete = new WorkflPfManager();
        toDelete.setPortfolioId(portfolioId);

        try
        {
            // Both ServiceException and SQLException are rewrapped as ServiceException, with the
            // original kept as the cause.
            deletions = deleteMatching(toDelete, connection);
        } catch (ServiceException | SQLException e)
        {
            throw new ServiceException("Cannot delete entries from WorkflPfManager: " + e.getMessage(), e);
        }

        Logger.logSevere("Deleted " + deletions + " entries from WorkflPfManager");

        return deletions;
    }

    /**
     * Retrieves all entries of {@link WorkflPfManager} by the given portfolio identifier.
     *
     * @param portfolioId - the ID of the portfolio to fetch managers by
     * @param connection  - the connection to be used
     * @return the found {@link WorkflPfManager} objects
     * @throws SQLException if the given connection is invalid
     */
    public List<WorkflPfManager> getManagersByPortfolio(Long portfolioId, Connection connection) throws SQLException {

        // A null ID throws NullPointerException here, unlike the ServiceException that
        // deleteByPortfolio throws.
        Objects.requireNonNull(portfolioId, "Cannot get workflow portfolio manager. Portolio ID is null.");

        WorkflPfManager pattern = new WorkflPfManager();
        pattern.setPortfolioId(portfolioId);
        return findMatching(pattern, connection);
    }


    /**
     * Retrieves all portfolio IDs with the given contact directory group ID.
     *
     * @param contactDirGroupId - the ID of the contact directory group
     * @param connection - an active DB connection
     * @return a Set of all IDs of portfolios with the given contact directory group ID
     * @throws SQLException if the given connection is invalid
     * @throws NullPointerException if the give contactDirGroupId is null
     */
    @NotNull
    public Set<Long> getPortfolioIdsByContactDirGroup(@NotNull Long contactDirGroupId, Connection connection) throws SQLException {
        Objects.requireNonNull(contactDirGroupId, "getAllPortfolioIdsWithContactDirGroupId: contactDirGroupId must not be null");

        WorkflPfManager positiveFilter = new WorkflPfManager();
        positiveFilter.setContactDirGroupId(contactDirGroupId);

        // additional filter passed along with the search pattern
        WorkflPfManager statusFilter = new WorkflPfManager();
        statusFilter.setPortfolioId(Long.valueOf(1L));
        positiveFilter.setSelectPattern(statusFilter);

        // Collecting to a Set collapses several manager rows of one portfolio into a single ID.
        return findMatching(positiveFilter, connection).stream()
                .map(WorkflPfManager::getPortfolioId)
                .collect(Collectors.toSet());
    }

    /** The portfolios a contact directory group manages. */
    public Set<Long> findPortfolioIdsByContactDirGroup(@NotNull Long contactDirGroupId, Connection connection) throws SQLException {
        WorkflPfManager example = new WorkflPfManager();
        example.setContactDirGroupId(contactDirGroupId);
        return findMatching(example, connection).stream().map(WorkflPfManager::getPortfolioId).collect(Collectors.toSet());
    }
}
