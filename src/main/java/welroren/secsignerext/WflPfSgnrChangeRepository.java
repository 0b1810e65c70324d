/*
 * Repository contract for WflPfSgnrChange rows, limited to inherited EntityDao operations.
 */
package welroren.secsignerext;

import welroren.workflow.bo.WflPfSgnrChange;

public interface WflPfSgnrChangeRepository extends EntityDao<WflPfSgnrChange> {}
