/*
 * Defines the workflow observer group, whose 17 REST method names are all reads. They cover
 * portfolio status, details and verification results, workflow documents, and lookup data for
 * patterns, contexts, metadata, procuration, presets, annotations and actions. It is the only
 * class shown that overrides a method, replacing shouldCheck so that it answers false for every
 * request.
 */
package welroren.secsignerext;

public class WorkflowObserverGroup extends SignaturePortalGroup {
    public WorkflowObserverGroup() {
        // The two code strings match the workflow administrator's, and every entry here also
        // appears in that class's list. Unlike that list, this one has no search, user profile,
        // workflow-step or state-changing entries.
        super(DefaultUserGroupName.SIGNATURE_GROUP_WORKFLOW_OBSERVER,
                "50012603",
                "50012604",
                // Portfolio
                "welroren.secsignid.rest.signatureportal.v1.SPPortfolioStatus.getPortfolioStatus",
                "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.getPortfolioVerificationResults",
                "welroren.secsignid.rest.signatureportal.v1.Signature.Verification",
                "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.getPortfolioDetails",
                "welroren.secsignid.rest.signatureportal.v1.SPWorkflowDocument.getWorkflowPortfolioDocumentList",
                "welroren.secsignid.rest.signatureportal.v1.SPWorkflowDocument.getWorkflowPortfolioDocumentDetails",
                "welroren.secsignid.rest.signatureportal.v1.SPWorkflowDocument.getWorkflowPortfolioDocumentVerificationDetails",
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

    /**
     * The observer group never requires this check.
     * @return always false
     */
    @Override
    protected boolean shouldCheck(RequestContext requestContext) {
        // The requestContext argument is not read, so the result never varies with the request.
        return false;
    }
}
