package welroren.secsignerext;

import welroren.bo.EMailGroupType;

/**
 * Data access for the e-mail group types (EMailGroupType rows).
 */
public class EMailGroupTypeDao extends BaseDao<EMailGroupType> {

    public EMailGroupTypeDao(RequestContext requestContext, DaoConfig config) {
        super(requestContext, config);
    }

    @Override
    protected EMailGroupType newEntity() {
        return new EMailGroupType();
    }
}
