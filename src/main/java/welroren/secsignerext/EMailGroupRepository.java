/*
 * EntityDao contract for EMailGroup, with no members of its own.
 */
package welroren.secsignerext;

import welroren.bo.EMailGroup;

public interface EMailGroupRepository extends EntityDao<EMailGroup> {
}
