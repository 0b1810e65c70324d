/*
 * Data access contract for FormFieldValue; it declares no members of its own.
 */
package welroren.secsignerext;

import welroren.forms.bo.FormFieldValue;

public interface FormFieldValueDao extends EntityDao<FormFieldValue> {
}
