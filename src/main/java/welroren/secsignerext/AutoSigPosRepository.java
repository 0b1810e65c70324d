/*
 * Declares lookups of automatic signature positions by id, shortname, workflow step, template, org
 * and flag, plus update and bulk delete. The default methods null-check their arguments, fill a
 * blank AutoSigPos with the given fields as a query template, and delegate to findUnique or
 * countMatching; the rest are implemented elsewhere.
 */
package welroren.secsignerext;

import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.AutoSigPos;

public interface AutoSigPosRepository extends EntityDao<AutoSigPos> {

    @NotNull
    default AutoSigPos getByIdAndOrg(@NotNull final Long autoSigPosId,
                                     @NotNull final Long orgId) throws DaoException {
        // Null arguments throw NullPointerException before any query is built.
        Objects.requireNonNull(autoSigPosId, "Given autosigposId must not be null.");
        Objects.requireNonNull(orgId, "Given orgId must not be null.");

        // Setting org as well as id means the template only matches when that id belongs to the
        // given org.
        AutoSigPos identifier = new AutoSigPos();
        identifier.setId(autoSigPosId);
        identifier.setOrgId(orgId);
        return findUnique(identifier);
    }

    @NotNull
    AutoSigPos getByShortnameAndOrg(@NotNull final String shortName,
                                    @NotNull final Long orgId) throws DaoException;

    @NotNull
    List<AutoSigPos> getByWorkflowStepId(@NotNull final Long workflowStepId) throws DaoException;

    @NotNull
    List<AutoSigPos> getByOrgIdDescPriority(final Long orgId) throws DaoException;

    @NotNull
    List<AutoSigPos> getByTemplateId(@NotNull final Long templateId) throws DaoException;

    @NotNull
    List<AutoSigPos> getByOrgAndFlag(final boolean flag, final Long orgId) throws DaoException;

    /**
     * Uses the same template as getByShortnameAndOrg but returns the number of matches, 0 when
     * none exist, instead of loading an entity.
     */
    default long countByShortnameAndOrg(@NotNull final String shortName,
                                        @NotNull final Long orgId) throws DaoException {
        Objects.requireNonNull(shortName, "Given shortName must not be null.");
        Objects.requireNonNull(orgId, "Given orgId must not be null.");
        AutoSigPos identifier = new AutoSigPos();
        identifier.setShortName(shortName);
        identifier.setOrgId(orgId);
        return countMatching(identifier);
    }

    void updateAutoSigPos(Long autoSigPosId, AutoSigPos autoSigPosToSave, boolean isAdmin) throws DaoException;

    void deleteByIds(Collection<Long> autoSigPosIdsToDelete) throws RestException, DaoException;
}
