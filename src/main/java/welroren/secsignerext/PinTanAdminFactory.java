package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

import welroren.pintan.bo.PinTanAdmin;

/**
 * Creates and loads the PIN policies of the organisations ({@link PinTanAdmin}, one per
 * organisation and policy type). A policy made by {@link #create} is only a pattern, e.g. for
 * generating a random PIN or account name, and is not stored.
 */
public class PinTanAdminFactory extends BaseDao<PinTanAdmin> {

    public PinTanAdminFactory(RequestContext requestContext, DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    @Override
    protected PinTanAdmin newEntity() {
        return new PinTanAdmin();
    }

    /**
     * A new policy of the type for the organisation, with no rule set yet.
     */
    @NotNull
    public static PinTanAdmin create(int policyTypeId, Long orgId) {
        final PinTanAdmin policy = new PinTanAdmin();
        policy.setPolicyTypeId(Long.valueOf(policyTypeId));
        policy.setOrgId(orgId);
        return policy;
    }

    /**
     * A new policy of the type for the organisation, with no rule set yet.
     */
    @NotNull
    public static PinTanAdmin createAdmin(int policyTypeId, Long orgId) {
        return create(policyTypeId, orgId);
    }

    /**
     * The stored policy of the type for the organisation; a new one without rules when the
     * organisation has none.
     */
    @NotNull
    public PinTanAdmin getPinTanAdmin(Connection connection, int policyTypeId, Long orgId) throws SQLException {
        final PinTanAdmin stored = findFirstMatching(create(policyTypeId, orgId), connection);
        return stored != null ? stored : create(policyTypeId, orgId);
    }

    /**
     * Gives a new organisation a copy of each PIN policy of its parent organisation.
     */
    public static void initForOrg(@NotNull Long parentOrgId, @NotNull Long newOrgId, Connection connection)
            throws SQLException, ServiceException {
        final PinTanAdminFactory dao = DaoFactory.getDao(PinTanAdminFactory.class);
        final PinTanAdmin filter = new PinTanAdmin();
        filter.setOrgId(parentOrgId);
        for (PinTanAdmin parentPolicy : dao.findMatching(filter, connection)) {
            final PinTanAdmin policy = copyAttributes(parentPolicy, new PinTanAdmin());
            policy.setId(null);
            policy.setOrgId(newOrgId);
            try {
                dao.insert(policy, connection);
            } catch (DatabaseException e) {
                throw new ServiceException("Cannot copy the PIN policy " + parentPolicy.getPolicyTypeId()
                        + " of org " + parentOrgId + " to org " + newOrgId, e);
            }
        }
    }
}
