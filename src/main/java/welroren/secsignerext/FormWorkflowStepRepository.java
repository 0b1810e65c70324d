package welroren.secsignerext;

import welroren.forms.bo.FormWorkflowStep;

/**
 * Repository interface for form workflow steps.
 */
public interface FormWorkflowStepRepository extends EntityDao<FormWorkflowStep> {

}
