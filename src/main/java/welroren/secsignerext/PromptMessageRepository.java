/*
 * Entity-DAO interface for PromptMessage records that adds nothing to EntityDao.
 */
package welroren.secsignerext;

import welroren.ai.bo.PromptMessage;

public interface PromptMessageRepository extends EntityDao<PromptMessage> {

}
