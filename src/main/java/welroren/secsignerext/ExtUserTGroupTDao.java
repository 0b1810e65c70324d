/*
 * Data access for ExtUserTGroupT rows, giving BaseDao empty entities of that type.
 */
package welroren.secsignerext;

import welroren.mobile.bo.ExtUserTGroupT;

public class ExtUserTGroupTDao extends BaseDao<ExtUserTGroupT> {

    @Override
    protected ExtUserTGroupT newEntity() {
        return new ExtUserTGroupT();
    }

}
