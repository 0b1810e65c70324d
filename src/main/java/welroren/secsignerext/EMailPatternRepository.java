/*
 * EntityDao contract for EMailPattern, with no members of its own.
 */
package welroren.secsignerext;

import welroren.bo.EMailPattern;

public interface EMailPatternRepository extends EntityDao<EMailPattern> {
}
