/*
 * Configures a SignaturePortalGroup under the API verification group name with four REST methods:
 * signature verification, portfolio verification results, document verification details and the
 * verification report download.
 */
package welroren.secsignerext;

/**
 * Services used to verify signatures over the SignaturePortal REST API.
 */
public class SignaturePortalApiVerificationGroup extends SignaturePortalGroup {

    public SignaturePortalApiVerificationGroup() {
        super(DefaultUserGroupName.SIGNATURE_PORTAL_API_VERIFICATION_GROUP, null, null,
                "welroren.secsignid.rest.signatureportal.v1.Signature.Verification",
                "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.getPortfolioVerificationResults",
                "welroren.secsignid.rest.signatureportal.v1.SPWorkflowDocument.getWorkflowPortfolioDocumentVerificationDetails",
                "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.downloadSignatureVerificationReport");
    }
}
