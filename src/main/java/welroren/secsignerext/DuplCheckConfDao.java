package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.user.bo.DuplCheckConf;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserId;

/**
 * Data access for the duplicate-check configuration of ID profiles (DuplCheckConf rows).
 */
public class DuplCheckConfDao extends BaseDao<DuplCheckConf> {

    public DuplCheckConfDao(RequestContext requestContext, DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    @Override
    protected DuplCheckConf newEntity() {
        return new DuplCheckConf();
    }

    /**
     * Whether the org has a duplicate check configuration for ID profiles.
     */
    public boolean hasPatterns(Long orgId, Connection connection) throws SQLException {
        final DuplCheckConf filter = new DuplCheckConf();
        filter.setOrgId(orgId);
        return countMatching(filter, connection) > 0;
    }

    /**
     * Checks the profile against the org's duplicate check configuration before it is saved for the
     * user (null for a user still to be created): with checkEmail, checkMobile or checkName set, no
     * other user of the org may have a profile with the same e-mail address, mobile number or first
     * and last name.
     *
     * @throws ServiceException if the profile duplicates another one
     */
    public void saveIdProfile(IdProfile profile, Long userIdId, Long orgId, Connection connection) throws ServiceException, SQLException {
        final DuplCheckConf filter = new DuplCheckConf();
        filter.setOrgId(orgId);
        final DuplCheckConf conf = findFirstMatching(filter, connection);
        if (conf == null || profile == null) {
            return;
        }
        if (Boolean.TRUE.equals(conf.getCheckEmail()) && profile.getEmailAddress() != null) {
            final IdProfile same = new IdProfile();
            same.setEmailAddress(profile.getEmailAddress());
            checkNoOther(same, "e-mail address " + profile.getEmailAddress(), userIdId, orgId, connection);
        }
        if (Boolean.TRUE.equals(conf.getCheckMobile()) && profile.getMobilPhoneNr() != null) {
            final IdProfile same = new IdProfile();
            same.setMobilPhoneNr(profile.getMobilPhoneNr());
            checkNoOther(same, "mobile number " + profile.getMobilPhoneNr(), userIdId, orgId, connection);
        }
        if (Boolean.TRUE.equals(conf.getCheckName()) && profile.getFirstName() != null && profile.getLastName() != null) {
            final IdProfile same = new IdProfile();
            same.setFirstName(profile.getFirstName());
            same.setLastName(profile.getLastName());
            checkNoOther(same, "name " + profile.getFirstName() + " " + profile.getLastName(), userIdId, orgId, connection);
        }
    }

    private void checkNoOther(IdProfile same, String what, Long userIdId, Long orgId, Connection connection) throws ServiceException, SQLException {
        final UserIdManager userIds = DaoFactory.getDao(UserIdManager.class);
        for (IdProfile other : DaoFactory.getDao(IdProfileDao.class).findMatching(same, connection)) {
            if (other.getUserIdId() == null || other.getUserIdId().equals(userIdId)) {
                continue;
            }
            final UserId owner = userIds.findById(other.getUserIdId(), connection);
            if (owner != null && orgId.equals(owner.getOrgId())) {
                throw new ServiceException("Another user of org " + orgId + " has the " + what + ".");
            }
        }
    }
}
