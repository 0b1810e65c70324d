/*
 * Builds the workflow reviewer group with its own pair of code strings, distinct from every other
 * group shown, and 19 REST method names passed to SignaturePortalGroup.
 */
package welroren.secsignerext;

/**
 * The Reviewers group can review unstarted workflows and start reviewed workflows.
 */
@DefaultUserGroupAnnotation(value = "portfolio")
public class WorkflowReviewerGroup extends SignaturePortalGroup {
    /**
     * Takes no parameters, like the other group classes, so the reviewer's list changes only by
     * editing the literals below.
     */
    public WorkflowReviewerGroup() {
        // The three leading entries are the only ones in any list shown that name unstarted or
        // reviewed workflows. After them come a user profile read and five search calls. The list
        // ends with ten lookup entries identical in content and order to the last ten of the
        // workflow observer list. Nothing here names a portfolio or workflow-document call, unlike
        // the observer and administrator lists.
        super(DefaultUserGroupName.SIGNATURE_GROUP_WORKFLOW_REVIEWER,
                "70004532",
                "70004533",
                // Functions
                "welroren.secsignid.rest.signatureportal.v1.SPWorkflow.reviewWorkflow",
                "welroren.secsignid.rest.signatureportal.v1.SPWorkflow.startReviewedWorkflow",
                "welroren.secsignid.rest.signatureportal.v1.SPWorkflow.getUnstartedWorkflowList",
                "welroren.secsignid.rest.signatureportal.v1.SPUserProfile.getUserProfile",
                "welroren.secsignid.rest.signatureportal.v1.SPSearch.searchUserProfile",
                "welroren.secsignid.rest.signatureportal.v1.SPSearch.searchExternalUserProfile",
                "welroren.secsignid.rest.signatureportal.v1.SPSearch.searchUsergroups",
                "welroren.secsignid.rest.signatureportal.v1.SPSearch.searchExternalUsergroups",
                "welroren.secsignid.rest.signatureportal.v1.SPSearch.searchExternalUserEmailAddress",
                "welroren.secsignid.rest.signatureportal.v1.SPDocumentPattern.getWorkflowDocumentPatternListForWorkflows",
                "welroren.secsignid.rest.signatureportal.v1.SPWorkflowStepSignerPattern.getWorkflowSignerPatternListForWorkflows",
                "welroren.secsignid.rest.signatureportal.v1.SPWorkflowContext.getWorkflowContextListForWorkflows",
                "welroren.secsignid.rest.signatureportal.v1.SPMetaDataType.getWorkflowMetaDataTypeListForWorkflows",
                "welroren.secsignid.rest.signatureportal.v1.SPMetaDataType.getWorkflowMetaDataTypeDetailsForWorkflows",
                "welroren.secsignid.rest.signatureportal.v1.SPProcuration.getProcurationAbbreviationListForWorkflows",
                "welroren.secsignid.rest.v1.SignatureAnnotation.getSignatureAnnotationListForWorkflows",
                "welroren.secsignid.rest.signatureportal.v1.SPWorkflowPreset.getWorkflowPresetDetailsForWorkflows",
                "welroren.secsignid.rest.signatureportal.v1.SPWorkflowAction.getWorkflowActionsList",
                "welroren.secsignid.rest.signatureportal.v1.SPSignatureAnnotation.getSigAnnotationForWorkflowActionList"
        );
    }
}
