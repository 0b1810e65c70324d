/*
 * Declares the operations on per-subscription user-type rows on top of the generic EntityDao, and
 * StripeSubUsrTypeService implements them.
 */
package welroren.secsignerext;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.StripeSubUsrType;

public interface StripeSubUsrTypeServiceInterface extends EntityDao<StripeSubUsrType> {
    /**
     * Returns whether the stored rows differed from the items and were rewritten.
     */
    boolean syncUserTypes(
            @NotNull final Long stripeSubId,
            @NotNull final List<SubscriptionItem> userTypes
            ) throws DaoException;

    @NotNull
    Map<Long, Integer> getUserTypeCounts(@NotNull final Long stripeSubId) throws DaoException;

    void deleteUserTypes(@NotNull final Long stripeSubId) throws DaoException;
}
