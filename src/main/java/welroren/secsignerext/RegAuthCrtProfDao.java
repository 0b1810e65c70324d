package welroren.secsignerext;

import welroren.ca.certmanage.bo.RegAuthCrtProf;

/**
 * Data access for the certificate profiles a registration authority may issue (RegAuthCrtProf rows).
 */
public class RegAuthCrtProfDao extends BaseDao<RegAuthCrtProf> {

    public RegAuthCrtProfDao(RequestContext requestContext, DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    @Override
    protected RegAuthCrtProf newEntity() {
        return new RegAuthCrtProf();
    }
}
