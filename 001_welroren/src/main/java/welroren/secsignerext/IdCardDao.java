package welroren.secsignerext;

import welroren.user.bo.IdCard;

/**
 * Data access for identity cards of persons (IdCard rows).
 */
public class IdCardDao extends BaseDao<IdCard> {

    public IdCardDao(RequestContext requestContext, DaoConfig config) {
        super(requestContext, config);
    }

    @Override
    protected IdCard newEntity() {
        return new IdCard();
    }
}
