package welroren.secsignerext;

import welroren.workflow.bo.WflPfSgnrChange;

/**
 * Dao implementation for WflPfSgnrChange Entity.
 */
public class PortfolioSgnrChangeDao extends BaseDao<WflPfSgnrChange> {

    /** Constructor of the PortfolioSgnrChangeDao DAO. */
    public PortfolioSgnrChangeDao(final RequestContext requestContext, final DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    @Override
    protected WflPfSgnrChange newEntity() {
        // Returns a new, empty instance on every call. This DAO adds no queries beyond those of
        // BaseDao.
        return new WflPfSgnrChange();
    }

}
