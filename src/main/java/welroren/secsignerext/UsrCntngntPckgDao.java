/*
 * Repository contract for UsrCntngntPckg entities, adding nothing to EntityDao.
 */
package welroren.secsignerext;

import welroren.user.bo.UsrCntngntPckg;

public interface UsrCntngntPckgDao extends EntityDao<UsrCntngntPckg> {

}
