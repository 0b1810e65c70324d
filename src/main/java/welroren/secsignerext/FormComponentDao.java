/*
 * Form component access, plus a bulk required-flag update by form and sequences.
 */
package welroren.secsignerext;

import java.util.List;

import welroren.forms.bo.FormComponent;

public interface FormComponentDao extends EntityDao<FormComponent> {
    void updateRequiredState(boolean isRequired, Long formId, List<Integer> sequences) throws DaoException;
}
