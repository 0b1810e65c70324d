/*
 * Declares the contingent operations for StripeTA records on top of the generic EntityDao, and
 * StripeTaContingentService implements them. Failures are reported as RestException, except for
 * the org-wide delete, which uses ServiceException.
 */
package welroren.secsignerext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.CntngntTemplate;
import welroren.mobile.bo.StripeTACntngnt;

public interface StripeTaContingentServiceInterface extends EntityDao<StripeTACntngnt> {
    void createContingent(@NotNull CntngntTemplate template, @NotNull Long stripeTaId, @NotNull Long orgId) throws RestException;
    @Nullable
    StripeTACntngnt getContingentByTaId(@NotNull  Long stripeTAId) throws RestException;
    void deleteContingentByTaId(@NotNull Long stripeTAId) throws RestException;

    void updateContingent(
            @NotNull Long ulContingentId,
            @NotNull String description) throws RestException;
    long deleteContingentsByOrgId(@NotNull Long orgId) throws ServiceException;
}
