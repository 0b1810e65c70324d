/*
 * User group for starting SignaturePortal workflows over the REST API, with its own pin and date
 * ids. It covers a narrower service set than the multi-function API group: template use, workflow
 * creation and start, portfolio status and details, verification results and three downloads.
 */
package welroren.secsignerext;

/**
 * Services used by calling SignaturePortal workflow over REST API.
 */
@Bindable
public class SignaturePortalWorkflowStartGroup extends SignaturePortalGroup {

    /**
     * Neither shouldCheck nor getRequiredPins is overridden, so the inherited check and pins apply
     * unchanged to this group.
     */
    public SignaturePortalWorkflowStartGroup() {
        super(DefaultUserGroupName.SIGNATURE_PORTAL_API_WORKLFOW_START_GROUP, // id + name
            "70099006", // pin id
            "70099007", // date id
            "welroren.secsignid.rest.signatureportal.v1.SPTemplate.useWorkflowTemplate",
            "welroren.secsignid.rest.signatureportal.v1.SPWorkflow.createWorkflow",
            "welroren.secsignid.rest.signatureportal.v1.SPWorkflow.startWorkflow",
            "welroren.secsignid.rest.signatureportal.v1.SPPortfolioStatus.getPortfolioStatus",
            "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.getPortfolioDetails",
            "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.getPortfolioVerificationResults",
            "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.downloadWorkflowPortfolio",
            "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.downloadWorkflowPortfolioProtocol",
	        "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.downloadSignatureVerificationReport");
    }
}
