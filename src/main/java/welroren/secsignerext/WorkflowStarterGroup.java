/*
 * Defines the workflow starter role as a signature portal group. Its constructor hands the base
 * class a fixed group name and the full list of REST methods the role may call, each given as a
 * string. The list covers a portfolio's whole life: creating, starting, cancelling and
 * resubmitting workflows, editing the portfolio's documents and steps, reading its status, list,
 * details and verification results, and downloading the portfolio and its protocol. It also
 * reaches user and group search (internal and external), the user's own profile, and the read-only
 * lookups ending in ForWorkflows for document patterns, signer patterns, contexts, metadata types,
 * procurations and annotations.
 */
package welroren.secsignerext;

/**
 * The role <strong>Workflow Starter</strong> creates portfolios with their documents and steps,
 * starts and cancels its workflows and downloads the results.
 */
@TypeMarker
public class WorkflowStarterGroup extends SignaturePortalGroup {

    /**
     * The constructor takes no arguments, so every instance carries the same name and the same
     * method list. To change what the role may do, edit the strings here.
     */
    public WorkflowStarterGroup() {
        // The two nulls fill the base class's second and third parameters, which this role leaves
        // unset. Each string is a package-qualified class name followed by a method name, so a
        // typo or a renamed REST method leaves a string that names no method. Note that
        // getSignatureAnnotationListForWorkflows lives under welroren.secsignid.rest.v1, not under
        // the signatureportal package like the rest of the list.
        super(DefaultUserGroupName.SIGNATURE_GROUP_WORKFLOW_STARTER, null, null,
                "welroren.secsignid.rest.signatureportal.v1.SPWorkflow.createWorkflow",
                "welroren.secsignid.rest.signatureportal.v1.SPWorkflow.startWorkflow",
                "welroren.secsignid.rest.signatureportal.v1.SPWorkflow.cancelWorkflow",
                "welroren.secsignid.rest.signatureportal.v1.SPWorkflow.resubmitWorkflow",
                "welroren.secsignid.rest.signatureportal.v1.SPPortfolioStatus.getPortfolioStatus",
                "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.createPortfolio",
                "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.getPortfolioList",
                "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.getPortfolioDetails",
                "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.updatePortfolio",
                "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.deletePortfolio",
                "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.getPortfolioVerificationResults",
                "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.downloadWorkflowPortfolio",
                "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.downloadWorkflowPortfolioProtocol",
                "welroren.secsignid.rest.signatureportal.v1.SPWorkflowDocument.getWorkflowPortfolioDocumentList",
                "welroren.secsignid.rest.signatureportal.v1.SPWorkflowDocument.getWorkflowPortfolioDocumentDetails",
                "welroren.secsignid.rest.signatureportal.v1.SPWorkflowDocument.createWorkflowPortfolioDocument",
                "welroren.secsignid.rest.signatureportal.v1.SPWorkflowDocument.updateWorkflowPortfolioDocument",
                "welroren.secsignid.rest.signatureportal.v1.SPWorkflowDocument.deleteWorkflowPortfolioDocument",
                "welroren.secsignid.rest.signatureportal.v1.SPWorkflowStep.getPortfolioWorkflowStepList",
                "welroren.secsignid.rest.signatureportal.v1.SPWorkflowStep.createWorkflowStepPortfolio",
                "welroren.secsignid.rest.signatureportal.v1.SPWorkflowStep.updateWorkflowStepPortfolio",
                "welroren.secsignid.rest.signatureportal.v1.SPWorkflowStep.deleteWorkflowStepPortfolio",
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
                "welroren.secsignid.rest.signatureportal.v1.SPSignatureAnnotation.setSigAnnotationOptionsForWorkflow");
    }
}
