/*
 * EntityDao contract for CntngntUserType that declares no members of its own.
 */
package welroren.secsignerext;

import welroren.mobile.bo.CntngntUserType;

public interface CntngntUserTypeRepository extends EntityDao<CntngntUserType> {
}
