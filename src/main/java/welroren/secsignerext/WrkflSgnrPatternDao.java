/*
 * Maintains signer pattern rows scoped to an organisation. Deleting a pattern first clears the
 * pattern id in the portfolio step signers and template step signers that point to it, then
 * removes the pattern row, then removes the workflow actions of the step stored as the pattern's
 * reference id. Inserts and updates compare the pattern's org with the session org and check
 * existence with countMatching on id plus org before they write.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflStepSigner;
import welroren.workflow.bo.WrkflSgnrPattern;

public class WrkflSgnrPatternDao extends BaseDao<WrkflSgnrPattern> {

    public WrkflSgnrPatternDao(RequestContext requestContext, DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    @Override
    protected WrkflSgnrPattern newEntity() {
        return new WrkflSgnrPattern();
    }

    public void deleteSignerPattern(@NotNull Long patternId, Connection conn) throws ServiceException, SQLException {
        Objects.requireNonNull(patternId, "Cannot delete signer pattern. Given patternID must not be null.");

        // Restricts both reference updates to the wrkflsgnrpatternid column, the one being set to
        // null.
        String[] selectedAttributes = {"wrkflsgnrpatternid"};

        PortfolioStepSignerDao pfStepSignerDao = new PortfolioStepSignerDao(requestContext, daoConfig);
        WflPfStepSigner pfSignerUpdate = new WflPfStepSigner();
        pfSignerUpdate.setSelectedAttributes(selectedAttributes);
        pfSignerUpdate.setPatternId((Long) null);

        WflPfStepSigner query = new WflPfStepSigner();
        query.setPatternId(patternId);

        try {
            // Each reference update is wrapped so that a failure names its table; an affected
            // count of 0 is only logged.
            long affected = pfStepSignerDao.updateMatching(pfSignerUpdate, query, conn);
            Logger.logSevere("Updated " + affected + " WflPfStepSigner entries in database to remove references to signer pattern with ID '" + patternId + "'.");
        } catch (SQLException | DatabaseException | ServiceException e) {
            throw new ServiceException("Cannot remove reference in WflPfStepSigner to signer pattern with ID '" + patternId + "': " + e.getMessage(), e);
        }

        WorkflStepSignerDao stepSignerDao = new WorkflStepSignerDao(requestContext, daoConfig);
        WorkflStepSigner wsc = new WorkflStepSigner();
        wsc.setSelectedAttributes(selectedAttributes);
        wsc.setPatternId((Long) null);

        WorkflStepSigner wsq = new WorkflStepSigner();
        wsq.setPatternId(patternId);

        try {
            long affected = stepSignerDao.updateMatching(wsc, wsq, conn);
            Logger.logSevere("Updated " + affected + " WorkflStepSigner entries in database to remove references to signer pattern with ID '" + patternId + "'.");
        } catch (SQLException | DatabaseException | ServiceException e) {
            throw new ServiceException("Cannot remove reference in WorkflStepSigner to signer pattern with ID '" + patternId + "': " + e.getMessage(), e);
        }

        // The pattern is read after its references are cleared but before it is deleted, because
        // its referenceId is needed afterwards to find the step whose workflow actions are
        // removed.
        WrkflSgnrPattern wrkflSgnrPattern = findById(patternId, conn);
        Long wrkflStepId = wrkflSgnrPattern.getReferenceId();

        WrkflSgnrPattern query2 = new WrkflSgnrPattern();
        query2.setId(patternId);
        delete(query2, conn);

        // This mapper is built from RequestContext.current() and a null config, not from this
        // DAO's own fields.
        WorkflowActionMapper wadao = new WorkflowActionMapper(RequestContext.current(), null);
        wadao.deleteByStepId(wrkflStepId, conn);
    }

    /**
     * Rejects a pattern whose org differs from the session org. It then refuses an id that already
     * exists in that org; a null id skips the existence check and goes straight to insert.
     */
    public void insertPattern(@NotNull WrkflSgnrPattern pattern, @NotNull Long orgIdFromSession, Connection conn) throws ServiceException, SQLException, DatabaseException {
        Objects.requireNonNull(pattern, "Cannot insert WrkflSgnrPattern. Given WrkflSgnrPattern must not be null.");
        Objects.requireNonNull(orgIdFromSession, "Cannot insert WrkflSgnrPattern. Given orgID must not be null.");

        // getOrgId() is dereferenced directly, so the pattern must carry an org id.
        if (!pattern.getOrgId().equals(orgIdFromSession)) {
            throw new ServiceException("OrgID of given WrkflSgnrPattern doesn't match currently active OrgID. Insert process aborted.");
        }

        WrkflSgnrPattern query = new WrkflSgnrPattern();
        query.setId(pattern.getId());
        query.setOrgId(orgIdFromSession);

        if (pattern.getId() != null && countMatching(query, conn) > 0) {
            throw new ServiceException("Cannot insert WrkflSgnrPattern. WrkflSgnrPattern with ID " + pattern.getId() + " and orgID " + orgIdFromSession + " already exists.");
        } else {
            if (pattern.getId() == null) {
                insert(pattern, conn);
            } else {
                insert(pattern, conn);
            }
        }
    }

    /**
     * Updates only an existing pattern of the session org: a mismatched org, a null id, or an id
     * with no row in that org each throw ServiceException. Because the where clause keeps the org,
     * a row of another org is never changed.
     */
    public void updatePattern(@NotNull WrkflSgnrPattern pattern, @NotNull Long orgIdFromSession, Connection conn) throws ServiceException, SQLException, DatabaseException {
        Objects.requireNonNull(pattern, "Cannot update WrkflSgnrPattern. Given WrkflSgnrPattern must not be null.");
        Objects.requireNonNull(orgIdFromSession, "Cannot update WrkflSgnrPattern. Given orgID must not be null.");

        if (!pattern.getOrgId().equals(orgIdFromSession)) {
            throw new ServiceException("OrgID of given WrkflSgnrPattern doesn't match currently active OrgID. Update process aborted.");
        }

        WrkflSgnrPattern query = new WrkflSgnrPattern();
        query.setId(pattern.getId());
        query.setOrgId(orgIdFromSession);

        if (pattern.getId() != null && countMatching(query, conn) != 0) {
            updateMatching(pattern, query, conn);
        } else {
            throw new ServiceException("Cannot update WrkflSgnrPattern. No WrkflSgnrPattern with ID " + pattern.getId() + " found for org with ID " + orgIdFromSession + ".");
        }
    }

    /**
     * Returns every pattern whose orgId matches the given one.
     */
    public List<WrkflSgnrPattern> findByOrgId(Long orgId, Connection conn) throws SQLException {
        WrkflSgnrPattern query = new WrkflSgnrPattern();
        query.setOrgId(orgId);
        return findMatching(query, conn);
    }
}
