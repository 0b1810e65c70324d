/*
 * Gives OrgInheritType entities a BaseDao, with newEntity supplying a fresh instance and no other
 * behaviour added.
 */
package welroren.secsignerext;

import welroren.bo.OrgInheritType;

public class OrgInheritTypeManager extends BaseDao<OrgInheritType> {

    public OrgInheritTypeManager(RequestContext requestContext, DaoConfig config) {
        super(requestContext, config);
    }

    @Override
    protected OrgInheritType newEntity() {
        return new OrgInheritType();
    }
}
