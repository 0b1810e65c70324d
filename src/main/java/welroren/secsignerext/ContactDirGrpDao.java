package welroren.secsignerext;

import welroren.secpki.bo.ContactDirGroup;

/**
 * Data access for contact groups of a contact directory (ContactDirGroup rows).
 */
public class ContactDirGrpDao extends BaseDao<ContactDirGroup> {

    public ContactDirGrpDao(RequestContext requestContext, DaoConfig config) {
        super(requestContext, config);
    }

    @Override
    protected ContactDirGroup newEntity() {
        return new ContactDirGroup();
    }
}
