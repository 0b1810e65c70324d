package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;

import welroren.secpki.bo.SoftkeyEventHistory;

/**
 * The history of activations and deactivations of signature softkeys.
 */
public class SoftkeyEventHistoryDao extends BaseDao<SoftkeyEventHistory> {

    public SoftkeyEventHistoryDao(RequestContext requestContext, DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    @Override
    protected SoftkeyEventHistory newEntity() {
        return new SoftkeyEventHistory();
    }

    /**
     * Records that the softkey was activated or deactivated now.
     *
     * @param changedBy the user who made the change; null when the server made it
     */
    public void storeEvent(Long softSignUnitId, Long orgId, Long userIdId, boolean activated, Long changedBy, String message,
            Connection connection) throws DatabaseException, ServiceException, SQLException {
        SoftkeyEventHistory event = new SoftkeyEventHistory();
        event.setSoftSignUnitId(softSignUnitId);
        event.setOrgId(orgId);
        event.setUserIdId(userIdId);
        event.setActivated(Boolean.valueOf(activated));
        event.setChangedBy(changedBy);
        event.setMessage(message);
        event.setEventDate(new Date());
        insert(event, connection);
    }
}
