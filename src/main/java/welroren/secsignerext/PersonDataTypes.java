package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import welroren.user.bo.PersonDataType;

/**
 * Lookup of the person data types (attributes of a person such as external GUID or login name)
 * an org can use, by their id.
 */
public final class PersonDataTypes {

    private PersonDataTypes() {
    }

    /**
     * The person data types of the org and those not bound to any org, by id.
     */
    public static Map<Long, PersonDataType> findByOrgId(Long orgId, Connection connection) throws SQLException {
        final PersonDataTypeDao dao = new PersonDataTypeDao(RequestContext.current(), null);
        final List<PersonDataType> types = dao.findAll(connection);
        final Map<Long, PersonDataType> result = new HashMap<Long, PersonDataType>();
        for (PersonDataType type : types) {
            if (type.getOrgId() == null || type.getOrgId().equals(orgId)) {
                result.put(type.getId(), type);
            }
        }
        return result;
    }
}
