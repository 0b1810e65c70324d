/*
 * EntityDao contract for ExtLdapAutoGroup, with no members of its own.
 */
package welroren.secsignerext;

import welroren.mobile.bo.ExtLdapAutoGroup;

public interface ExtLdapAutoGroupRepository extends EntityDao<ExtLdapAutoGroup> {
}
