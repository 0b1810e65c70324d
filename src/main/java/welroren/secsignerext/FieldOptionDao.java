/*
 * Data access contract for FieldOption, adding nothing to EntityDao.
 */
package welroren.secsignerext;

import welroren.forms.bo.FieldOption;

public interface FieldOptionDao extends EntityDao<FieldOption> {
}
