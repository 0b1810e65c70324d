/*
 * Repository contract for UserId; it adds nothing to EntityDao.
 */
package welroren.secsignerext;

import welroren.user.bo.UserId;

public interface UserIdRepository extends EntityDao<UserId> {
}
