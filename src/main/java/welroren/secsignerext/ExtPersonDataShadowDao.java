package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.mobile.bo.SecSignID;
import welroren.user.bo.ExtPersDatShadow;
import welroren.user.bo.ExtPersonData;

/**
 * Data access for the pending (four-eyes) changes of ext person data (ExtPersDatShadow rows).
 */
public class ExtPersonDataShadowDao extends BaseDao<ExtPersDatShadow> {

    public ExtPersonDataShadowDao(RequestContext requestContext, DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    @Override
    protected ExtPersDatShadow newEntity() {
        return new ExtPersDatShadow();
    }

    /**
     * Deletes the pending changes of the org.
     *
     * @return the number of rows deleted
     */
    public long deleteByOrgId(Long orgId, Connection connection) throws ServiceException, SQLException {
        if (orgId == null) {
            throw new ServiceException("Cannot delete by org. OrgId is null.");
        }
        final ExtPersDatShadow filter = new ExtPersDatShadow();
        filter.setShadowOrgId(orgId);
        return deleteMatching(filter, connection);
    }

    /**
     * A new, unsaved pending change of the ext person data row that starts with its current values.
     */
    public ExtPersDatShadow createShadow(ExtPersonData data) {
        final ExtPersDatShadow shadow = copyAttributes(data, new ExtPersDatShadow());
        shadow.setExtPersonDataId(data.getId());
        return shadow;
    }

    /**
     * The SecSign ID of the person with a pending change of the given ext person data type to the
     * given value in the org, or null when no such change waits.
     */
    public SecSignID findShadowByValue(String value, int personDataTypeId, Long orgId, Connection connection)
            throws ServiceException, SQLException {
        final ExtPersDatShadow filter = new ExtPersDatShadow();
        filter.setContent(value);
        filter.setPersonDataTypeId(Long.valueOf(personDataTypeId));
        filter.setShadowOrgId(orgId);
        final ExtPersDatShadow shadow = findFirstMatching(filter, connection);
        if (shadow == null || shadow.getPersonId() == null) {
            return null;
        }
        return new PasswordService(requestContext, daoConfig).findByPersonId(shadow.getPersonId(), connection);
    }

    /**
     * The pending change of the ext person data row in the org, or null.
     */
    public ExtPersDatShadow getShadow(Long extPersonDataId, Long orgId, Connection connection) throws ServiceException, SQLException {
        final ExtPersDatShadow filter = new ExtPersDatShadow();
        filter.setExtPersonDataId(extPersonDataId);
        filter.setShadowOrgId(orgId);
        return findFirstMatching(filter, connection);
    }

    public void saveShadow(ExtPersDatShadow shadow, Connection connection) throws DatabaseException, ServiceException, SQLException {
        insert(shadow, connection);
    }

    /**
     * Deletes the pending ext person data changes of the person in the org.
     *
     * @return the number of rows deleted
     */
    public long deleteShadowsByUserIdAndOrgId(Long personId, Long orgId, Connection connection) throws ServiceException, SQLException {
        final ExtPersDatShadow filter = new ExtPersDatShadow();
        filter.setPersonId(personId);
        filter.setShadowOrgId(orgId);
        return deleteMatching(filter, connection);
    }

    /**
     * The pending changes of the org.
     */
    public List<ExtPersDatShadow> getShadowsByOrgId(Long orgId, Connection connection) throws SQLException {
        final ExtPersDatShadow filter = new ExtPersDatShadow();
        filter.setShadowOrgId(orgId);
        return findMatching(filter, connection);
    }

    /**
     * The pending changes of the person in the org.
     */
    public List<ExtPersDatShadow> getShadowsByUserIdAndOrgId(Long id, Long orgId, Connection connection) throws SQLException {
        final ExtPersDatShadow filter = new ExtPersDatShadow();
        filter.setPersonId(id);
        filter.setShadowOrgId(orgId);
        return findMatching(filter, connection);
    }
}
