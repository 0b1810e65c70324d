package welroren.secsignerext;

import welroren.workflow.bo.WorkflowTemplate;

/**
 * Repository contract for WorkflowTemplate with only the inherited EntityDao operations.
 */
public interface WorkflowTemplateRepository extends EntityDao<WorkflowTemplate> {

}
