package welroren.secsignerext;

import java.util.Map;

import welroren.workflow.bo.WorkflowSettings;

/**
 * DAO of the organisations' workflow settings ({@link WorkflowSettings} rows).
 */
public class WorkflowSettingsDao extends BaseDao<WorkflowSettings> {

    /** The settings forbidding the same signer twice, by the action type they apply to. */
    public static final Map<String, Integer> FORBID_SAME_SIGNER_SETTINGS = Map.of(
            "forbidsamesigner_viewcheck", 1, "forbidsamesigner_simplesig", 2, "forbidsamesigner_advsig", 3,
            "forbidsamesigner_qualsig", 4, "forbidsamesigner_seal", 5, "forbidsamesigner_remote_advsig", 8,
            "forbidsamesigner_remote_qualsig", 9, "forbidsamesigner_remote_seal", 17,
            "forbidsamesigner_secsigner", 21, "forbidsamesigner_initials", 24);

    public WorkflowSettingsDao(RequestContext requestContext, DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    @Override
    protected WorkflowSettings newEntity() {
        return new WorkflowSettings();
    }
}
