/*
 * Defines the document verifier portal group with null for both identifier strings; it can create
 * workflow documents and read document, portfolio and verification details.
 */
package welroren.secsignerext;

@TypeMarker
public class DocumentVerifierGroup extends SignaturePortalGroup {

    public DocumentVerifierGroup() {
        // This group is not in SignaturePortalGroup.createGroups, so findGroupFor never returns
        // it. It has no isEnabled override, so the signature portal flag enables it.
        super(DefaultUserGroupName.SIGNATURE_GROUP_DOCUMENT_VERIFIER, null, null,
                "welroren.secsignid.rest.signatureportal.v1.SPWorkflowDocument.createWorkflowPortfolioDocument",
                "welroren.secsignid.rest.signatureportal.v1.SPWorkflowDocument.getWorkflowPortfolioDocumentDetails",
                "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.getPortfolioDetails",
                "welroren.secsignid.rest.signatureportal.v1.SPWorkflowDocument.getWorkflowPortfolioDocumentVerificationDetails");
    }
}
