/*
 * Data access contract for FormInstance, adding nothing to EntityDao.
 */
package welroren.secsignerext;

import welroren.forms.bo.FormInstance;

public interface FormInstanceDao extends EntityDao<FormInstance> {

}
