/*
 * Gives database access for PersUsrIdSecSignId entities; every query and write is inherited from
 * BaseDao.
 */
package welroren.secsignerext;

import welroren.user.bo.PersUsrIdSecSignId;

public class PersUsrIdSecSignIdDao extends BaseDao<PersUsrIdSecSignId> {
    public PersUsrIdSecSignIdDao(RequestContext requestContext, DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    /**
     * Each call returns a new, empty entity, so no instance is shared between callers.
     */
    @Override
    protected PersUsrIdSecSignId newEntity() {
        return new PersUsrIdSecSignId();
    }
}
