package welroren.secsignerext;

import welroren.mobile.bo.ContactDirConfig;

/**
 * Data access for the per-org settings of the contact directory (ContactDirConfig rows).
 */
public class ContactDirConfigRepository extends BaseDao<ContactDirConfig> {

    public ContactDirConfigRepository(RequestContext requestContext, DaoConfig config) {
        super(requestContext, config);
    }

    @Override
    protected ContactDirConfig newEntity() {
        return new ContactDirConfig();
    }
}
