/*
 * Repository contract for UsrGrpExtGrpMap entities, adding nothing to EntityDao.
 */
package welroren.secsignerext;

import welroren.mobile.bo.UsrGrpExtGrpMap;

public interface UsrGrpExtGrpMapDao extends EntityDao<UsrGrpExtGrpMap> {
}
