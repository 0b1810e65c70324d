/*
 * Typed EntityDao for IpBlockLog records, with no methods of its own.
 */
package welroren.secsignerext;

import welroren.user.bo.IpBlockLog;

public interface IpBlockLogDao extends EntityDao<IpBlockLog> {
}
