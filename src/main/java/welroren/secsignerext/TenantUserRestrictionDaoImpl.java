/*
 * Per-tenant limits on how many users of each user type an org may have, stored as
 * TenantUserRestri rows of org, user type id and maxCount. Each query builds a TenantUserRestri
 * filter and uses the inherited EntityDao operations. saveRestrictions compares the stored rows
 * with a subscription and, when they differ, replaces them all, writing maxCount 0 for types the
 * subscription leaves out.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.TenantUserRestri;

@ServiceComponent(type = ApplicationType.IDSERVER, scope= ServiceScope.REQUEST, async=true)
public class TenantUserRestrictionDaoImpl extends AbstractRepository<TenantUserRestri> implements TenantUserRestrictionRepository {

    @Injected
    private Connection connection;

    @Override
    protected BaseDao<TenantUserRestri> getDao() {
        return DaoFactory.getDao(TenantUserRestrictionMapper.class);
    }

    @Override
    protected TenantUserRestri newEntity() {
        return new TenantUserRestri();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }

    @Override
    public boolean hasRestriction(@NotNull Long tenantOrgId) throws DaoException {
        Objects.requireNonNull(tenantOrgId, "Can't check exist for tenantuserrestri because tenantOrgId is null");
        TenantUserRestri tenantUserRestri = new TenantUserRestri();
        tenantUserRestri.setTenantOrgId(tenantOrgId);

        // Any count above zero, even a single row, counts as a restriction.
        return countMatching(tenantUserRestri) > 0;
    }

    @Override
    public List<TenantUserRestri> getRestrictions(@NotNull Long tenantOrgId) throws DaoException {
        Objects.requireNonNull(tenantOrgId, "Can't check exist for tenantuserrestri because tenantOrgId is null");
        TenantUserRestri tenantUserRestri = new TenantUserRestri();
        tenantUserRestri.setTenantOrgId(tenantOrgId);

        // Returns every row of the org, one per user type it holds a limit for.
        return findMatching(tenantUserRestri);
    }

    @Override
    public void saveRestrictions(@NotNull List<SubscriptionItem> subscriptionItems, @NotNull Long tenantOrgId, @NotNull List<Long> userTypeIdsNotInSubscription, @NotNull List<CntngntUserType2> cntngntUserType2List) throws DaoException {
        Objects.requireNonNull(tenantOrgId, "Can't set tenantuserrestri because tenantOrgId is null");
        Objects.requireNonNull(subscriptionItems, "Can't set tenantuserrestri because subscriptionItemList is null");
        TenantUserRestri tenantUserRestri = new TenantUserRestri();
        tenantUserRestri.setTenantOrgId(tenantOrgId);
        // Loaded before any change; the same filter is reused below to delete these rows.
        List<TenantUserRestri> current = findMatching(tenantUserRestri);

        // Sizes must match first. Then each stored row needs an item of the same user type with
        // the same maxCount. Example: stored {A:5, B:3} against items {A:5, B:4} gives equal
        // sizes, but B differs, so the rows are rewritten.
        boolean equals = current.size() == subscriptionItems.size();
        if(equals){
            for (int i = 0; i < current.size(); i++) {
                TenantUserRestri entity = current.get(i);
                SubscriptionItem subscriptionItem = subscriptionItems.stream().filter(t -> t.getCntngntUserType().getId().equals(entity.getCntngntUserTypeId())).findFirst().orElse(null);
                if (subscriptionItem == null || entity.getMaxCount() != subscriptionItem.getMaxCount()) {
                    equals = false;
                    break;
                }
            }
        }
        
        // When nothing changed, it returns early and userTypeIdsNotInSubscription is not touched.
        if(equals){
            Logger.logInfo("The TenantUserRestrictions for tenantOrgId "+ tenantOrgId + " have not changed");
            return;
        }

        Logger.logInfo("The TenantUserRestrictions for tenantOrgId "+ tenantOrgId + " have changed. Current Values:");
        for (TenantUserRestri entity : current) {
            // Joins the names of every matching type; an unknown id logs an empty name.
            String name = cntngntUserType2List.stream().filter(t -> t.getId().equals(entity.getCntngntUserTypeId())).map(CntngntUserType2::getName).collect(Collectors.joining());
            Logger.logInfo("cntngntUserTypeId:"+entity.getCntngntUserTypeId()+" ("+name+"), maxCount:"+entity.getMaxCount());
        }

        // Removes all of the org's rows at once; the loops below then insert the full new set.
        deleteMatching(tenantUserRestri);

        Logger.logInfo("Deleted old Restrictions. New Values: ");
        for (SubscriptionItem subscriptionItem : subscriptionItems) {
            TenantUserRestri entity = new TenantUserRestri();
            entity.setCntngntUserTypeId(subscriptionItem.getCntngntUserType().getId());
            entity.setMaxCount(subscriptionItem.getMaxCount());
            entity.setTenantOrgId(tenantOrgId);
            save(entity);
            String name = cntngntUserType2List.stream().filter(t -> t.getId().equals(entity.getCntngntUserTypeId())).map(CntngntUserType2::getName).collect(Collectors.joining());
            Logger.logInfo("cntngntUserTypeId:"+entity.getCntngntUserTypeId()+" ("+name+"), maxCount:"+entity.getMaxCount());
            // The argument is a Long object, so List.remove(Object) removes by value, not by
            // index. This changes the caller's list, which must therefore be mutable.
            userTypeIdsNotInSubscription.remove(subscriptionItem.getCntngntUserType().getId());
        }

        // Whatever is left now has no item in the subscription. Example: items {A:5} with [A, C]
        // passed in leaves [C], so C is saved with maxCount 0.
        if(!userTypeIdsNotInSubscription.isEmpty()){
            Logger.logInfo("Setting user types not in subscription to maxCount 0:");
            for (Long userTypeId : userTypeIdsNotInSubscription) {
                TenantUserRestri entity = new TenantUserRestri();
                entity.setCntngntUserTypeId(userTypeId);
                entity.setMaxCount(0);
                entity.setTenantOrgId(tenantOrgId);
                save(entity);
                String name = cntngntUserType2List.stream().filter(t -> t.getId().equals(entity.getCntngntUserTypeId())).map(CntngntUserType2::getName).collect(Collectors.joining());
                Logger.logInfo("cntngntUserTypeId:"+entity.getCntngntUserTypeId()+" ("+name+"), maxCount:"+entity.getMaxCount());
            }
        }
    }

    @Override
    public long countRestrictions(@NotNull Long tenantOrgId) throws ServiceException {
        Objects.requireNonNull(tenantOrgId, "Cannot count TenantUserRestri because orgid is null");
        TenantUserRestri tenantUserRestri = new TenantUserRestri();
        tenantUserRestri.setTenantOrgId(tenantOrgId);

        try {
            // Counts the org's rows across all user types; a DaoException becomes a
            // ServiceException with the cause kept.
            return countMatching(tenantUserRestri);
        } catch (DaoException e) {
            throw new ServiceException("Can't count TenantUserRestri for orgId "+tenantOrgId, e);
        }
    }

    @Override
    public int getRestrictionLevel(@NotNull Long tenantOrgId, @NotNull Long cntngntUserTypeId) throws DaoException {
        Objects.requireNonNull(tenantOrgId, "Can't get maxcount for tenantuserrestri because orgid is null");
        Objects.requireNonNull(cntngntUserTypeId, "Can't get maxcount for tenantuserrestri because cntngntUserTypeId is null");

        TenantUserRestri tenantUserRestri = new TenantUserRestri();
        tenantUserRestri.setTenantOrgId(tenantOrgId);
        tenantUserRestri.setCntngntUserTypeId(cntngntUserTypeId);
        TenantUserRestri restri = findFirstMatching(tenantUserRestri);

        // No stored row gives 0, the same result as a row with maxCount 0.
        if(restri == null){
            return 0;
        } else {
            return restri.getMaxCount();
        }
    }

    @Override
    public void setRestrictionLevel(@NotNull Long tenantOrgId, @NotNull Long cntngntUserTypeId, @Nullable Integer maxCount) throws DaoException {
        Objects.requireNonNull(tenantOrgId, "Can't update maxcount for tenantuserrestri because orgid is null");
        Objects.requireNonNull(cntngntUserTypeId, "Can't update maxcount for tenantuserrestri because cntngntUserTypeId is null");

        TenantUserRestri tenantUserRestri = new TenantUserRestri();
        tenantUserRestri.setTenantOrgId(tenantOrgId);
        tenantUserRestri.setCntngntUserTypeId(cntngntUserTypeId);

        // A null maxCount means remove. remove gets the filter entity, which holds only the org
        // and type ids.
        if(maxCount == null){
            remove(tenantUserRestri);
        } else if (countMatching(tenantUserRestri) == 1) {
            TenantUserRestri findRestri = new TenantUserRestri();
            // Holds only the new maxCount and is passed as the values argument of updateMatching.
            findRestri.setMaxCount(maxCount);
            updateMatching(tenantUserRestri, findRestri);
        } else {
            tenantUserRestri.setMaxCount(maxCount);
            save(tenantUserRestri);
        }
    }

    @Override
    public long deleteRestrictions(@NotNull Long cntngntUserTypeId) throws DaoException {
        Objects.requireNonNull(cntngntUserTypeId, "Can't delete entries for tenantuserrestri because cntngntUserTypeId is null");
        TenantUserRestri tenantUserRestri = new TenantUserRestri();
        // Only the user type id is set, so the rows of that type are deleted across all orgs.
        tenantUserRestri.setCntngntUserTypeId(cntngntUserTypeId);

        return deleteMatching(tenantUserRestri);
    }

    @Override
    public long deleteByOrgId(Long orgId) throws ServiceException {
        TenantUserRestri filter = newEntity();
        // requireNonNull returns orgId, so a null org throws before the delete.
        filter.setTenantOrgId(Objects.requireNonNull(orgId, "orgId"));
        try {
            return deleteMatching(filter);
        } catch (DaoException e) {
            throw new ServiceException("Cannot delete the TenantUserRestri rows of org " + orgId, e);
        }
    }
}
