/*
 * Reads and writes ContactDirectory rows through the inherited BaseDao operations, supplying only
 * the empty entity that those operations fill.
 */
package welroren.secsignerext;

import welroren.secpki.bo.ContactDirectory;

/**
 * Data access for contact directories (ContactDirectory rows).
 */
public class ContactDirectoryDao extends BaseDao<ContactDirectory> {

    public ContactDirectoryDao(RequestContext requestContext, DaoConfig config) {
        super(requestContext, config);
    }

    @Override
    protected ContactDirectory newEntity() {
        return new ContactDirectory();
    }
}
