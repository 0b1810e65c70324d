/*
 * Typed EntityDao for Org records, with no methods of its own.
 */
package welroren.secsignerext;

import welroren.bo.Org;

public interface OrgRepository extends EntityDao<Org> {
}
