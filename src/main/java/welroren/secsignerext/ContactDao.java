package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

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

    /**
     * The attributes of the contact that carry a value (as set from a request), so that an update
     * can be restricted to them.
     */
    public static List<String> getChangedAttributes(Contact contact) {
        final Map<String, Object> values = toMap(contact, contact.defAttributes(), false, false);
        return Arrays.stream(contact.defAttributes()).filter(a -> values.containsKey(a.toLowerCase(Locale.ROOT))).collect(Collectors.toList());
    }

    /**
     * The attributes of the contact that carry no value, the counterpart of getChangedAttributes.
     */
    public static List<String> getMissingAttributes(Contact contact) {
        final Map<String, Object> values = toMap(contact, contact.defAttributes(), false, false);
        return Arrays.stream(contact.defAttributes()).filter(a -> !values.containsKey(a.toLowerCase(Locale.ROOT))).collect(Collectors.toList());
    }
}
