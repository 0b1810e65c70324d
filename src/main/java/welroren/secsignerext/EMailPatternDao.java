package welroren.secsignerext;

import welroren.bo.EMailPattern;

/**
 * DAO of the organisations' e-mail patterns ({@link EMailPattern} rows).
 */
public class EMailPatternDao extends BaseDao<EMailPattern> {

    public EMailPatternDao(RequestContext requestContext, DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    @Override
    protected EMailPattern newEntity() {
        return new EMailPattern();
    }
}
