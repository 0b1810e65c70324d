/*
 * Data access contract for ExternalUser, inheriting every operation from EntityDao.
 */
package welroren.secsignerext;

import welroren.user.bo.ExternalUser;

public interface ExternalUserDao extends EntityDao<ExternalUser> {
}
