package welroren.secsignerext;

import welroren.mobile.bo.BBSExportHstry;

/**
 * Data access for the history of BBS exports of user IDs (BBSExportHstry rows).
 */
public class BbsExportHstryDao extends BaseDao<BBSExportHstry> {

    public BbsExportHstryDao(RequestContext requestContext, DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    @Override
    protected BBSExportHstry newEntity() {
        return new BBSExportHstry();
    }
}
