/*
 * Keeps one StripeSubUsrType row per user type for each subscription, holding the purchased count,
 * and keeps those rows in line with the subscription's current items. syncUserTypes reads the
 * stored rows and decides whether the item list differs. If it does, it deletes all rows of the
 * subscription and inserts one per item. getUserTypeCounts reads the rows back as a map, and
 * deleteUserTypes removes them.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.StripeSubUsrType;

@ServiceComponent(type = ApplicationType.IDSERVER, scope = ServiceScope.REQUEST, async = false)
public class StripeSubUsrTypeService extends AbstractRepository<StripeSubUsrType> implements StripeSubUsrTypeServiceInterface {
    @Injected
    private Connection connection;

    @Override
    protected BaseDao<StripeSubUsrType> getDao() {
        return DaoFactory.getDao(StripeSubUsrTypeMapper.class);
    }

    @Override
    protected StripeSubUsrType newEntity() {
        return new StripeSubUsrType();
    }
    @Override
    protected Connection getConnection() {
        return connection;
    }

    /**
     * Returns true when the rows had to be rewritten. Example: stored {5: 2, 8: 1} and items {5
     * ×2, 8 ×3} have equal sizes and the same types, but 3 differs from 1, so all rows are
     * deleted, 5:2 and 8:3 are inserted and true is returned. Empty stored rows with an empty item
     * list return false and write nothing.
     */
    @Override
    public boolean syncUserTypes(
            @NotNull final Long stripeSubId,
            @NotNull final List<SubscriptionItem> userTypes
    ) throws DaoException {
        StripeSubUsrType criteria = new StripeSubUsrType();
        criteria.setStripeSubId(stripeSubId);
        List<StripeSubUsrType> prevTypes = findMatching(criteria);
        boolean changed = false;
        // A size difference alone marks a change, which also covers a first sync where nothing is
        // stored yet.
        if (prevTypes.size() != userTypes.size()) {
            changed = true;
        }
        for (StripeSubUsrType prevUsrType : prevTypes) {
            // The noneMatch test runs first and breaks out of the loop, so the findFirst().get()
            // below only runs for a type known to be in the list.
            if (userTypes.stream().noneMatch(subscriptionItem -> subscriptionItem.getUserType().getUserTypeId().equals(prevUsrType.getCntngntUserTypeId()))) {
                changed = true;
                break;
            }
            SubscriptionItem subscriptionItem = userTypes.stream().filter(subItem -> subItem.getUserType().getUserTypeId().equals(prevUsrType.getCntngntUserTypeId())).findFirst().get();
            // The item's quantity is compared with the count stored for the same user type.
            if (subscriptionItem.getQuantity() != prevUsrType.getCount()) {
                changed = true;
                break;
            }
        }
        if (changed) {
            if (prevTypes.isEmpty()) {
                Logger.logInfo("Adding user types to StripeSub " + stripeSubId + ":");
            }
            else {
                Logger.logInfo("The number of user types in the Stripe Subscription " + stripeSubId + " have changed. Old values:");
            }
            for (StripeSubUsrType prevUsrType : prevTypes) {
                // an old user type may no longer be part of the subscription
                Logger.logInfo("StripeSubUsrType: user type " + prevUsrType.getCntngntUserTypeId() + "(" +
                        userTypes.stream().filter(subItem -> subItem.getUserType().getUserTypeId().equals(prevUsrType.getCntngntUserTypeId())).findFirst()
                                .map(subItem -> subItem.getUserType().getName()).orElse(null) +
                        ") with count " + prevUsrType.getCount());
            }
            // Replaces rather than patches: every row of the subscription is removed, then one row
            // is saved per item. Duplicate user types in the list therefore give duplicate rows.
            this.deleteMatching(criteria);
            for (SubscriptionItem subItem : userTypes) {
                StripeSubUsrType subUsrType = new StripeSubUsrType();
                subUsrType.setStripeSubId(stripeSubId);
                subUsrType.setCntngntUserTypeId(subItem.getUserType().getUserTypeId());
                // The quantity is narrowed to int by the cast to fit the row's count.
                subUsrType.setCount((int)subItem.getQuantity());
                this.save(subUsrType);
                Logger.logInfo("Inserted StripeSubUsrType for StripeSub " + stripeSubId + " with user type " + subUsrType.getCntngntUserTypeId() + "(" +
                        userTypes.stream().filter(subItem2 -> subItem2.getUserType().getUserTypeId().equals(subUsrType.getCntngntUserTypeId())).findFirst().get().getUserType().getName() +
                        ") and count " + subUsrType.getCount());
            }
        }
        else {
            Logger.logInfo("The number of user types in the Stripe Subscription " + stripeSubId + " have not changed.");
        }
        return changed;
    }

    @Override
    @NotNull
    public Map<Long, Integer> getUserTypeCounts(
            @NotNull final Long stripeSubId
    ) throws DaoException {
        // Sums counts per user type id, so several rows of one type merge. Rows (7, 2), (7, 3),
        // (9, 1) give {7=5, 9=1}, and a subscription without rows gives an empty map.
        Map<Long, Integer> userTypeCounts = new HashMap<>();
        StripeSubUsrType criteria = new StripeSubUsrType();
        criteria.setStripeSubId(stripeSubId);
        List<StripeSubUsrType> matchingRows = findMatching(criteria);
        for (StripeSubUsrType row : matchingRows) {
            if (userTypeCounts.containsKey(row.getCntngntUserTypeId())) {
                userTypeCounts.put(row.getCntngntUserTypeId(), userTypeCounts.get(row.getCntngntUserTypeId()) + row.getCount());
            }
            else {
                userTypeCounts.put(row.getCntngntUserTypeId(), row.getCount());
            }
        }
        return userTypeCounts;
    }

    @Override
    public void deleteUserTypes(
            @NotNull final Long stripeSubId
    ) throws DaoException {
        StripeSubUsrType criteria = new StripeSubUsrType();
        criteria.setStripeSubId(stripeSubId);
        // deleteMatching returns how many rows it removed, and that number is logged; a count of
        // zero is not treated as an error.
        long deletedCount = this.deleteMatching(criteria);
        Logger.logInfo("Deleted " + deletedCount + " StripeSubUsrTypes for StripeSub " + stripeSubId + ".");
    }
}
