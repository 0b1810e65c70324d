package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.mobile.bo.SecSignID;
import welroren.mobile.bo.SecSignIDShadow;

/**
 * Data access for the pending (four-eyes) changes of SecSign IDs (SecSignIDShadow rows, one per
 * SecSign ID).
 */
public class SecSignIdShadowDao extends BaseDao<SecSignIDShadow> {

    public SecSignIdShadowDao(RequestContext requestContext, DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    @Override
    protected SecSignIDShadow newEntity() {
        return new SecSignIDShadow();
    }

    /**
     * Deletes the pending change of the SecSign ID of the org.
     *
     * @return the number of rows deleted
     */
    public long deleteBySecSignId(Long secSignIdId, Long orgId, Connection connection) throws ServiceException, SQLException {
        final SecSignIDShadow filter = new SecSignIDShadow();
        filter.setSecSignIdId(secSignIdId);
        filter.setOrgId(orgId);
        return deleteMatching(filter, connection);
    }

    /**
     * Deletes the pending SecSign ID changes of the org.
     *
     * @return the number of rows deleted
     */
    public long deleteByOrgId(Long orgId, Connection connection) throws ServiceException, SQLException {
        if (orgId == null) {
            throw new ServiceException("Cannot delete by org. OrgId is null.");
        }
        final SecSignIDShadow filter = new SecSignIDShadow();
        filter.setOrgId(orgId);
        return deleteMatching(filter, connection);
    }

    /**
     * A new, unsaved pending change of the SecSign ID that starts with its current values.
     */
    public SecSignIDShadow createShadow(SecSignID secSignId) {
        final SecSignIDShadow shadow = copyAttributes(secSignId, new SecSignIDShadow());
        shadow.setSecSignIdId(secSignId.getId());
        return shadow;
    }

    /**
     * Puts the salted hash of the password (as stored for SecSign IDs) into the pending change.
     */
    public static void setPassword(SecSignIDShadow shadow, String password) {
        final SecSignID record = PasswordService.createPasswordRecord(password);
        shadow.setPassword(record.getPassword());
        shadow.setSalt(record.getSalt());
    }

    /**
     * The pending change of the SecSign ID in the org, or null.
     */
    public SecSignIDShadow getShadow(Long secSignIdId, Long orgId, Connection connection) throws ServiceException, SQLException {
        final SecSignIDShadow filter = new SecSignIDShadow();
        filter.setSecSignIdId(secSignIdId);
        filter.setOrgId(orgId);
        return findFirstMatching(filter, connection);
    }

    /**
     * The pending SecSign ID changes of the org, each carrying the SecSign ID of the user who
     * created it (null when that user has none).
     */
    public List<SecSignIDShadow> getShadowsByOrgId(Long orgId, Connection connection) throws SQLException {
        final SecSignIDShadow filter = new SecSignIDShadow();
        filter.setOrgId(orgId);
        final List<SecSignIDShadow> shadows = findMatching(filter, connection);
        final PasswordService secSignIds = new PasswordService(this.requestContext, this.daoConfig);
        for (SecSignIDShadow shadow : shadows) {
            shadow.setSecSignID(secSignIds.findByUserId(shadow.getShadowCreatedBy(), connection));
        }
        return shadows;
    }

    /**
     * The pending changes of the SecSign ID in the org.
     */
    public List<SecSignIDShadow> getShadowsByUserIdAndOrgId(Long secSignIdId, Long orgId, Connection connection) throws SQLException {
        final SecSignIDShadow filter = new SecSignIDShadow();
        filter.setSecSignIdId(secSignIdId);
        filter.setOrgId(orgId);
        return findMatching(filter, connection);
    }

    public long deleteShadowsByUserIdAndOrgId(Long id, Long orgId, Connection connection) throws ServiceException, SQLException {
        return deleteBySecSignId(id, orgId, connection);
    }
}
