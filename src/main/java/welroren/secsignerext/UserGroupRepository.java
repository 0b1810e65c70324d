/*
 * Repository contract for UserGroup; it adds nothing to EntityDao.
 */
package welroren.secsignerext;

import welroren.user.bo.UserGroup;

public interface UserGroupRepository extends EntityDao<UserGroup> {
}
