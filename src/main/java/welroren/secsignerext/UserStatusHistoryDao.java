/*
 * Repository contract for UserStatusHistory entities, adding nothing to EntityDao.
 */
package welroren.secsignerext;

import welroren.user.bo.UserStatusHistory;

public interface UserStatusHistoryDao extends EntityDao<UserStatusHistory> {

}
