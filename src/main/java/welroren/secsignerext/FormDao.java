/*
 * Data access contract for Form, taking all operations from EntityDao.
 */
package welroren.secsignerext;

import welroren.forms.bo.Form;

public interface FormDao extends EntityDao<Form> {
}
