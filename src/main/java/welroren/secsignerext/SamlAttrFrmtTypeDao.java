package welroren.secsignerext;

import welroren.mobile.bo.SamlAttrFrmtType;

/**
 * Data Access Operations for entity {@link SamlAttrFrmtType}. All queries come from BaseDao.
 */
public class SamlAttrFrmtTypeDao extends BaseDao<SamlAttrFrmtType> {

    public SamlAttrFrmtTypeDao(RequestContext requestContext, DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    @Override
    protected SamlAttrFrmtType newEntity() {
        return new SamlAttrFrmtType();
    }
}
