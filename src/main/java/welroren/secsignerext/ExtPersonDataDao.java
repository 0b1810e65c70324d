package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import welroren.user.bo.ExtPersonData;
import welroren.user.bo.PersonDataType;
import welroren.user.bo.UserId;

/**
 * Data access for the external (custom) person data (ExtPersonData rows: personId,
 * personDataTypeId, content). A type may hold several values per person, one row each.
 */
public class ExtPersonDataDao extends BaseDao<ExtPersonData> {

    public ExtPersonDataDao(RequestContext requestContext, DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    @Override
    protected ExtPersonData newEntity() {
        return new ExtPersonData();
    }

    /**
     * The person of the user id.
     *
     * @throws ServiceException code 2 if the user id does not exist or has no person
     */
    private Long personIdOf(Long userIdId, Connection connection) throws SQLException, ServiceException {
        final UserId filter = new UserId();
        filter.setId(userIdId);
        final List<UserId> found = getDatabaseOperations().select(filter, "UserId", keyColumnsOf(filter), columnsOf(filter), connection);
        if (found.isEmpty() || found.get(0).getPersonId() == null) {
            throw new ServiceException(2, "No person found for user id " + userIdId + ".");
        }
        return found.get(0).getPersonId();
    }

    /**
     * Replaces the values of the type for the person of the user id by the given ones.
     */
    public void setExtPersonDataValues(Long userIdId, Long personDataTypeId, String[] values, Connection connection)
            throws DatabaseException, ServiceException, SQLException {
        final Long personId = personIdOf(userIdId, connection);
        replaceValues(personId, personDataTypeId, values, connection);
    }

    /**
     * Deletes the values of the type for the person, provided the type is built in or belongs to the org.
     *
     * @return the number of values deleted
     */
    public long deleteByPersonAndType(Long personId, Long personDataTypeId, Long orgId, Connection connection)
            throws ServiceException, SQLException {
        final PersonDataType type = new PersonDataTypeDao(requestContext, daoConfig).findById(personDataTypeId, connection);
        if (type == null || (type.getOrgId() != null && !type.getOrgId().equals(orgId))) {
            Logger.logWarning("Person data type " + personDataTypeId + " is not one of org " + orgId + "; nothing deleted.");
            return 0;
        }
        final ExtPersonData filter = new ExtPersonData();
        filter.setPersonId(personId);
        filter.setPersonDataTypeId(personDataTypeId);
        return deleteMatching(filter, connection);
    }

    /**
     * All values of the person.
     */
    public List<ExtPersonData> loadByPersonId(Long personId, Connection connection) throws SQLException {
        final ExtPersonData filter = new ExtPersonData();
        filter.setPersonId(personId);
        return findMatching(filter, connection);
    }

    /**
     * The values of the type for the person.
     */
    public List<ExtPersonData> findByPersonAndType(Long personId, int personDataTypeId, Connection connection) throws SQLException {
        final ExtPersonData filter = new ExtPersonData();
        filter.setPersonId(personId);
        filter.setPersonDataTypeId((long) personDataTypeId);
        return findMatching(filter, connection);
    }

    /**
     * The values of the type for the person of the user id.
     *
     * @throws ServiceException code 2 if the user id does not exist or has no person
     */
    public List<ExtPersonData> findByUserAndType(Long userIdId, int personDataTypeId, Connection connection)
            throws SQLException, ServiceException {
        return findByPersonAndType(personIdOf(userIdId, connection), personDataTypeId, connection);
    }

    /**
     * Stores one value; the creator and creation date are filled in when not set.
     */
    public void insertExtData(ExtPersonData data, Connection connection) throws ServiceException, SQLException {
        if (data.getCreatedBy() == null && daoConfig != null) {
            data.setCreatedBy(daoConfig.getSessionUserId());
        }
        if (data.getDateCreated() == null) {
            data.setDateCreated(new Date());
        }
        try {
            insert(data, connection);
        } catch (DatabaseException e) {
            throw new ServiceException("Cannot store the person data value of person " + data.getPersonId() + ": " + e.getMessage(), e);
        }
    }

    /**
     * Deletes the values matching the filter whose type is built in or belongs to the org; values
     * of another org's types stay.
     *
     * @return the number of values deleted
     */
    public long deleteExtData(ExtPersonData filter, Long orgId, Connection connection) throws ServiceException, SQLException {
        final PersonDataTypeDao types = new PersonDataTypeDao(requestContext, daoConfig);
        final Map<Long, Boolean> typeOfOrg = new HashMap<>();
        long count = 0;
        for (final ExtPersonData data : findMatching(filter, connection)) {
            Boolean deletable = typeOfOrg.get(data.getPersonDataTypeId());
            if (deletable == null) {
                final PersonDataType type = types.findById(data.getPersonDataTypeId(), connection);
                deletable = Boolean.valueOf(type == null || type.getOrgId() == null || type.getOrgId().equals(orgId));
                typeOfOrg.put(data.getPersonDataTypeId(), deletable);
            }
            if (deletable.booleanValue()) {
                final ExtPersonData one = new ExtPersonData();
                one.setId(data.getId());
                count += deleteMatching(one, connection);
            }
        }
        return count;
    }

    /**
     * Replaces the values of the type for the person by the given ones, provided the type is built
     * in or belongs to the org.
     *
     * @throws ServiceException if the type is not one of the org
     */
    public void updateValues(Long personId, Long personDataTypeId, String[] values, Long orgId, Connection connection)
            throws DatabaseException, ServiceException, SQLException {
        final PersonDataType type = new PersonDataTypeDao(requestContext, daoConfig).findById(personDataTypeId, connection);
        if (type == null || (type.getOrgId() != null && !type.getOrgId().equals(orgId))) {
            throw new ServiceException("Person data type " + personDataTypeId + " is not one of org " + orgId + ".");
        }
        replaceValues(personId, personDataTypeId, values, connection);
    }

    /**
     * Stores the given values of the type for the person (in place of any existing ones), provided
     * the type is built in or belongs to the org, and returns the first stored value.
     */
    public ExtPersonData createExtPersonData(Long personId, Long personDataTypeId, String[] values, Long orgId, Connection connection)
            throws DatabaseException, ServiceException, SQLException {
        updateValues(personId, personDataTypeId, values, orgId, connection);
        final List<ExtPersonData> created = findByPersonAndType(personId, personDataTypeId.intValue(), connection);
        return created.isEmpty() ? null : created.get(0);
    }

    /**
     * Replaces the person's values of the type by the given ones.
     */
    private void replaceValues(Long personId, Long personDataTypeId, String[] values, Connection connection)
            throws DatabaseException, ServiceException, SQLException {
        final ExtPersonData filter = new ExtPersonData();
        filter.setPersonId(personId);
        filter.setPersonDataTypeId(personDataTypeId);
        deleteMatching(filter, connection);
        final Long createdBy = daoConfig != null ? daoConfig.getSessionUserId() : null;
        for (final String value : values) {
            final ExtPersonData data = new ExtPersonData();
            data.setPersonId(personId);
            data.setPersonDataTypeId(personDataTypeId);
            data.setContent(value);
            data.setCreatedBy(createdBy);
            data.setDateCreated(new Date());
            insert(data, connection);
        }
    }
}
