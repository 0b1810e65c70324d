/*
 * Repository contract for UserStatus entities, adding nothing to EntityDao.
 */
package welroren.secsignerext;

import welroren.user.bo.UserStatus;

public interface UserStatusDao extends EntityDao<UserStatus> {

}
