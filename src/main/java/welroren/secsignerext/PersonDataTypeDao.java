package welroren.secsignerext;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Base64;
import java.util.Set;

import welroren.user.bo.ExtPersonData;
import welroren.user.bo.PersonDataType;

/**
 * Data access for the person data types of the orgs (PersonDataType rows). Types 11 to 17 are the
 * built-in external ids (see {@link PersonDataType#getPersonDataTypeAsString(int)}).
 */
public class PersonDataTypeDao extends BaseDao<PersonDataType> {

    public PersonDataTypeDao(RequestContext requestContext, DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    @Override
    protected PersonDataType newEntity() {
        return new PersonDataType();
    }

    /**
     * The type with the id.
     *
     * @throws ServiceException code 2 if there is none
     */
    public PersonDataType getById(Long personDataTypeId, Connection connection) throws SQLException, ServiceException {
        final PersonDataType type = findById(personDataTypeId, connection);
        if (type == null) {
            throw new ServiceException(2, "No person data type with id " + personDataTypeId + ".");
        }
        return type;
    }

    /**
     * The type with the description (the name of its personal data field), or null if there is none.
     */
    public PersonDataType findByDescription(String description, Connection connection) throws SQLException {
        final PersonDataType filter = new PersonDataType();
        filter.setDescription(description);
        return findFirstMatching(filter, connection);
    }

    /**
     * The id of the type with the description, or null if there is none.
     */
    public Long getTypeId(Connection connection, String description) throws SQLException {
        final PersonDataType type = findByDescription(description, connection);
        return type == null ? null : type.getId();
    }

    /**
     * The id of the org's type with the description. When there is none and create is set, a new
     * string type of the org with that description is stored and its id returned, else null.
     */
    public Long getOrCreateId(Connection connection, String description, Long orgId, boolean create) throws SQLException, ServiceException {
        final PersonDataType filter = new PersonDataType();
        filter.setDescription(description);
        filter.setOrgId(orgId);
        final PersonDataType found = findFirstMatching(filter, connection);
        if (found != null || !create) {
            return found == null ? null : found.getId();
        }
        final PersonDataType type = new PersonDataType();
        type.setDescription(description);
        type.setOrgId(orgId);
        type.setDataTypeId(PersonDataTypeConstants.STRING_TYPE);
        type.setUniqueValue(Boolean.FALSE);
        type.setFixedType(Boolean.FALSE);
        try {
            insert(type, connection);
        } catch (DatabaseException e) {
            throw new ServiceException("Cannot create the person data type '" + description + "' of org " + orgId + ": " + e.getMessage(), e);
        }
        Logger.logInfo("Created person data type '" + description + "' (" + type.getId() + ") for org " + orgId + ".");
        return type.getId();
    }

    /**
     * Whether the id is one of the built-in external id types (11 to 17).
     */
    public static boolean isStandardType(Long personDataTypeId) {
        return personDataTypeId != null && personDataTypeId >= 11L && personDataTypeId <= 17L;
    }

    /**
     * Checks a base64 encoded value for the type in the org: the type must be the org's (or built
     * in), the value must decode, be one of the type's choices for a choice type, and must not be
     * stored for another person yet when the type requires unique values.
     *
     * @throws ServiceException if the value is not allowed
     */
    public void validate(Long orgId, PersonDataType type, String dataBase64, Connection connection) throws ServiceException {
        validate(orgId, type, dataBase64, null, connection);
    }

    private void validate(Long orgId, PersonDataType type, String dataBase64, Long personId, Connection connection) throws ServiceException {
        if (type.getOrgId() != null && !type.getOrgId().equals(orgId)) {
            throw new ServiceException("The person data type " + type.getId() + " does not belong to org " + orgId + ".");
        }
        final String value;
        try {
            value = new String(Base64.getDecoder().decode(dataBase64 == null ? "" : dataBase64), StandardCharsets.UTF_8);
        } catch (final IllegalArgumentException e) {
            throw new ServiceException("The value for person data type '" + type.getDescription() + "' is not base64 encoded.", e);
        }
        try {
            if (PersonDataTypeConstants.CHOICE_TYPE.equals(type.getDataTypeId())) {
                final Set<String> choices = new PersonDataChoiceDao(requestContext, daoConfig).getChoices(type.getId(), connection);
                if (choices != null && !choices.isEmpty() && !choices.contains(value)) {
                    throw new ServiceException("'" + value + "' is not a choice of person data type '" + type.getDescription() + "'.");
                }
            }
            if (Boolean.TRUE.equals(type.getUniqueValue())) {
                final ExtPersonData filter = new ExtPersonData();
                filter.setPersonDataTypeId(type.getId());
                filter.setContent(value);
                final ExtPersonDataDao extPersonDataDao = new ExtPersonDataDao(requestContext, daoConfig);
                long others = extPersonDataDao.countMatching(filter, connection);
                if (personId != null) {
                    filter.setPersonId(personId);
                    others -= extPersonDataDao.countMatching(filter, connection);
                }
                if (others > 0) {
                    throw new ServiceException("The value of person data type '" + type.getDescription() + "' is already used.");
                }
            }
        } catch (final SQLException e) {
            throw new ServiceException("Cannot check the value of person data type " + type.getId() + ": " + e.getMessage(), e);
        }
    }
    /**
     * Checks a plain value of a person data type for the org (see {@link #validate}) and stores it
     * for the person. Without a person id (the person is not stored yet) only the check is made; the
     * caller stores the value with the person afterwards.
     *
     * @param createdBy the user id recorded as creator, or null for the session user
     * @throws ServiceException if the value is not allowed or cannot be stored
     */
    public void insertPersonDataValue(Long personId, PersonDataType type, String value, Long orgId, Long createdBy,
            Connection connection) throws ServiceException, SQLException {
        validate(orgId, type, Base64.getEncoder().encodeToString((value == null ? "" : value).getBytes(StandardCharsets.UTF_8)),
                personId, connection);
        if (personId == null) {
            return;
        }
        final ExtPersonData data = new ExtPersonData();
        data.setPersonId(personId);
        data.setPersonDataTypeId(type.getId());
        data.setContent(value);
        data.setCreatedBy(createdBy);
        new ExtPersonDataDao(requestContext, daoConfig).insertExtData(data, connection);
    }
}
