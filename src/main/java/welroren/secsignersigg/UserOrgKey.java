/*
 * Deletes a user's unconfirmed contingent assignments that belong to one organisation. execute
 * fetches the user's unconfirmed assignments and looks up each one's contingent. For each
 * contingent of orgId, it deletes the matching unconfirmed assignment and logs it. Both DAOs come
 * from the request context and work on the given connection.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.secsignerext.ActionRunner;
import welroren.secsignerext.DaoFactory;
import welroren.secsignerext.Logger;
import welroren.secsignerext.RequestContext;
import welroren.secsignerext.ServiceException;
import welroren.secsignerext.UserContingentDao;
import welroren.secsignerext.UsrCntngntAssignDao;
import welroren.user.bo.UserContingent;
import welroren.user.bo.UsrCntngntAssign;

/**
 * Removes a user's unconfirmed assignments to the user contingents of an organisation once the
 * user is confirmed in one of them, so the user keeps the confirmed assignment only.
 */
public class UserOrgKey implements ActionRunner.Action {

    private final Long userIdId;
    private final Long orgId;

    public UserOrgKey(Long userIdId, Long orgId) {
        this.userIdId = userIdId;
        this.orgId = orgId;
    }

    @Override
    public void execute(RequestContext requestContext, Connection connection) throws SQLException, ServiceException {
        final UsrCntngntAssignDao assignDao = DaoFactory.getDaoWithContext(UsrCntngntAssignDao.class, requestContext);
        final UserContingentDao contingentDao = DaoFactory.getDaoWithContext(UserContingentDao.class, requestContext);
        // One template object drives both queries: the user ID and confirmed false select the
        // assignments, and the contingent ID set below narrows each deletion to one contingent.
        final UsrCntngntAssign unconfirmed = new UsrCntngntAssign();
        unconfirmed.setUserIdID(userIdId);
        unconfirmed.setConfirmed(Boolean.FALSE);
        for (final UsrCntngntAssign assign : assignDao.findMatching(unconfirmed, connection)) {
            final UserContingent contingent = contingentDao.findById(assign.getUserContingentId(), connection);
            // Assignments whose contingent is not found, or whose contingent belongs to another
            // organisation, are left in place.
            if (contingent != null && orgId.equals(contingent.getOrgId())) {
                // The template keeps the previous contingent ID, but it is overwritten before
                // every deletion, and the loop's list was obtained once, before the first
                // deletion.
                unconfirmed.setUserContingentId(assign.getUserContingentId());
                assignDao.deleteMatching(unconfirmed, connection);
                Logger.logInfo("Removed the unconfirmed assignment of UserIdId " + userIdId + " to UserContingent "
                        + assign.getUserContingentId());
            }
        }
    }
}
