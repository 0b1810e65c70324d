/*
 * Data access contract for FormSection; it declares no members of its own.
 */
package welroren.secsignerext;

import welroren.forms.bo.FormSection;

public interface FormSectionDao extends EntityDao<FormSection> {
}
