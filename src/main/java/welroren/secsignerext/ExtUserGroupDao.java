/*
 * Data access contract for ExtUserGroup, adding nothing to EntityDao.
 */
package welroren.secsignerext;

import welroren.mobile.bo.ExtUserGroup;

public interface ExtUserGroupDao extends EntityDao<ExtUserGroup> {
}
