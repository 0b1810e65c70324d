/*
 * Repository contract for UserConfig; it adds nothing to EntityDao.
 */
package welroren.secsignerext;

import welroren.user.bo.UserConfig;

public interface UserConfigRepository extends EntityDao<UserConfig> {

}
