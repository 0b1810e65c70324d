package welroren.secsignerext;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WflActionOption;

/**
 * Service class for handling workflow action options.
 */
@ServiceComponent(type = ApplicationType.SIGNATURE_PORTAL, scope = ServiceScope.REQUEST, async = false)
public class WorkflowActionOptionService {
    /**
     * DAO for accessing the workflow action options
     */
    @Injected
    private WflActionOptionRepository actionOptionDao;

    /**
     * Get the actionTypeId associated to the given workflowActionId.
     * Only use this method when you are sure that there is exactly
     * one ActionOption-object for the given actionId.
     * In all other cases use getActionTypeIds, because here in case
     * there are more than 1 objects an exception is thrown.
     *
     * @param workflowActionId  Workflow Action ID
     * @return                  Single Action Type ID
     * @throws DaoException     Something went wrong with database
     */
    @NotNull
    public Long getActionTypeId(@NotNull final Long workflowActionId) throws DaoException {
        Objects.requireNonNull(workflowActionId, "Can't get WorkflActionTypeId because workflowActionId is null");

        // Exactly one option must remain after filterDistinct. Both violations throw
        // IllegalAccessError, which is an Error, so handlers catching Exception or DaoException do
        // not catch it.
        final List<WflActionOption> optionList = WorkflowActionDao.filterDistinct(getActionOptions(workflowActionId));

        if (optionList.isEmpty()) { throw new IllegalAccessError("There are no WflActionOption objects for WorkflowActionId " + workflowActionId + ". This should not happen -> DB is inconsistent."); }
        if (optionList.size() != 1) { throw new IllegalAccessError("There are more than one WflActionOption objects for WorkflowActionId " + workflowActionId + ". This should not happen. In this case getWorkflActionTypeIds should be called."); }

        final Long actionTypeId = optionList.get(0).getWflActionTypeId();
        // The log shows the type name next to the numeric id.
        Logger.logSevere("Received ActionTypeId " + WorkflActionTypeDao.getActionTypeName(actionTypeId.intValue()) + " (" + actionTypeId + ") for WorkflowActionId " + workflowActionId);

        return actionTypeId;
    }

    /**
     * Get all actionOptions for the given workflowActionId.
     * Returns an empty list when there are no ActionOptions
     * associated with the given workflowActionId
     *
     * @param workflowActionId  OID of Workflow Action
     * @return                  List of all WflActionOption objects
     * @throws DaoException     Something went wrong with database
     */
    @NotNull
    public List<WflActionOption> getActionOptions(@NotNull final Long workflowActionId) throws DaoException {
        Objects.requireNonNull(workflowActionId, "Can't get WflActionOptions For WorkflowAction because workflowActionId is null");

        final WflActionOption wflActionOption = new WflActionOption();
        wflActionOption.setWorkflowActionId(workflowActionId);
        // Choose the dflt alternative as first in the list when multiple alternatives exist.
        wflActionOption.setOrderBy("dfltAlternative DESC");

        return this.actionOptionDao.findMatching(wflActionOption);
    }

    /**
     * Get the accessTypeId associated to the given workflowActionId.
     * Only use this method when you are sure that there is exactly
     * one ActionOption-object for the given actionId.
     * In all other cases use getAccessTypeIds, because here in case
     * there are more than 1 objects an exception is thrown.
     *
     * @param workflowActionId  Workflow Action ID
     * @return                  Single Access Type ID
     * @throws DaoException     Something went wrong with database
     */
    @NotNull
    public Long getAccessTypeId(@NotNull final Long workflowActionId) throws DaoException {
        Objects.requireNonNull(workflowActionId, "Can't get WorkflAccessTypeId because workflowActionId is null");

        // Options are reduced to distinct access type ids, so several options that share one
        // access type still pass. Example: access types [3, 3] give 3, while [3, 4] throw.
        final List<Long> optionList = getActionOptions(workflowActionId).stream()
                .map(WflActionOption::getAccessTypeId)
                .distinct()
                .collect(Collectors.toList());

        if (optionList.isEmpty()) { throw new IllegalAccessError("There are no WflActionOption objects for WorkflowActionId " + workflowActionId + ". This should not happen -> DB is inconsistent."); }
        if (optionList.size() != 1) { throw new IllegalAccessError("There are more than one WflActionOption objects for WorkflowActionId " + workflowActionId + ". This should not happen. In this case getWorkflAccessTypeIds should be called."); }

        final Long accessTypeId = optionList.get(0);
        Logger.logSevere("Received AccessTypeId " + WorkflAccessTypeDao.typeToKey(accessTypeId.intValue()) + " (" + accessTypeId + ") for WorkflowActionId " + workflowActionId);

        return accessTypeId;
    }

    /**
     * Get the sigApprovalId associated to the given workflowActionId.
     * Only use this method when you are sure that there is exactly
     * one ActionOption-object for the given actionId.
     * In all other cases use getSigApprovalTypeIds, because here in case
     * there are more than 1 objects an exception is thrown.
     *
     * @param workflowActionId  Workflow Action ID
     * @return                  Single Sig Approval Type ID
     * @throws DaoException     Something went wrong with database
     */
    @NotNull
    public Long getSigApprovalTypeId(@NotNull final Long workflowActionId) throws DaoException {
        Objects.requireNonNull(workflowActionId, "Can't get WorkflSigApprovalType because workflowActionId is null");

        // Unlike getAccessTypeId, distinctness here is decided by filterDistinct on the options,
        // not by the sig approval id alone.
        final List<WflActionOption> optionList = WorkflowActionDao.filterDistinct(getActionOptions(workflowActionId));

        if (optionList.isEmpty()) { throw new IllegalAccessError("There are no WflActionOption objects for WorkflowActionId " + workflowActionId + ". This should not happen -> DB is inconsistent."); }
        if (optionList.size() != 1) { throw new IllegalAccessError("There are more than one WflActionOption objects for WorkflowActionId " + workflowActionId + ". This should not happen. In this case getWorkflSigApprovalTypes should be called."); }

        final Long sigApprovalTypeId = optionList.get(0).getSigApprovalId();
        Logger.logSevere("Received SigApprovalId " + WorkflAccessTypeDao.typeToKey(sigApprovalTypeId.intValue()) + " (" + sigApprovalTypeId + ") for WorkflowActionId " + workflowActionId);

        return sigApprovalTypeId;
    }

    /**
     * Check if a workflowAction has multiple ActionOptions.
     *
     * @param workflowActionId  Workflow Action ID that is checked on multiple ActionOptions
     * @return                  TRUE if multiple Options exists, FALSE if not. Throws error if none exist.
     * @throws DaoException     Something went wrong with database
     */
    public boolean hasMultipleActionOptions(@NotNull final Long workflowActionId) throws DaoException {
        Objects.requireNonNull(workflowActionId, "Can't get WflActionOption Count For WorkflowAction because workflowActionId is null");

        final WflActionOption wflActionOption = new WflActionOption();
        wflActionOption.setWorkflowActionId(workflowActionId);

        // This counts raw rows with no distinct step, so two options carrying the same ids still
        // count as multiple.
        final long optionCount = this.actionOptionDao.countMatching(wflActionOption);

        // Zero options throw IllegalAccessError instead of returning false.
        if (optionCount == 0) { throw new IllegalAccessError("There are no WflActionOption objects for WorkflowActionId " + workflowActionId + ". This should not happen -> DB is inconsistent."); }

        return optionCount > 1;
    }
}
