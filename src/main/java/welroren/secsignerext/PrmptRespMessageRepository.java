/*
 * Repository contract for PrmptRespMessage; it adds nothing to EntityDao.
 */
package welroren.secsignerext;

import welroren.ai.bo.PrmptRespMessage;

public interface PrmptRespMessageRepository extends EntityDao<PrmptRespMessage> {
}
