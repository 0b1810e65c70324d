/*
 * Data access contract for FormSectionComp, taking all operations from EntityDao.
 */
package welroren.secsignerext;

import welroren.forms.bo.FormSectionComp;

public interface FormSectionCompDao extends EntityDao<FormSectionComp> {
}
