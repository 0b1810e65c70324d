/*
 * EntityDao for GenericUserGroup, adding no methods of its own.
 */
package welroren.secsignerext;

import welroren.mobile.bo.GenericUserGroup;

public interface GenericUserGroupRepository extends EntityDao<GenericUserGroup>
{

}
