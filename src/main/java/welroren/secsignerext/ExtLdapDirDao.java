/*
 * Data access contract for ExtLdapDir, taking all operations from EntityDao.
 */
package welroren.secsignerext;

import welroren.mobile.bo.ExtLdapDir;

public interface ExtLdapDirDao extends EntityDao<ExtLdapDir> {
}
