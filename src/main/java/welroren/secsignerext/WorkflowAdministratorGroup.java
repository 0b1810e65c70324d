/*
 * Defines the workflow administrator group: the constructor hands SignaturePortalGroup a name
 * constant, two code strings shared with the workflow observer group, and 40 REST method names.
 * Its list contains every one of the observer's 17 entries. On top of those it adds a
 * workflow-step read, document create, update and delete, user search, and state-changing
 * portfolio and workflow calls. It does not override shouldCheck, so the inherited version applies
 * here, unlike in the observer group.
 */
package welroren.secsignerext;

/**
 * Carries the same "portfolio" value as the reviewer group; of the groups shown, only the template
 * administrator uses "template".
 */
@DefaultUserGroupAnnotation(value = "portfolio")
public class WorkflowAdministratorGroup extends SignaturePortalGroup {
    /**
     * Takes no parameters; the 40 entries fall into a portfolio block, a user-lookup block, a
     * workflow-lookup block and an approval block marked by its own comment.
     */
    public WorkflowAdministratorGroup() {
        // Signature.Verification does not follow the SP-prefixed class naming of its neighbours,
        // and it appears in the same form in the observer group. The entries after
        // setSigAnnotationOptionsForWorkflow change portfolio or workflow state: locking,
        // unlocking, cancelling, deleting, updating and adding back portfolios. The block after
        // the approval marker covers approving, denying, refusing and resubmitting workflows and
        // updating or deleting workflow steps. refuseWorkflow sits in that block here, while the
        // signer group lists it beside lock and unlock.
        super(DefaultUserGroupName.SIGNATURE_GROUP_WORKFLOW_ADMINISTRATOR,
                "50012603",
                "50012604",
                // Portfolio Scope
                "welroren.secsignid.rest.signatureportal.v1.SPPortfolioStatus.getPortfolioStatus",
                "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.getPortfolioVerificationResults",
                "welroren.secsignid.rest.signatureportal.v1.Signature.Verification",
                "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.getPortfolioDetails",
                "welroren.secsignid.rest.signatureportal.v1.SPWorkflowStep.getPortfolioWorkflowStepList",
                "welroren.secsignid.rest.signatureportal.v1.SPWorkflowDocument.getWorkflowPortfolioDocumentList",
                "welroren.secsignid.rest.signatureportal.v1.SPWorkflowDocument.getWorkflowPortfolioDocumentDetails",
                "welroren.secsignid.rest.signatureportal.v1.SPWorkflowDocument.getWorkflowPortfolioDocumentVerificationDetails",
                "welroren.secsignid.rest.signatureportal.v1.SPWorkflowDocument.createWorkflowPortfolioDocument",
                "welroren.secsignid.rest.signatureportal.v1.SPWorkflowDocument.updateWorkflowPortfolioDocument",
                "welroren.secsignid.rest.signatureportal.v1.SPWorkflowDocument.deleteWorkflowPortfolioDocument",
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
                "welroren.secsignid.rest.signatureportal.v1.SPSignatureAnnotation.getSigAnnotationForWorkflowActionList",
                "welroren.secsignid.rest.signatureportal.v1.SPSignatureAnnotation.setSigAnnotationOptionsForWorkflow",
                "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.lockPortfolio",
                "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.unlockPortfolio",
                "welroren.secsignid.rest.signatureportal.v1.SPWorkflow.cancelWorkflow",
                "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.deletePortfolio",
                "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.updatePortfolio",
                "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.addBackPortfolio",
                // For a workflow with signature request/approval
                "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.approveWorkflow",
                "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.denyApprovalForWorkflow",
                "welroren.secsignid.rest.signatureportal.v1.SPWorkflow.refuseWorkflow",
                "welroren.secsignid.rest.signatureportal.v1.SPWorkflow.resubmitWorkflow",
                "welroren.secsignid.rest.signatureportal.v1.SPWorkflowStep.updateWorkflowStepPortfolio",
                "welroren.secsignid.rest.signatureportal.v1.SPWorkflowStep.deleteWorkflowStepPortfolio"
        );
    }
}
