package welroren.secsignerext;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.TenantUserRestri;

/**
 * No default methods are given, so an implementing class must supply every operation. Each method
 * takes a non-null orgId. countRestrictions declares ServiceException while the others declare
 * DaoException, so callers of both must catch each. setRestrictionLevel accepts a null newCount,
 * and what a null count stores is decided by the implementation. saveRestrictions takes four
 * non-null lists together with the organization id.
 */
public interface TenantUserRestrictionRepository extends EntityDao<TenantUserRestri> {

    /**
     * Checks whether restrictions are defined for a given tenant organization.
     *
     * @param orgId the ID of the tenant organization.
     * @throws DaoException if a database access error occurs.
     */
    boolean hasRestriction(@NotNull Long orgId) throws DaoException;

    /**
     * Retrieves the restrictions for a specific tenant organization.
     *
     * @param orgId the ID of the tenant organization.
     * @return a list of TenantUserRestri objects.
     * @throws DaoException if a database access error occurs.
     */
    List<TenantUserRestri> getRestrictions(@NotNull Long orgId) throws DaoException;

    /**
     * Saves the restrictions for a tenant.
     *
     * @param userTypeId the subscription items
     * @param orgId The tenant organization ID
     * @param contingentIds List of IDs
     * @param userTypes List of CntngntUserType2 objects
     * @throws DaoException if a database access error occurs
     */
    void saveRestrictions(@NotNull List<SubscriptionItem> userTypeId, @NotNull Long orgId, @NotNull List<Long> contingentIds, @NotNull List<CntngntUserType2> userTypes) throws DaoException;

    /**
     * Counts the restrictions for a specific tenant organization.
     *
     * @param orgId the ID of the tenant organization.
     * @return the count of restrictions.
     * @throws ServiceException if a service error occurs.
     */
    long countRestrictions(@NotNull Long orgId) throws ServiceException;

    /**
     * Retrieves the restriction level for a specific entity.
     *
     * @param orgId      The ID of the tenant organization.
     * @param contingent The ID of the restricted resource.
     * @return the restriction level.
     * @throws DaoException if a database access error occurs.
     */
    int getRestrictionLevel(@NotNull Long orgId,
                            @NotNull Long contingent) throws DaoException;

    /**
     * Creates or updates a restriction.
     *
     * @param orgId The ID of the tenant organization.
     * @param contingent The ID of the restricted resource.
     * @param newCount The new count, may be null.
     * @throws DaoException if a database access error occurs.
     */
    void setRestrictionLevel(@NotNull Long orgId, @NotNull Long contingent, @Nullable Integer newCount)
            throws DaoException;

    /**
     * Deletes the restrictions for a specific tenant organization.
     *
     * @param orgId the ID of the tenant organization.
     * @return the number of restrictions deleted.
     * @throws DaoException if a database error occurs during the deletion.
     */
    long deleteRestrictions(@NotNull Long orgId) throws DaoException;

    /**
     * Deletes all TenantUserRestri rows of the org and returns their number.
     */
    long deleteByOrgId(Long orgId) throws ServiceException;
}
