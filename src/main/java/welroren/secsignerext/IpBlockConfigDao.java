/*
 * Data access contract for IpBlockConfig, adding nothing to EntityDao.
 */
package welroren.secsignerext;

import welroren.user.bo.IpBlockConfig;

public interface IpBlockConfigDao extends EntityDao<IpBlockConfig> {
}
