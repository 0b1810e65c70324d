package welroren.secsignerext;

import java.util.ArrayList;
import java.util.List;

import welroren.workflow.bo.WorkflowTemplate;

/**
 * A cached list of the workflow templates of a user and role.
 */
public class TemplateList extends ArrayList<WorkflowTemplate> {

    private static final long serialVersionUID = 1L;

    private TemplateList(List<WorkflowTemplate> templates) {
        super(templates);
    }

    public static TemplateList of(List<WorkflowTemplate> templates) {
        return new TemplateList(templates);
    }
}
