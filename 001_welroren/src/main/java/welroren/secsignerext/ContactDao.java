package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.bo.Contact;

/**
 * Data access for the contact data (addresses, phone numbers) of persons (Contact rows).
 */
public class ContactDao extends BaseDao<Contact> {

    public ContactDao(RequestContext requestContext, DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    @Override
    protected Contact newEntity() {
        return new Contact();
    }

    /**
     * The contacts of the person.
     */
    public List<Contact> findByPersonId(Long personId, Connection connection) throws SQLException {
        final Contact filter = new Contact();
        filter.setPersonId(personId);
        return findMatching(filter, connection);
    }
}
