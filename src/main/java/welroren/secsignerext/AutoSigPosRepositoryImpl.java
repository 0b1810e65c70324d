/*
 * Implements the automatic signature position lookups by filling a blank AutoSigPos with the
 * wanted fields, optionally an order clause, and passing it to the inherited findUnique,
 * findMatching, updateMatching or deleteMatching. The DAO comes from DaoFactory and every call
 * runs on the injected connection. updateAutoSigPos changes the passed entity before saving it,
 * and deleteByIds turns a failure to build its id condition into a RestException.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.AutoSigPos;

@ServiceComponent(type = ApplicationType.IDSERVER, scope = ServiceScope.REQUEST, async = false)
public class AutoSigPosRepositoryImpl extends AbstractRepository<AutoSigPos> implements AutoSigPosRepository {

    @Injected
    private Connection connection;

    @Override
    protected BaseDao<AutoSigPos> getDao() {
        return DaoFactory.getDao(AutoSigPosMapper.class);
    }

    @Override
    protected AutoSigPos newEntity() {
        return new AutoSigPos();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }

    @NotNull
    @Override
    public AutoSigPos getByShortnameAndOrg(@NotNull final String shortName,
                                           @NotNull final Long orgId) throws DaoException {
        Objects.requireNonNull(shortName, "The automatic signature position shortname must not be null.");
        Objects.requireNonNull(orgId, "Given orgId must not be null.");
        // Shortname plus org form the template, and findUnique returns the single match.
        AutoSigPos identifier = new AutoSigPos();
        identifier.setShortName(shortName);
        identifier.setOrgId(orgId);
        return findUnique(identifier);
    }

    @NotNull
    @Override
    public List<AutoSigPos> getByWorkflowStepId(@NotNull final Long workflowStepId) throws DaoException {
        Objects.requireNonNull(workflowStepId, "The automatic signature position workflowstepId must not be null.");
        AutoSigPos identifier = new AutoSigPos();
        identifier.setWorkflowStepId(workflowStepId);
        return findMatching(identifier);
    }

    @NotNull
    @Override
    public List<AutoSigPos> getByOrgIdDescPriority(final Long orgId) throws DaoException {
        // Unlike the other lookups, orgId is not null-checked before it is set on the template.
        AutoSigPos identifier = new AutoSigPos();
        identifier.setOrgId(orgId);
        // The order clause is a raw SQL fragment naming the column, so it must match the table's
        // column name.
        identifier.setOrderBy("priorityindex DESC");
        return findMatching(identifier);
    }

    @NotNull
    @Override
    public List<AutoSigPos> getByTemplateId(@NotNull final Long templateId) throws DaoException {
        Objects.requireNonNull(templateId, "Given templateId must not be null.");
        AutoSigPos identifier = new AutoSigPos();
        identifier.setTemplateId(templateId);
        identifier.setOrderBy("priorityIndex ASC");
        return findMatching(identifier);
    }

    @NotNull
    @Override
    public List<AutoSigPos> getByOrgAndFlag(final boolean flag, final Long orgId) throws DaoException {
        Objects.requireNonNull(orgId, "Given orgId must not be null.");
        AutoSigPos identifier = new AutoSigPos();
        identifier.setFlag(flag);
        // active is fixed to true, so inactive positions are left out even when flag and org
        // match.
        identifier.setActive(true);
        identifier.setOrgId(orgId);
        identifier.setOrderBy("priorityIndex ASC");
        return findMatching(identifier);
    }

    @Override
    public void updateAutoSigPos(final Long autoSigPosId, final AutoSigPos autoSigPosToSave, final boolean isAdmin) throws DaoException {
        // The template carries only the id, so the update targets that id regardless of org.
        AutoSigPos identifier = new AutoSigPos();
        identifier.setId(autoSigPosId);

        // for non-admins without a signer name, the signer fields are cleared
        if (StringUtil.isNullOrEmpty(autoSigPosToSave.getSignerName()) && !isAdmin) {
            // Each call passes one attribute name, and the two setters below also clear the Java
            // fields; autoSigPosToSave is changed in place, so the caller sees these cleared
            // values.
            autoSigPosToSave.setNullAttributes(new String[]{"signername"});
            autoSigPosToSave.setNullAttributes(new String[]{"signerFirstname"});
            autoSigPosToSave.setNullAttributes(new String[]{"signerLastname"});
            autoSigPosToSave.setSignerFirstName(null);
            autoSigPosToSave.setSignerLastName(null);
        }

        // updateMatching returns the number of updated rows, which is discarded here.
        updateMatching(identifier, autoSigPosToSave);
    }

    @Override
    public void deleteByIds(final Collection<Long> idsToDelete) throws RestException, DaoException {
        AutoSigPos identifier = new AutoSigPos();

        try {
            // Uses the same condition code as findByIds; a DatabaseException while building the
            // condition becomes RestException, while a failure of the delete itself stays a
            // DaoException.
            identifier.addCondition("autosigposid", 12, idsToDelete);
        } catch (DatabaseException e) {
            throw new RestException("Cannot set pattern IN condition for autoSigPosID: " + e.getMessage(), e);
        }

        // The deleted count is discarded, so a collection matching no rows completes without
        // error.
        deleteMatching(identifier);
    }
}
