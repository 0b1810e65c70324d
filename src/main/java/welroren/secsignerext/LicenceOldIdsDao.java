/*
 * Typed EntityDao for LicenceOldIds records, with no methods of its own.
 */
package welroren.secsignerext;

import welroren.mobile.bo.LicenceOldIds;

public interface LicenceOldIdsDao extends EntityDao<LicenceOldIds>{
}
