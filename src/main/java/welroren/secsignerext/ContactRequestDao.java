package welroren.secsignerext;

import welroren.mobile.bo.ContactRequest;

/**
 * Data access for contact requests between users (ContactRequest rows).
 */
public class ContactRequestDao extends BaseDao<ContactRequest> {

    public ContactRequestDao(RequestContext requestContext, DaoConfig config) {
        super(requestContext, config);
    }

    @Override
    protected ContactRequest newEntity() {
        return new ContactRequest();
    }
}
