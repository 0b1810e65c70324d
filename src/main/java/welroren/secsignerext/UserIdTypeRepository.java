/*
 * Repository contract for UserIdType; it adds nothing to EntityDao.
 */
package welroren.secsignerext;

import welroren.user.bo.UserIdType;

public interface UserIdTypeRepository extends EntityDao<UserIdType> {
}
