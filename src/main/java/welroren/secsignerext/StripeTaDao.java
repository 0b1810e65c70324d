/*
 * Contract for StripeTA records, keyed by tenant org, user and a session code. It covers creation,
 * deletion by ids within an org, lookup by code, status recording, counting and per-user lookup
 * and removal.
 */
package welroren.secsignerext;

import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.StripeTA;

public interface StripeTaDao extends EntityDao<StripeTA> {
    /**
     * Returns the new record as a non-null Long and reports failures as RestException.
     */
    @NotNull Long createStripeTa(@NotNull Long tenantOrgId, @NotNull String code, @NotNull Long value5, @NotNull String name, int value1, @NotNull Boolean isFulfilledFlag, @NotNull String code1, @NotNull String code2) throws RestException;

    void deleteByIdsAndOrg(@NotNull List<Long> ids, @NotNull Long orgId) throws RestException;

    /**
     * Declares no checked exception, unlike the other lookups here, and returns null when nothing
     * is found.
     */
    @Nullable StripeTA findByCode(@NotNull String sessionId);

    /**
     * Declares no checked exception either.
     */
    void recordStatus(@NotNull JsonObject jsonObject, Boolean isFulfilledFlag, Date fulfullmentDate);

    long countByOrg(@NotNull Long tenantOrgId) throws ServiceException;

    @NotNull List<StripeTA> findByOrgAndUser(@NotNull Long tenantOrgId, @NotNull Long userIdId) throws DaoException;

    void removeByOrgAndUser(@NotNull Long tenantOrgId, @NotNull Long userIdId, @NotNull Long usertype) throws DaoException;
}
