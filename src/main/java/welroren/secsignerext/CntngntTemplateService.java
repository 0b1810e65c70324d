/*
 * Declares data access for templates: lookups, counts and deletions scoped by an org id, plus
 * three save variants that update an existing row or insert a new one.
 */
package welroren.secsignerext;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.CntngntTemplate;

public interface CntngntTemplateService extends EntityDao<CntngntTemplate> {

    @NotNull
    List<CntngntTemplate> findAllForOrg(@NotNull Long orgId) throws DaoException;

    /**
     * Takes no org id, so the count spans all organisations.
     */
    long countByUserType(@NotNull Long cntngntUserTypeId) throws DaoException;

    @Nullable
    CntngntTemplate findByIdAndOrg(@NotNull Long cntngntTemplateId, @NotNull Long orgId) throws DaoException;

    void delete(@NotNull Long cntngntTemplateId, @NotNull Long orgId) throws DaoException;

    @Nullable
    CntngntTemplate findByNameAndOrg(@NotNull String cntngntTemplateName, @NotNull Long orgId) throws DaoException;

    @NotNull
    List<CntngntTemplate> findByUserType(@NotNull Long cntngntUserTypeId, @NotNull Long orgId) throws DaoException;

    @NotNull
    List<CntngntTemplate> findStandardByUserType(@NotNull Long cntngntUserTypeId, @NotNull Long orgId) throws DaoException;

    @NotNull
    List<CntngntTemplate> findCustomByUserType(@NotNull Long cntngntUserTypeId, @NotNull Long orgId) throws DaoException;

    /**
     * Unlike the other methods it reports failure as ServiceException, and the returned long is
     * the count from the delete.
     */
    long deleteByOrgId(@NotNull Long orgId) throws ServiceException;

    void saveByKey(@NotNull CntngntTemplate template) throws DaoException;

    void saveByName(@NotNull CntngntTemplate template) throws DaoException;

    void saveOrUpdate(@NotNull CntngntTemplate template) throws DaoException;
}
