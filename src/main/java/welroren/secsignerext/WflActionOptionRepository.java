/*
 * Repository contract for WflActionOption rows, offering only inherited EntityDao operations.
 */
package welroren.secsignerext;

import welroren.workflow.bo.WflActionOption;

public interface WflActionOptionRepository extends EntityDao<WflActionOption> {}
