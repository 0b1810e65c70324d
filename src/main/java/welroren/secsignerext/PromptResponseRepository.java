/*
 * Entity-DAO interface for PromptResponse records that adds nothing to EntityDao.
 */
package welroren.secsignerext;

import welroren.ai.bo.PromptResponse;

public interface PromptResponseRepository extends EntityDao<PromptResponse> {

}
