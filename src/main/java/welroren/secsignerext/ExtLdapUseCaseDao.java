/*
 * Data access contract for ExtLdapUseCase; it declares no members beyond EntityDao.
 */
package welroren.secsignerext;

import welroren.mobile.bo.ExtLdapUseCase;

public interface ExtLdapUseCaseDao extends EntityDao<ExtLdapUseCase> {
}
