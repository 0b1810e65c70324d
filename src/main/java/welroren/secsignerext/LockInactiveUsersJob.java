/*
 * Runs a per-organization schedule. updateForOrg switches the schedule on for an organization only
 * when that organization's inactivity limit is set and positive. runSchedule hands the locking of
 * inactive users to SecSignIdUseDao.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.bo.OrgSchedule;
import welroren.user.bo.UserConfig;

/**
 * Schedule that locks users who have not used their SecSign ID for the
 * configured time.
 */
public class LockInactiveUsersJob extends DefaultOrgSchedule {

  public LockInactiveUsersJob() {
    super("welroren.mobile.bl.SecSignIDUseBL.lockInactiveSecSignIDUsers", "Lock inactive SecSign ID users");
  }

  @Override
  protected boolean isEnabled(RequestContext context) {
    // The job as a whole is never switched off here; whether it runs for an organization is
    // decided in updateForOrg.
    return true;
  }

  @Override
  protected void updateForOrg(Long orgId, OrgScheduleDao orgScheduleDao, RequestContext context, Connection conn) throws ServiceException, SQLException {
    UserConfig userConfig = loadUserConfig(orgId, context);
    // A null or non-positive limit, such as 0, leaves the schedule inactive, while 30 activates
    // it.
    boolean active = (null != userConfig.getLockAfterInactive()) && 0 < userConfig.getLockAfterInactive().intValue();
    setScheduleActive(active, orgId, orgScheduleDao, conn);
  }

  @Override
  protected void runSchedule(OrgSchedule schedule, RequestContext context, Connection conn)
      throws ServiceException, SQLException, DatabaseException, RestException {
    SecSignIdUseDao secSignIdUseDao = new SecSignIdUseDao(context, null);
    secSignIdUseDao.lockInactive(schedule, conn);
  }

}
