/*
 * Repository contract for UserRole; it adds nothing to EntityDao.
 */
package welroren.secsignerext;

import welroren.user.bo.UserRole;

public interface UserRoleRepository extends EntityDao<UserRole> {
}
