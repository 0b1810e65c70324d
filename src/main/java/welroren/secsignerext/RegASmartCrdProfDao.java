package welroren.secsignerext;

import welroren.ca.certmanage.bo.RegASmartCrdProf;

/**
 * Data access for the smart card profiles assigned to a registration authority (RegASmartCrdProf rows).
 */
public class RegASmartCrdProfDao extends BaseDao<RegASmartCrdProf> {

    public RegASmartCrdProfDao(RequestContext requestContext, DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    @Override
    protected RegASmartCrdProf newEntity() {
        return new RegASmartCrdProf();
    }
}
