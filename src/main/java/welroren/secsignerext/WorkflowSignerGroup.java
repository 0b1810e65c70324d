/*
 * Defines the workflow signer group, passing null for both code arguments and 16 REST method names
 * to SignaturePortalGroup. Blank lines split the list into action, revoke-and-delegate,
 * portfolio-read and annotation-lookup blocks.
 */
package welroren.secsignerext;

/**
 * Dieses Rechte-Profil ist das Profil für Anwender, die an der Signatur im Workflow-Prozess teilnehmen.
 */
@TypeMarker
public class WorkflowSignerGroup extends SignaturePortalGroup {
    /**
     * Takes no parameters; the list is fixed at construction.
     */
    public WorkflowSignerGroup() {
        // processPortfolio, revokePortfolio, delegateWorkflowSigner and
        // getSignatureAnnotationDetailsForWorkflows appear in no other list shown, while lock,
        // unlock and refuseWorkflow are shared with the workflow administrator. Both
        // SignatureAnnotation entries use the rest.v1 package rather than signatureportal.v1, so
        // their prefix must be kept as written when copying them.
        super(DefaultUserGroupName.SIGNATURE_GROUP_WORKFLOW_SIGNER,
                null,
                null,
                "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.processPortfolio",
                "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.lockPortfolio",
                "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.unlockPortfolio",
                "welroren.secsignid.rest.signatureportal.v1.SPWorkflow.refuseWorkflow",

                "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.revokePortfolio",
                "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.delegateWorkflowSigner",

                "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.getPortfolioDetails",
                "welroren.secsignid.rest.signatureportal.v1.SPWorkflowDocument.getWorkflowPortfolioDocumentDetails",
                "welroren.secsignid.rest.signatureportal.v1.SPWorkflowDocument.getWorkflowPortfolioDocumentList",
                "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.getPortfolioVerificationResults",

                "welroren.secsignid.rest.signatureportal.v1.SPMetaDataType.getWorkflowMetaDataTypeListForWorkflows",
                "welroren.secsignid.rest.v1.SignatureAnnotation.getSignatureAnnotationDetailsForWorkflows",
                "welroren.secsignid.rest.signatureportal.v1.SPSignatureAnnotation.setSigAnnotationOptionsForWorkflow",
                "welroren.secsignid.rest.v1.SignatureAnnotation.getSignatureAnnotationListForWorkflows",
                "welroren.secsignid.rest.signatureportal.v1.SPWorkflowStepSignerPattern.getWorkflowSignerPatternListForWorkflows",
                "welroren.secsignid.rest.signatureportal.v1.SPDocumentPattern.getWorkflowDocumentPatternListForWorkflows"
        );
    }
}
