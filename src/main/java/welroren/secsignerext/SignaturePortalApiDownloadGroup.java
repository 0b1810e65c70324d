/*
 * Configures a SignaturePortalGroup under the API download group name with the five REST methods
 * for portfolio status, list, details, portfolio download and protocol download.
 */
package welroren.secsignerext;

/**
 * Services used to download workflow portfolios over the SignaturePortal REST API.
 */
public class SignaturePortalApiDownloadGroup extends SignaturePortalGroup {

    public SignaturePortalApiDownloadGroup() {
        super(DefaultUserGroupName.SIGNATURE_PORTAL_API_DOWNLOAD_GROUP, null, null,
                "welroren.secsignid.rest.signatureportal.v1.SPPortfolioStatus.getPortfolioStatus",
                "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.getPortfolioList",
                "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.getPortfolioDetails",
                "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.downloadWorkflowPortfolio",
                "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.downloadWorkflowPortfolioProtocol");
    }
}
