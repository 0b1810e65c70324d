package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.user.bo.Person;
import welroren.user.bo.PersonShadow;

/**
 * Data access for the pending (four-eyes) changes of person data (PersonShadow rows, one per
 * person, with the org the change was made in).
 */
public class PersonShadowDao extends BaseDao<PersonShadow> {

    public PersonShadowDao(RequestContext requestContext, DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    @Override
    protected PersonShadow newEntity() {
        return new PersonShadow();
    }

    private static PersonShadow filter(Long personId, Long orgId) {
        final PersonShadow filter = new PersonShadow();
        filter.setPersonId(personId);
        filter.setShadowOrgId(orgId);
        return filter;
    }

    /**
     * A shadow holding the person's data; the shadow fields are left for the caller to set.
     */
    public PersonShadow createShadow(Person person) {
        final PersonShadow shadow = copyAttributes(person, new PersonShadow());
        shadow.setPersonId(person.getId());
        return shadow;
    }

    /**
     * Stores the pending change, replacing an earlier one of the person.
     */
    public void saveShadow(PersonShadow shadow, Connection connection) throws DatabaseException, ServiceException, SQLException {
        save(shadow, connection);
    }

    /**
     * The pending change of the person in the org, or null.
     */
    public PersonShadow findShadow(Long personId, Long orgId, Connection connection) throws ServiceException, SQLException {
        return findFirstMatching(filter(personId, orgId), connection);
    }

    /**
     * Deletes the pending changes of the person in the org.
     *
     * @return the number of rows deleted
     */
    public long deleteShadows(Long personId, Long orgId, Connection connection) throws ServiceException, SQLException {
        return deleteMatching(filter(personId, orgId), connection);
    }

    /**
     * Deletes all pending person changes made in the org.
     *
     * @return the number of rows deleted
     */
    public long deleteByOrgId(Long orgId, Connection connection) throws ServiceException, SQLException {
        return deleteMatching(filter(null, orgId), connection);
    }

    /**
     * The pending changes of the org.
     */
    public List<PersonShadow> getShadowsByOrgId(Long orgId, Connection connection) throws SQLException {
        final PersonShadow filter = new PersonShadow();
        filter.setShadowOrgId(orgId);
        return findMatching(filter, connection);
    }

    /**
     * The pending changes of the person in the org.
     */
    public List<PersonShadow> getShadowsByUserIdAndOrgId(Long id, Long orgId, Connection connection) throws SQLException {
        final PersonShadow filter = new PersonShadow();
        filter.setPersonId(id);
        filter.setShadowOrgId(orgId);
        return findMatching(filter, connection);
    }

    public long deleteShadowsByUserIdAndOrgId(Long id, Long orgId, Connection connection) throws ServiceException, SQLException {
        return deleteShadows(id, orgId, connection);
    }
}
