package welroren.secsignerext;

import welroren.secpki.bo.ContactDirGrpEnt;

/**
 * Data access for the memberships of contact directory entries in contact groups (ContactDirGrpEnt rows).
 */
public class ContactDirGrpEntDao extends BaseDao<ContactDirGrpEnt> {

    public ContactDirGrpEntDao(RequestContext requestContext, DaoConfig config) {
        super(requestContext, config);
    }

    @Override
    protected ContactDirGrpEnt newEntity() {
        return new ContactDirGrpEnt();
    }
}
