/*
 * Request-scoped store of per-user, per-org payment data. Each method builds a PaymentUserInfo
 * whose set fields act as the match filter and passes it to the EntityDao operations inherited
 * from AbstractRepository, which reach the mapper and connection supplied by the three hooks. The
 * two setters update when exactly one row matches the org and user, and insert otherwise. The bulk
 * deletes wrap DaoException in ServiceException.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.PaymentUserInfo;

@ServiceComponent(type = ApplicationType.IDSERVER, scope = ServiceScope.REQUEST, async = true)
public class PaymentUserInfoDaoImpl extends AbstractRepository<PaymentUserInfo> implements PaymentUserInfoDao {

    @Injected
    private Connection connection;

    @Override
    protected BaseDao<PaymentUserInfo> getDao() {
        return DaoFactory.getDao(PaymentUserInfoDao2.class);
    }

    @Override
    protected PaymentUserInfo newEntity() {
        return new PaymentUserInfo();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }

    /**
     * Only orgId and userIdId are set on the filter, so only those two fields narrow the search.
     */
    @Override
    @Nullable
    public String findStripeCustomerId(@NotNull Long userIdId, @NotNull Long orgId) throws DaoException{
        Objects.requireNonNull(userIdId, "Can't get stripeCustomerId because useridid is null");
        Objects.requireNonNull(orgId, "Can't get stripecustomerid because the orgid is null");

        PaymentUserInfo paymentUserInfo = new PaymentUserInfo();
        paymentUserInfo.setOrgId(orgId);
        paymentUserInfo.setUserIdId(userIdId);
        PaymentUserInfo customerid = findFirstMatching(paymentUserInfo);

        // Returns null both when no row matches and when the matching row has no customer id;
        // callers cannot tell the two cases apart.
        return customerid != null && customerid.getStripeCustomerId() != null ? customerid.getStripeCustomerId() : null;
    }

    @Override
    @Nullable
    public Long findUserType(@NotNull Long userIdId, @NotNull Long orgId) throws DaoException{
        Objects.requireNonNull(userIdId, "Can't get usertype because useridid is null");
        Objects.requireNonNull(orgId, "Can't get usertype because the orgid is null");

        PaymentUserInfo paymentUserInfo = new PaymentUserInfo();
        paymentUserInfo.setOrgId(orgId);
        paymentUserInfo.setUserIdId(userIdId);
        PaymentUserInfo useridinfo = findFirstMatching(paymentUserInfo);

        // Returns null either when no row matches or when the row's user type is unset.
        return useridinfo != null && useridinfo.getUserType() != null ? useridinfo.getUserType() : null;
    }

    /**
     * Upsert by count. With exactly one row for the pair, only the customer id is written into it;
     * with zero matches, or with several, a new row is saved.
     */
    @Override
    public void setStripeCustomerId(@NotNull String stripeCustomerId, @NotNull Long userIdId, @NotNull Long orgId) throws DaoException {
        PaymentUserInfo paymentUserInfoFind = new PaymentUserInfo();
        paymentUserInfoFind.setOrgId(orgId);
        paymentUserInfoFind.setUserIdId(userIdId);
        PaymentUserInfo paymentUserInfoUpdate = new PaymentUserInfo();
        paymentUserInfoUpdate.setStripeCustomerId(stripeCustomerId);

        // The update entity carries only the new customer id, so the other columns of the matched
        // row are passed to updateMatching unset.
        if(countMatching(paymentUserInfoFind) == 1){
            updateMatching(paymentUserInfoFind, paymentUserInfoUpdate);
        } else {
            // The keys are added only on the insert path, so the new row carries orgId and
            // userIdId along with the customer id.
            paymentUserInfoUpdate.setOrgId(orgId);
            paymentUserInfoUpdate.setUserIdId(userIdId);
            save(paymentUserInfoUpdate);
        }
    }

    /**
     * Same count-based upsert as setStripeCustomerId, applied to the user type. For example, a
     * count of 0 leads to save of an entity holding userType, orgId and userIdId.
     */
    @Override
    public void setUserType(@NotNull Long userType, @NotNull Long userIdId, @NotNull Long orgId) throws DaoException {
        PaymentUserInfo paymentUserInfoFind = new PaymentUserInfo();
        paymentUserInfoFind.setOrgId(orgId);
        paymentUserInfoFind.setUserIdId(userIdId);
        PaymentUserInfo paymentUserInfoUpdate = new PaymentUserInfo();
        paymentUserInfoUpdate.setUserType(userType);

        if(countMatching(paymentUserInfoFind) == 1){
            updateMatching(paymentUserInfoFind, paymentUserInfoUpdate);
        } else {
            paymentUserInfoUpdate.setOrgId(orgId);
            paymentUserInfoUpdate.setUserIdId(userIdId);
            save(paymentUserInfoUpdate);
        }
    }

    @Override
    public void removeUserType(@NotNull Long userIdId, @NotNull Long orgId) throws DaoException{
        PaymentUserInfo paymentUserInfoFind = new PaymentUserInfo();
        paymentUserInfoFind.setOrgId(orgId);
        paymentUserInfoFind.setUserIdId(userIdId);
        PaymentUserInfo paymentUserInfoUpdate = new PaymentUserInfo();
        // No value is set on the update entity; it carries only the field name cntngntUserTypeId
        // through setUpdateField.
        paymentUserInfoUpdate.setUpdateField("cntngntUserTypeId");

        // When the pair has zero or several rows, nothing is updated and nothing is logged.
        if(countMatching(paymentUserInfoFind) == 1){
            Logger.logInfo("Removing usertype in PaymentUserInfo for userIdId "+userIdId +" and orgId "+orgId);
            updateMatching(paymentUserInfoFind, paymentUserInfoUpdate);
        }
    }

    /**
     * Filters on orgId alone, so rows of every user in that org are deleted.
     */
    @Override
    public long deleteByOrgId(@NotNull Long orgId) throws ServiceException {
        PaymentUserInfo paymentUserInfoFind = new PaymentUserInfo();
        paymentUserInfoFind.setOrgId(orgId);

        long amount;
        try {
            amount = deleteMatching(paymentUserInfoFind);
        } catch (DaoException e) {
            // Keeps the DaoException as the cause, so the store's error survives inside the
            // ServiceException.
            throw new ServiceException("Can't delete PaymentUserInfo for orgId "+orgId, e);
        }

        return amount;
    }

    @Override
    public long deleteByUserId(@NotNull Long userIdId) throws ServiceException {
        PaymentUserInfo paymentUserInfoFind = new PaymentUserInfo();
        paymentUserInfoFind.setUserIdId(userIdId);

        long amount;
        try {
            amount = deleteMatching(paymentUserInfoFind);
        } catch (DaoException e) {
            throw new ServiceException("Can't delete PaymentUserInfo for userIdId "+userIdId, e);
        }

        return amount;
    }

    @Override
    public int countByUserAndOrg(@NotNull Long orgId, @NotNull Long userType) throws DaoException {
        PaymentUserInfo paymentUserInfoFind = new PaymentUserInfo();
        paymentUserInfoFind.setOrgId(orgId);
        paymentUserInfoFind.setUserType(userType);

        // The long count is narrowed by a plain int cast, so a count above Integer.MAX_VALUE would
        // wrap.
        return (int) countMatching(paymentUserInfoFind);
    }

    @Override
    @Nullable
    public PaymentUserInfo findPaymentUserInfo(@NotNull Long userIdId, @NotNull Long orgId) throws DaoException {
        // Unlike the setters, null keys are rejected here before the filter is built.
        Objects.requireNonNull(userIdId, "Can't get paymentuserinfo because useridid is null");
        Objects.requireNonNull(orgId, "Can't get paymentuserinfo because the orgid is null");

        PaymentUserInfo paymentUserInfo = new PaymentUserInfo();
        paymentUserInfo.setOrgId(orgId);
        paymentUserInfo.setUserIdId(userIdId);
        return findFirstMatching(paymentUserInfo);
    }

}
